package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.core.calculations.RingClassifier;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class contains the interface (mostly protected methods) used by the search
 * and the implementation of the structure search. It implements {@link Search#compareAtoms(int, int)},
 * {@link Search#compareBonds(int, int)} for structure search.
 */
class StructureSearch extends Search {

    private int initMode = 1;

    // Atom and bond description arrays

    int[] matom; // element types
    /**
     * The number of atoms in the atom arrays, -1 if not set.
     */
    protected int matomLength = -1;
    int[] isotope;
    /**
     * <P>Protected attribute managing the match of atoms.</P>
     */
    SearchMap map;
    protected int[] idx; // matched target atom index + 1 for each query atom
    int[] atomIdxInAtomsArray;
    protected int[] idxAtomInMatomArray;

    int[] abonds;     // number of bonds from atoms
    int[] bondidx;    // first position of the atom's bonds in the bond arrays

    int[] btyp;       // bond types
    int[] bFrom;      // from values of bonds
    int[] bto;        // to values of bonds

    int[] acharge;
    private int[] radical;

    int[] hcount;     // hydrogen count 
    /**
     * The current hydrogens list length, -1 if not set.
     */
    protected int hydrogensLength = -1;
    /**
     * Indicates if there is a hydrogen having special properties that is kept in the atom arrays.
     */
    private boolean hasSpecialHToHandle = false;
    int[] atomStereo;

    /**
     * If it is true, then the stereo group arrays of this instance are filled.
     */
    private boolean hasAtomStereo;
    /**
     * The stereo group type of each atom.
     */
    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    /**
     * Stores the <em>previous</em> atom's index <b>in these arrays</b>
     * that is in the same stereo group.
     * <br/><br/>
     * -1 means there is no group member before in this array.
     */
    private int[] prevIndexInStereoGroup;

    int[] parity;     // parity of atoms

    /**
     * <p>In this array there are cached values from <code>Molecule.getParity()</code>,
     * -1 if not computed yet.
     * <em>(see {@link #getGParityValue})</em></p>
     */
    private int[] gParity = null;

    // the query structure
    protected StructureSearch sub;
    /**
     * The matched atom count.
     */
    int depth;  //num of matched atoms

    //cti search stuff
    protected int ctiRecordsLength = 0;
    protected int[] ctiRecords = null;

    /**
     * Whether the corresponding target bond is symmetrical, used for double bond stereo matching.
     */
    private boolean[] isSymmetrical = null;

    private boolean[] multiValentV = null;

    private boolean[] multiValentVCisT = null;

    protected Molecule molecule;

    private boolean optIsPerfectSearch = false;
    /**
     * whether the atom query is an exact query or not
     */
    protected boolean optIsExactQueryAtomMatching = false;
    private boolean optIsExactBondMatching = false;
    private boolean optHasUserComparators = false;
    private int optRadicalMatching = 0;
    private int optIsotopeMatching = 0;
    private int optChargeMatching = 0;
    private boolean optIsExactStereoMatching = false;
    private boolean optCheckSpHyb = false;

    private boolean isTetrahedralStereoSearch = true;
    /**
     * Whether the double bond stereo is checked.
     */
    private boolean isDoubleBondStereoSearch = true;

    RingClassifier targetRingClassifier = null;
    int[] bondTopology = null;

    public SimpleNode[] smartsBondTrees = null;

    boolean exactIsotopeFailed = false;

    ArrayList<MolComparator> usedMolComparators = null;

    MolComparator[] userDefinedComparators = null;


    private static final Logger duplicateLogger = Logger.getLogger(StructureSearch.class.getName() + ".duplicate");


    /**
     * Checks run cheapest first and each failure returns false at once. Logging only happens when
     * both indices are equal, which keeps the log down to identity-like comparisons.
     */
    protected boolean compareAtoms(int queryAtom, int targetAtom) throws SearchException {
        exactIsotopeFailed = false;

        // check atom type
        if (!compareAtomTypes(queryAtom, targetAtom)) {
            if (queryAtom == targetAtom)
                duplicateLogger.finer("Atom type comparison failed.");
            return false;
        }

        // aromaticity check
        if (!compareAromaticity(queryAtom, targetAtom)) {
            if (queryAtom == targetAtom)
                duplicateLogger.finer("Aromaticity comparison failed.");
            return false;
        }


        // check isotope
        if (optIsotopeMatching != 2) {
            if (sub.isotope[queryAtom] != isotope[targetAtom]) {
                if (optIsotopeMatching == 1 || 0 != sub.isotope[queryAtom]) {
                    // With a SMARTS atom tree, a failed exact isotope check on an unlabeled query
                    // atom does not return here. The failure is recorded and enforced later, after
                    // the stereo checks.
                    if (sub.isotope[queryAtom] == 0 &&
                            optIsotopeMatching == 1 &&
                            sub.smartsAtomTrees != null &&
                            sub.smartsAtomTrees[queryAtom] != null) {
                        exactIsotopeFailed = true;
                    } else {
                        if (queryAtom == targetAtom)
                            duplicateLogger.finer("Isotope comparison failed.");
                        return false;
                    }
                }
            }
        }

        // Charge matching
        if (optChargeMatching != 2) { // do not check it if charge matching is set to ignore
            if (sub.acharge[queryAtom] != acharge[targetAtom]) {
                if (optChargeMatching == 1 || 0 != sub.acharge[queryAtom]) {
                    if (queryAtom == targetAtom)
                        duplicateLogger.finer("Charge comparison failed for atom.");
                    return false;
                }
            }
        }

        // Radical matching
        if (optRadicalMatching == 0) {
            // a query radical of 2 also matches the target radicals 6 and 10
            if (sub.radical[queryAtom] != 0 && sub.radical[queryAtom] != radical[targetAtom]) {
                if (sub.radical[queryAtom] == 2) {
                    if (radical[targetAtom] != 6 &&
                            radical[targetAtom] != 10) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else if (optRadicalMatching == 1) {
            if (sub.radical[queryAtom] != radical[targetAtom]) { //if both value is 0, then it will continue
                return false;
            }
        }

        if (!compareAtomQueryProperties(queryAtom, targetAtom)) {
            if (queryAtom == targetAtom)
                duplicateLogger.finer("Atom query property comparison.");
            return false;
        }

        // A query stereo atom without bit 4 in its parity rejects a non-stereo target unless the
        // target is multivalent or stereo model 1 is used.
        if (isTetrahedralStereoSearch) {
            if (0 != sub.atomStereo[queryAtom]) {
                if ((sub.parity[queryAtom] & 4) == 0) {
                    if (0 == atomStereo[targetAtom] && !multiValentV[targetAtom]) {
                        if (searchOptions.getStereoModel() != 1) {
                            if (queryAtom == targetAtom)
                                duplicateLogger.finer("Stereo doesn't match to non-stereo.");
                            return false;
                        }
                    }
                }
            }
            if (optIsExactStereoMatching) {
                if (sub.hasEnoughBondsForStereo(queryAtom)) {
                    // Under stereo model 1 a mismatch is tolerated unless the query has no stereo
                    // and the target's computed parity is positive.
                    if (!multiValentV[targetAtom] && sub.atomStereo[queryAtom] != atomStereo[targetAtom]) {
                        if (searchOptions.getStereoModel() != 1) {
                            if (queryAtom == targetAtom)
                                duplicateLogger.finer("Exact stereo matching failed.");
                            return false;
                        } else { // if an atom in the query has no stereo, then the target atom must have no stereo
                            if (0 == sub.atomStereo[queryAtom]) {
                                if (0 < getGParityValue(targetAtom)) {
                                    if (queryAtom == targetAtom)
                                        duplicateLogger.finer("Exact stereo matching failed.");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }


        // Deferred isotope failure from above is applied here.
        if (exactIsotopeFailed)
            return false;

        if (optCheckSpHyb) {
            if (!checkSpHyb(queryAtom, targetAtom))
                return false;
        }

        if (usedMolComparators != null) {
            int mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; ++i) {
                MolComparator mc = usedMolComparators.get(i);
                if (!mc.compareAtoms(queryAtom, targetAtom)) {
                    logComparatorFailure(queryAtom, targetAtom, mc);
                    return false;
                }
            }
        }

        if (optHasUserComparators) {
            // User comparators run in reverse array order; the first failure stops the match.
            for (int i = userDefinedComparators.length - 1; i >= 0; --i) {
                if (!userDefinedComparators[i].compareAtoms(queryAtom, targetAtom)) {
                    logComparatorFailure(queryAtom, targetAtom, userDefinedComparators[i]);
                    return false;
                }
            }
        }

        return true;
    }

    private void logComparatorFailure(int queryAtom, int targetAtom, MolComparator mc) {
        if (queryAtom == targetAtom && duplicateLogger.isLoggable(Level.FINER))
            duplicateLogger.finer("Comparison by " + mc.getClass().getName() + " failed.");
    }

    /**
     * Returns with whether the atom has enough bonds to handle stereo information of the atom.
     * It returns false if the atom has a triple bond; otherwise it needs at least two non-hydrogen
     * ligands if it has a double bond and at least three otherwise.
     */
    private boolean hasEnoughBondsForStereo(int queryAtom) {
        int bNum = abonds[queryAtom];

        // Fewer than two bonds can never reach the ligand minimum.
        if (bNum < 2) {
            return false;
        }

        boolean hasDoubleBond = false;
        int nonHLigands = 0;
        int b = bondidx[queryAtom];
        for (int i = 0; i < bNum; i++) {
            switch (btyp[b + i]) {
                case 3:
                    return false;
                case 2:
                    hasDoubleBond = true;
                    break;
            }
            if (!isPlainH(bto[b + i])) {
                nonHLigands++;
            }
        }

        if (hasDoubleBond) {
            return nonHLigands >= 2;
        } else {
            return nonHLigands >= 3;
        }
    }

    protected final boolean compareBonds(int queryBond, int targetBond) throws SearchException {
        if (!compareBondType(queryBond, targetBond)) {
            return false;
        }

        // Cis/trans is checked only when both bonds are double and double-bond stereo search is
        // on.
        if (isDoubleBondStereoSearch && 2 == sub.btyp[queryBond]
                && 2 == btyp[targetBond]) {

            if (!compareCT(queryBond, targetBond)) {
                return false;
            }
        }

        //test exact bond values
        if (!optIsExactBondMatching) {
            // non exact 
            //if necessary check bond topology
            if (sub.bondTopology != null && sub.bondTopology[queryBond] != 0) {
                int qTopology = sub.bondTopology[queryBond];
                // atomIdxInAtomsArray gives -1 for atoms missing from the molecule. Such a bond
                // cannot be a ring bond, so it fails 1024 (ring) and passes 2048 (chain).
                int at1 = atomIdxInAtomsArray[bto[targetBond]];
                int at2 = atomIdxInAtomsArray[bFrom[targetBond]];

                // ring bond required
                if (qTopology == 1024) {
                    if (at1 == -1 || at2 == -1 || !targetRingClassifier.isRingBond(at1, at2)) {
                        return false;
                    }
                }

                // chain bond required
                if (qTopology == 2048) {
                    if (at1 != -1 && at2 != -1 && targetRingClassifier.isRingBond(at1, at2)) {
                        return false;
                    }
                }
            }

            //test smarts query bonds
            if (sub.smartsBondTrees != null && sub.smartsBondTrees[queryBond] != null) {
                return SmartsBondMatcher.evaluateSmartsBondTree(sub, sub.smartsBondTrees[queryBond],
                        queryBond, this, targetBond);
            }

        } else {
            // if exact bond matching
            int qTopology = 0;
            int tTopology = 0;
            if (sub.bondTopology != null) {
                qTopology = sub.bondTopology[queryBond];
            }
            if (bondTopology != null) {
                tTopology = bondTopology[targetBond];
            }
            if (qTopology != tTopology) {
                return false;
            }

            if (sub.smartsBondTrees != null && sub.smartsBondTrees[queryBond] != null) {
                if (smartsBondTrees == null || smartsBondTrees[targetBond] == null) {
                    return false;
                }
                return SimpleNode.compareSMARTSBondTrees(sub.smartsBondTrees[queryBond], smartsBondTrees[targetBond]);
            }
        }

        if (usedMolComparators != null) {
            int mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; ++i) {
                MolComparator mc = usedMolComparators.get(i);
                if (!mc.compareBonds(queryBond, targetBond)) {
                    return false;
                }
            }
        }

        if (optHasUserComparators) {
            for (int i = userDefinedComparators.length - 1; i >= 0; --i) {
                if (!userDefinedComparators[i].compareBonds(queryBond, targetBond)) {
                    return false;
                }
            }
        }

        return true;
    }

    protected boolean compareBondType(int queryBond, int targetBond) {
        //test bond types
        return SearchUtil.areMatchingBondTypes(sub.btyp[queryBond], btyp[targetBond], optIsExactBondMatching);
    }

    /**
     * In stereo model 1 a failed cis/trans comparison is still accepted when the target bond is
     * marked symmetrical.
     */
    protected boolean compareCT(int queryBond, int targetBond) {
        boolean cct = compareCT0(queryBond, targetBond);

        if (!cct && searchOptions.getStereoModel() == 1) {
            if (isSymmetrical != null) {
                if (isSymmetrical[targetBond]) {
                    return true;
                }
            }
        }

        return cct;
    }

    protected boolean compareCT0(int queryBond, int targetBond) {
        //test CT values
        //The compare uses the q<->t atom matchings obtained by atom comparison

        if (searchOptions.getDoubleBondStereoMatchingMode() == 2) {
            return true;
        }

        //get the ctirecs for bonds
        int qCTIPos = sub.findCTIRecs(queryBond);
        int tCTIPos = this.findCTIRecs(targetBond);

        // A query without cis/trans records matches anything, except in exact stereo mode: there a
        // target record is allowed only when a query end atom cannot carry stereo.
        if (qCTIPos == -1) {
            //no stereo info in query
            if (!optIsExactStereoMatching) {
                return true;
            }
            int qFrom = sub.bFrom[queryBond];
            int qTo = sub.bto[queryBond];
            if (!sub.hasEnoughBondsForStereo(qFrom) || !sub.hasEnoughBondsForStereo(qTo)) {
                return true;
            }

            return tCTIPos == -1;
        }

        // A query record without a target record is accepted only when a target end atom is
        // flagged in multiValentVCisT.
        if (qCTIPos != -1 && tCTIPos == -1) {
            //stereo info only in query: accepted only at multivalent target atoms
            return multiValentVCisT[bto[targetBond]] || multiValentVCisT[bFrom[targetBond]];
        }

        //search for a matching record
        int qi;
        // Records of one bond are contiguous from qCTIPos, so the loop stops at the first record
        // of another bond. Each query record needs some target record of the same bond with a
        // matching type whose two atoms are mapped either way round.
        for (qi = qCTIPos; qi < sub.ctiRecordsLength; qi++) {
            //compare two cti records
            //find ctistuff for same bonds

            if (sub.ctiRecords[qi * 4 + 0] != queryBond) {
                break;
            }

            int qT = sub.ctiRecords[qi * 4 + 3];
            int qA1 = sub.ctiRecords[qi * 4 + 1];
            int qA2 = sub.ctiRecords[qi * 4 + 2];

            boolean found = false;
            int ti;
            for (ti = tCTIPos; ti < this.ctiRecordsLength; ti++) {
                if (ctiRecords[ti * 4 + 0] != targetBond) {
                    break;
                }

                int tT = ctiRecords[ti * 4 + 3];
                int tA1 = ctiRecords[ti * 4 + 1];
                int tA2 = ctiRecords[ti * 4 + 2];

                if (areMatchingCTITypes(qT, tT)) {
                    // now check map
                    if ((map.getMap(qA1, tA1) &&
                            map.getMap(qA2, tA2))
                            ||
                            (map.getMap(qA1, tA2) &&
                                    map.getMap(qA2, tA1))) {
                        found = true;
                        break;
                    }
                }

            }
            if (!found) {
                return false;
            }
        }
        return true;

    }

    /**
     * Types 0 and 192 are both normalized to 448 first, so they compare equal to each other. In
     * exact mode only equal types match. Otherwise a target of -1 or a query with both 192 bits
     * accepts anything, an unspecified target (bit 256 or both 192 bits) matches only an
     * unspecified query, and the rest compare on the 192 bits alone.
     */
    final boolean areMatchingCTITypes(int qtype, int stype) {
        if (qtype == 0 || qtype == 192) {
            qtype = 448;
        }
        if (stype == 0 || stype == 192) {
            stype = 448;
        }

        if (optIsExactStereoMatching) {
            return qtype == stype; //query CTI must be equal to target
        }

        if (stype == -1) {
            return true;
        }

        if ((qtype & 192) == 192) {
            return true;
        }


        boolean sUnspec = ((stype & 256) > 0) || ((stype & 192) == 192);
        if (((qtype & 256) > 0) && sUnspec) {
            return true;
        }
        if (((qtype & 256) == 0) && sUnspec) {
            return false;
        }


        qtype = qtype & 192;
        stype = stype & 192;

        return stype == qtype;
    }

    /**
     * Binary search on the sorted bond column of ctiRecords, four ints per record (bond, atom1,
     * atom2, type). It returns the first record of bondIndex, or -1. The invariant is
     * ctiRecords[low] < bondIndex <= ctiRecords[high], with low = -1 and high = length acting as
     * sentinels. For bonds 2,5,5,9 and bondIndex 5 it returns 1.
     */
    protected final int findCTIRecs(int bondIndex) {
        //binary search for cti records according to bond index

        int high = ctiRecordsLength;
        int low = -1;

        while (high - low > 1) {
            int probe = (high + low) / 2;
            if (ctiRecords[probe * 4 + 0] < bondIndex) {
                low = probe;
            } else {
                high = probe;
            }
        }

        if (high != ctiRecordsLength) {
            if (ctiRecords[high * 4 + 0] == bondIndex) {
                return high;
            }
        }

        return -1;
    }


    /**
     * Compares neighbour and hydrogen counts. The list value counts query neighbours that are not
     * H but could match H; they can be absorbed by target hydrogens.
     */
    protected boolean compareHydrogens(int queryAtom, int targetAtom) {
        // check number of non-hydrogen neighbours
        int list = 0;
        if (!optIsExactQueryAtomMatching) {
            for (int b = 0; b < sub.abonds[queryAtom]; b++) {
                int atomIndex = sub.bto[sub.bondidx[queryAtom] + b];
                int atype = sub.matom[atomIndex];
                if ((atype != 1) && (sub.canMatchToH(atomIndex, false))) {
                    list++;
                }
            }
        }

        int queryNonHConnection = sub.abonds[queryAtom];
        //H neighbours are subtracted unless init mode is 0 without special hydrogens
        if (sub.initMode != 0 || sub.hasSpecialHToHandle) {
            for (int b = 0; b < sub.abonds[queryAtom]; b++) {
                if (sub.matom[sub.bto[sub.bondidx[queryAtom] + b]] == 1) {
                    queryNonHConnection--;
                }
            }
        }

        int targetNonHConnection = abonds[targetAtom];
        //H neighbours are subtracted unless init mode is 0 without special hydrogens
        if (initMode != 0 || hasSpecialHToHandle) {
            for (int b = 0; b < abonds[targetAtom]; b++) {
                if (matom[bto[bondidx[targetAtom] + b]] == 1) {
                    targetNonHConnection--;
                }
            }
        }


        if (optIsPerfectSearch) {
            if (queryNonHConnection != targetNonHConnection) {
                if (queryAtom == targetAtom)
                    duplicateLogger.finer("Query and target has different non-H connections.");
                return false;
            }
        } else {
            // Full fragment search forbids extra heavy neighbours on the target.
            if (searchOptions.isFullFragment()) {
                if (targetNonHConnection > queryNonHConnection) {
                    return false;
                }
            }
        }

        // Query heavy neighbours may exceed the target's by at most list, the neighbours that
        // could stand in for H.
        if (queryNonHConnection - list > targetNonHConnection) {
            return false;
        }

        //get the number of hydrogen connections
        int queryHCount;
        // With explicit hydrogen lists, perfect search takes the stored count; other searches
        // count only entries >= 0.
        if (sub.hydrogensLength > 0) {
            if (optIsPerfectSearch) {
                queryHCount = sub.hcount[queryAtom];
            } else {
                queryHCount = 0;
                for (int b = 0; b < sub.hcount[queryAtom]; b++) {
                    if (sub.hydrogens[sub.hidx[queryAtom] + b] >= 0) {
                        queryHCount++;
                    }
                }
            }
        } else {
            queryHCount = sub.abonds[queryAtom] - queryNonHConnection;
        }

        int targetHCount;
        if (hydrogensLength > 0) {
            targetHCount = hcount[targetAtom];
        } else {
            targetHCount = abonds[targetAtom] - targetNonHConnection;
        }

        if (searchOptions.getImplicitHMatching() == 3) {// implicit H matching is ignored
            return true;
        }

        // Perfect search requires exact hydrogen counts only for element numbers 1..109; other
        // atoms, such as query types, only need a lower bound.
        if (optIsPerfectSearch && sub.matom[queryAtom] > 0 &&
                sub.matom[queryAtom] <= 109) {
            if (queryHCount - list != targetHCount) {
                if (queryAtom == targetAtom)
                    duplicateLogger.finer("Query and target has different hydrogen connections.");
                return false;
            }
        } else {
            if (queryHCount - list > targetHCount) {
                return false;
            }
        }

        return true;
    }


    /**
     * Compares the parities of query atom i and target atom j. Members of stereo groups of type 2
     * or 3 are judged relative to the earlier matched group member; other atoms also need the same
     * absolute-stereo status on both sides. A parity that cannot be evaluated yet is accepted.
     */
    private final boolean compareEnhParities(int i, int j, int prevInGroupMatchingType) {
        if (sub.hasAtomStereo && (2 == sub.stereoGroupType[i] || 3 == sub.stereoGroupType[i])) {
            if (-1 == prevInGroupMatchingType) {
                return true;
            } else {
                if (0 == prevInGroupMatchingType) {
                    try {
                        // Same forward/reverse relation as the earlier group member: parity
                        // equality must agree with equalParities.
                        return sub.parity[i] == parity[j] == equalParities(i, j);
                    } catch (ParityCannotBeEvaluatedYetException ex) {
                        return true;
                    }
                } else {
                    try {
                        // Opposite relation to the earlier group member: the whole group is
                        // inverted, so parity equality must disagree with equalParities.
                        return sub.parity[i] == parity[j] != equalParities(i, j);
                    } catch (ParityCannotBeEvaluatedYetException ex) {
                        return true;
                    }
                }
            }
        }

        // Outside such groups an atom counts as absolute if the options, the molecule or its own
        // group type 1 say so; query and target must agree on this as well as on parity.
        try {
            boolean isQAtomABS = searchOptions.isQueryAbsoluteStereo() || this.getQuery().isAbsStereo() ||
                    (sub.hasAtomStereo && sub.stereoGroupType[i] == 1);
            boolean isTAtomABS = searchOptions.isTargetAbsoluteStereo() || this.getTarget().isAbsStereo() ||
                    (hasAtomStereo && stereoGroupType[j] == 1);
            return sub.parity[i] == parity[j] == equalParities(i, j) && isQAtomABS == isTAtomABS;
        } catch (ParityCannotBeEvaluatedYetException ex) {
            return true;
        }
    }

    /**
     * Returns 0 when the pair matches forward, 1 when it matches reversed, and -1 when either atom
     * has stereo 64 or parity cannot be evaluated yet, which lets any relation pass.
     */
    private final int getMatchingTypeForwardOrReverse(int i, int j) {
        int rv = -1;
        try {
            if (sub.atomStereo[i] == 64 || atomStereo[j] == 64) {
                // non-forward or reverse --> -1 is the default value of rv
            } else {
                if (sub.parity[i] == parity[j] == equalParities(i, j)) {
                    rv = 0; //should match forward to forward
                } else {
                    rv = 1; //should match reverse to forward
                }
            }
        } catch (ParityCannotBeEvaluatedYetException ex) {
            rv = -1; // means match in all cases
        }
        return rv;
    }

    // rows: query label, columns: target label (0: relative, 1: absolute, 2 and 3: stereo groups)
    private final static boolean[][] enhStereoMatching =
            {
                    {true, true, true, true},
                    {false, true, false, false},
                    {false, true, true, false},
                    {false, true, true, true}
            };

    /**
     * Looks up the query label row and target label column in enhStereoMatching. A relative label
     * on a stereo atom (32) counts as absolute.
     */
    final boolean compareEnhLabels(int i, int j) {
        int enhLabelI;
        if (sub.hasAtomStereo) {
            enhLabelI = sub.stereoGroupType[i];
        } else {
            enhLabelI = 0;
        }
        //if relative label, but has atom stereo, then considered as an absolute atom stereo
        if (0 == enhLabelI && 32 == sub.atomStereo[i]) {
            enhLabelI = 1;
        }

        int enhLabelJ;
        if (hasAtomStereo) {
            enhLabelJ = stereoGroupType[j];
        } else {
            enhLabelJ = 0;
        }
        //if relative label, but has atom stereo, then considered as an absolute atom stereo
        if (0 == enhLabelJ && 32 == atomStereo[j]) {
            enhLabelJ = 1;
        }

        return enhStereoMatching[enhLabelI][enhLabelJ];
    }


    /**
     * A failed chirality check is still accepted under stereo model 1 when the target's computed
     * parity is 0, or when the target atom is multivalent.
     */
    protected boolean compareChiralities(int q, int t) {
        boolean cc = compareChiralities0(q, t);

        if (!cc) {
            if (searchOptions.getStereoModel() == 1) {
                int gp = getGParityValue(t);
                if (gp == 0) {
                    cc = true;
                }
            }
            if (!cc && multiValentV[t]) {
                cc = true;
            }
        }

        return cc;
    }

    /**
     * Computes parity lazily, caching one value per atom with -1 meaning not computed. Atoms
     * missing from the molecule return -2, which is not cached and is never positive or zero.
     */
    private int getGParityValue(int t) {
        if (gParity == null) {
            gParity = ArrayTools.initArray(gParity, matomLength, -1);
        }

        int gp = gParity[t];
        if (gp == -1) {
            int origT = atomIdxInAtomsArray[t];
            if (origT == -1) {
                gp = -2;
            } else {
                gp = molecule.getParity(origT);
                gParity[t] = gp;
            }
        }
        return gp;
    }

    final boolean compareChiralities0(int i, int j) {
        int prevInGroupMatchingType = -1;

        int q = sub.parity[i];
        int t = parity[j];
        int qs = sub.atomStereo[i];
        int ts = atomStereo[j];

        if (optIsExactStereoMatching) {

            // Atoms listed in ignoreChiralityForAtoms skip chirality in exact mode.
            if (searchOptions.ignoreChiralityForAtoms != null && searchOptions.ignoreChiralityForAtoms.contains(idxAtomInMatomArray[i])) {
                return true;
            }

            // Exact mode with a query stereo atom (32): group types must agree, group partners
            // must map consistently, and the target must also be 32 with the same bit 4.
            if (qs == 32) {
                if (sub.hasAtomStereo) {
                    if ((sub.stereoGroupType[i] != 0 && !hasAtomStereo) ||
                            (sub.stereoGroupType[i] != stereoGroupType[j])) {
                        return false;
                    }
                }

                //check the previous member of the query stereo group if it is already matched
                if (sub.hasAtomStereo && sub.prevIndexInStereoGroup[i] != -1) {

                    int jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1; //prevIndexInStereoGroup works on mapped array

                    if (hasAtomStereo &&
                            ((stereoGroupType[jGroupMember] != stereoGroupType[j]) ||
                                    (stereoGroupNumber[jGroupMember] != stereoGroupNumber[j]))) {
                        return false;
                    }

                    // The forward/reverse relation found for the earlier pair (0 forward, 1
                    // reverse, -1 any) fixes how this pair's parities must relate in
                    // compareEnhParities.
                    prevInGroupMatchingType = getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i], jGroupMember);
                }

                // Mirror check from the target side: the earlier target group member is looked up
                // among the first depth matched query atoms; if it is not matched yet (-1) nothing
                // is checked.
                if (hasAtomStereo && prevIndexInStereoGroup[j] != -1) {
                    int iGroupMember = -1;
                    for (int k = 0; k < depth; k++) {
                        if (idx[k] - 1 == prevIndexInStereoGroup[j]) {
                            iGroupMember = k;
                            break;
                        }
                    }
                    if (sub.hasAtomStereo && -1 != iGroupMember &&
                            ((sub.stereoGroupType[iGroupMember] != sub.stereoGroupType[i]) ||
                                    (sub.stereoGroupNumber[iGroupMember] != sub.stereoGroupNumber[i]))) {
                        return false;
                    }
                }

                return ts == 32 &&
                        (q & 4) == (t & 4) &&
                        compareEnhParities(i, j, prevInGroupMatchingType);
            }
            // Non-stereo query atoms need the same stereo value unless they lack enough bonds to
            // carry stereo.
            return qs == ts || !sub.hasEnoughBondsForStereo(i);
        }


        switch (qs) {
            case 0:// no stereo in query
                return true;

            // Query stereo 64 accepts any stereo target.
            case 64:
                return ts != 0;

            default:
                if (searchOptions.getStereoSearchType() == 3) {
                    return ts != 0;
                } else {
                    // Query parity with bit 4 compares only the other bits, and only when the
                    // target is 32.
                    if ((q & 4) != 0) {
                        try {
                            return ts != 32 ||
                                    (q & (~4)) == (t & (~4)) == equalParities(i, j);
                        } catch (ParityCannotBeEvaluatedYetException ex) {
                            return true;
                        }
                    }

                    //check the previous member of the query stereo group if it is already matched
                    if (sub.hasAtomStereo && sub.prevIndexInStereoGroup[i] != -1) {
                        int jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1; //prevIndexInStereoGroup works on mapped array

                        if (hasAtomStereo &&
                                ((stereoGroupType[jGroupMember] != stereoGroupType[j]) ||
                                        (stereoGroupNumber[jGroupMember] != stereoGroupNumber[j]))) {
                            return false;
                        }

                        prevInGroupMatchingType = getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i], jGroupMember);
                    }

                    return ts == 32 && compareEnhLabels(i, j) &&
                            compareEnhParities(i, j, prevInGroupMatchingType);
                }
        }
    }

    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException() {
            super();
        }

        ParityCannotBeEvaluatedYetException(String message) {
            super(message);
        }
    }

}
