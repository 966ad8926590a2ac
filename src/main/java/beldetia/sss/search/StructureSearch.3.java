package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

class StructureSearch extends Search {

    /// Hydrogen initialization mode: 0 leaves out the explicit hydrogens that are not special,
    /// 2 adds the implicit hydrogens as atoms of the search.
    private int initMode = 1;

    /// Array of element number for the atoms
    int[] matom;
    protected int matomLength = -1;


    /// Mass numbers of the atoms
    int[] isotope;

    /// Backtrack arrays
    protected boolean[] usd;
    protected int usdLength = -1;
    protected int[] ind;
    private int indLength = -1;
    private boolean initialized = false;
    private boolean hasExplicitHydrogen = false;


    /// Atoms of the structure
    MolAtom[] atoms;
    int atomsLength = -1;

    /// Maps the reduced atom indices to the indices in the atoms array
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;


    /// Maps the indices in the atoms array to the reduced atom indices (-1 if the atom is not in the search)
    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1;


    /// Number of bonds of each atom in the search
    int[] abonds;


    /// Numbers of first bonds in the btyp, bto arrays for each atom
    int[] bondidx;


    /// Bond types
    int[] btyp;

    int btypLength = -1;

    /// From atoms
    int[] bFrom;

    /// To atoms
    int[] bto;

    private int btoLength = -1;

    private int maxbonds = 0;


    /// Members of the list atoms; their counts are in lstcnt, their first indices in lstidx
    private int[] lst;

    /// Counts
    private int[] lstcnt;

    /// Indices
    private int[] lstidx;


    /// Atom charges
    int[] acharge;

    private int[] radical;

    int[] hcount;
    protected int hcountLength = -1;


    /// First index of the hydrogens of each atom in the hydrogens array
    private int[] hidx;


    /// Hydrogens of the atoms: the original index of an explicit hydrogen, or the negated index
    /// of the parent atom (Integer.MIN_VALUE for atom 0) for an implicit one
    int[] hydrogens;
    protected int hydrogensLength = -1;


    /// Explicit hydrogens that are kept in the search in mode 0
    private BitSet specialHToHandle;

    private boolean hasSpecialHToHandle = false;
    protected int strAtoms = 0;
    int qryAtoms = 0;

    boolean hasDoubleBondStereo;

    private int excludedAtomsLength = -1;
    protected boolean _IAmTheQuery = false;
    protected int ctiRecordsLength = 0;

    private boolean hasMultiValent = false;
    private boolean[] multiValentV = null;
    private boolean[] multiValentVCisT = null;

    protected Molecule molecule;

    private boolean optIsExactBondMatching = false;

    InitializationIndicator targetInit = new InitializationIndicator();

    int[] bondTopology = null;

    public SimpleNode[] smartsBondTrees = null;

    private boolean hasLP;

    /// Indices of the lone pair atoms
    private IntVector lpIndices;
    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");

    protected boolean isMarkushSearch = false;

    /// Hash descriptors of bonds attached to the atoms
    /// (see SearchAtomDescriptor.addToNeighborDescriptor)
    protected int[] attBondsHash;

    private int multiCenterCount = 0;

    protected void initMolecule() throws SearchException {
        hasLP = false;
        int atomCount = atomsLength;
        int[] implicitHCountPerAtom = new int[atomCount];
        int explicitHCount = 0;
        int implicitHCount = 0;
        int excludedAtomCount = 0;
        int lonePairCount = 0;

        multiCenterCount = 0;

        assert (searchOptions.getImplicitHMatching() != 3
                || initMode == 0 || isMarkushSearch) :
                "In case of ignored implicit H matching hydrogen initialization mode must be " +
                        "INITMODE_NONIGNORED_SPECIAL_HYDROGENS for non-markush searches!";

        idxAtomInMatomArray = ArrayTools.initArray(idxAtomInMatomArray, atomCount);
        idxAtomInMatomArrayLength = atomCount;

        //calculate the number of excluded atoms, implicit H counts, etc.
        specialHToHandle = new BitSet(atomCount);
        for (int i = 0; i < atomCount; i++) {
            if (isExcluded(i)) {
                excludedAtomCount++;
                continue;
            }
            int atno = atoms[i].getAtno();
            switch (atno) {
                case 1: //hydrogen
                    // Special hydrogens are only collected in mode 0 with implicit H matching mode
                    // 3; isNonInitH relies on this set.
                    if ((initMode == 0) && (searchOptions.getImplicitHMatching() == 3)
                            && isSpecialHToHandle(atoms[i], searchOptions)) {
                        specialHToHandle.set(i, true);
                    }
                    explicitHCount++;
                    break;
                case 130: // lone pair
                    hasLP = true;
                    //init LP indices
                    if (lpIndices == null) {
                        lpIndices = new IntVector();
                    }
                    lpIndices.addElement(i);
                    lonePairCount++;
                    break;
                case 137: // multicenter atom
                    multiCenterCount++;
                    break;
                default:
                    // A negative implicit H count is not added to the total but stays in the
                    // per-atom array.
                    implicitHCountPerAtom[i] = atoms[i].getImplicitHcount();
                    if (implicitHCountPerAtom[i] >= 0) {
                        implicitHCount += implicitHCountPerAtom[i];
                    }
                    break;
            }
        }
        hasExplicitHydrogen = explicitHCount != 0;


        int atomsInSearch =
                atomCount - excludedAtomCount - lonePairCount - multiCenterCount;     //start the expected atom count with the
        //all atom count

        int specialHCount = specialHToHandle.cardinality();
        hasSpecialHToHandle = specialHCount > 0;


        if (initMode == 0) {
            // Mode 0 drops explicit hydrogens but keeps the special ones, so the count swaps one
            // for the other.
            atomsInSearch -= explicitHCount; //do not store explicit hydrogen
            atomsInSearch += specialHCount;  //but store special ones which are in relation with impl. H.
        } else if (initMode == 2) {
            atomsInSearch += implicitHCount;
        }
        matom = ArrayTools.initArray(matom, atomsInSearch);
        abonds = ArrayTools.initArray(abonds, atomsInSearch);
        isotope = ArrayTools.initArray(isotope, atomsInSearch, 0);

        atomIdxInAtomsArray = ArrayTools.initArray(atomIdxInAtomsArray, atomsInSearch);
        matomLength = atomsInSearch;
        atomIdxInAtomsArrayLength = atomsInSearch;

        int initializedAtomCount = 0; //counter of initialized atoms
        int totalBondCount = 0;
        int listAtomMemberCount = 0; //sum of the number of atoms in atom lists
        // True when any atom is skipped from the search, which forces the per-ligand degree
        // correction below.
        boolean hasNonInitializedAtoms = initMode == 0 && ((explicitHCount - specialHCount) > 0) ||
                lonePairCount > 0 || excludedAtomsLength > 0 || multiCenterCount > 0; //if there is any atom to exclude
        //initialize atoms
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            //set to -1 the place of these atoms as these actually will not initialized, but if
            //they have neighbor atoms than this array element should be modified
            idxAtomInMatomArray[atomIndex] = -1;
            MolAtom ma = atoms[atomIndex];
            int atomicNumber = ma.getAtno();
            //skip the atoms that are not part of the search
            if ((isNonInitH(atomicNumber, atomIndex) ||
                    (isExcludedOrLP(atomIndex, atomicNumber)) || (atomicNumber == 137))) {
                continue;
            }
            int bondCountOfAtom = ma.getBondCount();
            int numLigands = bondCountOfAtom;
            // Degree is reduced only when some atoms are left out of the search; otherwise every
            // ligand is a search neighbour and getBondCount is already right.
            if (hasNonInitializedAtoms) {
                for (int j = 0; j < numLigands; j++) {
                    MolAtom neighborAtom = ma.getLigand(j);
                    int oAtomIndex = molecule.indexOf(neighborAtom);
                    int atno = neighborAtom.getAtno();
                    if (
                            (isExcludedOrLP(oAtomIndex, atno)) || (isNonInitH(atno, oAtomIndex))) {
                        bondCountOfAtom--;
                    } else if (atno == 137) {
                        // coordinate bond and internal?
                        if (MulticenterTransform.hasCoordinateBond(neighborAtom)) {
                            bondCountOfAtom--;
                            // A coordinate bond to a multicenter atom is replaced by bonds to each
                            // search atom of its Sgroup, matching what storeBond writes later.
                            bondCountOfAtom += getMultiCenterInternalAtomCount(neighborAtom);
                        }
                    }
                }
                // bonds through the central atoms of multicenter Sgroups
                if (multiCenterCount >= 0) {
                    for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                        Sgroup sg = molecule.getSgroup(l);
                        if (sg instanceof MulticenterSgroup && MulticenterTransform.containsCoordinateBond((MulticenterSgroup) sg)
                                && sg.indexOf(ma) != -1) {
                            MulticenterSgroup msg = (MulticenterSgroup) sg;
                            MolAtom c = msg.getCentralAtom();
                            for (int m = c.getBondCount() - 1; m >= 0; --m) {
                                MolAtom coatom = c.getLigand(m);
                                int coAtomIndex = molecule.indexOf(coatom);
                                int coatno = coatom.getAtno();
                                // Bonds from the central atom to another multicenter atom expand
                                // to that Sgroup's internal atoms, as in storeBond.
                                if (coatno == 137) {
                                    bondCountOfAtom += getMultiCenterInternalAtomCount(coatom);
                                } else if (isInternalAtom(coAtomIndex, coatno)) {
                                    bondCountOfAtom++;
                                }
                            }
                        }
                    }
                }
            }
            //implicit hydrogens become neighbors in mode 2
            if (initMode == 2) {
                // In mode 2 each implicit hydrogen becomes a real neighbour, so it counts toward
                // the degree and maxbonds.
                bondCountOfAtom += implicitHCountPerAtom[atomIndex];
            }
            abonds[initializedAtomCount] = bondCountOfAtom;
            //maxbonds indicates the highest degree atom.
            if (maxbonds < abonds[initializedAtomCount]) {
                maxbonds = abonds[initializedAtomCount];
            }
            totalBondCount += abonds[initializedAtomCount]; //calculate the number of bonds
            if ((atomicNumber == 128) || (atomicNumber == 129)) {
                listAtomMemberCount += atoms[atomIndex].getList().length;
            }
            matom[initializedAtomCount] = atomicNumber;
            isotope[initializedAtomCount] = ma.getMassno();

            atomIdxInAtomsArray[initializedAtomCount] = atomIndex; //set mapping from reduced numbering to upper level numbering
            idxAtomInMatomArray[atomIndex] = initializedAtomCount; //set mapping for upper level numbering to reduced numbering
            ++initializedAtomCount;
        }

        //bond arrays' length specification
        if (initMode == 2) {
            totalBondCount += implicitHCount;
        }


        //bond arrays initialization
        bto = ArrayTools.initArray(bto, totalBondCount);

        bFrom = ArrayTools.initArray(bFrom, totalBondCount);
        btyp = ArrayTools.initArray(btyp, totalBondCount);
        // The bond arrays hold each bond twice, once from each end, so totalBondCount is the sum
        // of the search-atom degrees; in mode 2 each implicit H adds one more slot for its own
        // bond back to the parent, e.g. CH4 gives 4 parent slots plus 4 hydrogen slots, 8 in all.
        btoLength = totalBondCount;
        btypLength = totalBondCount;

        //atom list initialization
        lst = ArrayTools.initArray(lst, listAtomMemberCount);
        bondidx = ArrayTools.initArray(bondidx, atomsInSearch);
        lstidx = ArrayTools.initArray(lstidx, atomsInSearch, 0);
        lstcnt = ArrayTools.initArray(lstcnt, atomsInSearch, 0);
        acharge = ArrayTools.initArray(acharge, atomsInSearch, 0);
        radical = ArrayTools.initArray(radical, atomsInSearch, 0);

        // Backtrack arrays need one entry per neighbour of the highest-degree atom plus one.
        initBacktrackArrays(maxbonds + 1);

        //DB stereo
        hasDoubleBondStereo = false;

        ctiRecordsLength = 0;

        //check the InputFormat if Daylight or not
        boolean isDaylightFormat = MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat());

        // hasDoubleBondStereo was set to false just above, so this is false whenever it is reached
        // here; the flag is restored after SMARTS preparation only when it is true.
        boolean hadDBSInSmarts = smartsBondTrees != null && hasDoubleBondStereo;
        if (initMode == 0) {
            hcount = ArrayTools.initArray(hcount, atomsInSearch, 0);
            hidx = ArrayTools.initArray(hidx, atomsInSearch, 0);
            hcountLength = atomsInSearch;
            hydrogens = ArrayTools.initArray(hydrogens,
                    (explicitHCount + implicitHCount) * 3, 0);
            hydrogensLength = (explicitHCount + implicitHCount) * 3;
        } else {
            if (hcountLength != -1) {
                hcountLength = 0;
            }
            if (hydrogensLength != -1) {
                hydrogensLength = 0;
            }
        }

        int atomSlot = 0;
        int bondIndexStartingPosition = 0;
        listAtomMemberCount = 0;
        int hydrogenSlot = 0;
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom ma = atoms[atomIndex];
            int atomicNumber = ma.getAtno();
            if ((isExcludedOrLP(atomIndex, atomicNumber))
                    || (atomicNumber == 137) || isNonInitH(atomicNumber, atomIndex)) {
                continue;
            }
            if ((atomicNumber == 128) || (atomicNumber == 129)) {
                int[] list = ma.getList();
                lstcnt[atomSlot] = list.length;
                lstidx[atomSlot] = listAtomMemberCount;
                System.arraycopy(list, 0, lst, listAtomMemberCount, lstcnt[atomSlot]);
                listAtomMemberCount += lstcnt[atomSlot];
            } else {
                lstcnt[atomSlot] = 0;
                lstidx[atomSlot] = -1;
            }
            acharge[atomSlot] = ma.getCharge();
            radical[atomSlot] = ma.getRadical();
            bondidx[atomSlot] = bondIndexStartingPosition;
            if (initMode == 0) {
                hidx[atomSlot] = hydrogenSlot;
            }
            int edgeCount = ma.getBondCount();
            implicitHCount = implicitHCountPerAtom[atomIndex];
            if (hcountLength > atomSlot) {
                hcount[atomSlot] = 0;
            }
            //filter bonds
            for (int j = 0; j < edgeCount; j++) {
                MolBond bond = ma.getBond(j);
                MolAtom neighborAtom = bond.getOtherAtom(ma);
                int neighborIndex = molecule.indexOf(neighborAtom);
                int oAtno = neighborAtom.getAtno();
                if (isExcludedOrLP(neighborIndex, oAtno)) {
                    continue;
                }
                if (isNonInitH(oAtno, neighborIndex)) {
                    // Hydrogens left out of the search are recorded by their original index and
                    // counted in hcount of the parent instead of being stored as bonds.
                    hydrogens[hydrogenSlot] = neighborIndex; //save original index
                    hcount[atomSlot]++;
                    hydrogenSlot++;
                } else {
                    bondIndexStartingPosition +=
                            storeBond(bondIndexStartingPosition, atomIndex, neighborIndex, neighborAtom, oAtno,
                                    bond.getType(), bond.getFlags() & 0xc00, molecule.indexOf(bond));
                }
            }
            // bonds through the central atoms of multicenter Sgroups
            if (multiCenterCount > 0) {
                for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                    Sgroup sg = molecule.getSgroup(l);
                    if (sg instanceof MulticenterSgroup && MulticenterTransform.containsCoordinateBond((MulticenterSgroup) sg)
                            && sg.indexOf(ma) != -1) {
                        MulticenterSgroup msg = (MulticenterSgroup) sg;
                        // generating a pseudo atom graph
                        MolAtom centralAtom = msg.getCentralAtom();
                        int oIdx, oAtno;
                        MolAtom neighborAtom;
                        MolBond bond;
                        for (int m = centralAtom.getBondCount() - 1; m >= 0; --m) {
                            bond = centralAtom.getBond(m);
                            neighborAtom = bond.getOtherAtom(centralAtom);
                            oIdx = molecule.indexOf(neighborAtom);
                            oAtno = neighborAtom.getAtno();
                            if (isInternalAtom(oIdx, oAtno)) {
                                bondIndexStartingPosition +=
                                        storeBond(bondIndexStartingPosition, atomIndex, oIdx, neighborAtom, oAtno,
                                                bond.getType(), bond.getFlags() & 0xc00, molecule.indexOf(bond));
                            }
                        }
                    }
                }
            }
            //implicit H initializing
            if (initMode == 2) {
                // Reserves the parent's implicit-H bond slots; they are filled after all heavy
                // atoms have reduced indices.
                bondIndexStartingPosition += implicitHCount;
            } else if (initMode == 0) {
                for (int j = 0; j < implicitHCount; j++) {
                    // Implicit hydrogens are stored as the negated parent index; atom 0 cannot be
                    // negated distinctly, so Integer.MIN_VALUE stands in for it.
                    hydrogens[hydrogenSlot] = atomIndex == 0 ? Integer.MIN_VALUE : -atomIndex;
                    hydrogenSlot++;
                }
                hcount[atomSlot] += implicitHCount;
            }
            atomSlot++;
        }

        if (initMode == 2) {
            // Implicit hydrogens get reduced indices after all stored heavy atoms, starting at the
            // count of atoms that are not excluded, lone pairs or multicenter atoms.
            int newHydrogenIdx = atomCount - excludedAtomCount - lonePairCount -
                    multiCenterCount;
            for (int i = 0; i < atomCount; i++) {
                int atomIdxInMatom = idxAtomInMatomArray[i];
                implicitHCount = implicitHCountPerAtom[i];
                for (int j = 0; j < implicitHCount; j++) {
                    abonds[newHydrogenIdx] = 1;
                    matom[newHydrogenIdx] = 1; //every H is a hydrogen
                    isotope[newHydrogenIdx] = 0;
                    acharge[newHydrogenIdx] = 0; //every H has 0 atom charge
                    radical[newHydrogenIdx] = 0;
                    atomIdxInAtomsArray[newHydrogenIdx] = -1;
                    // New hydrogen atoms take the bond slots after all heavy-atom ranges, one slot
                    // each, so this loop must run after the main loop has reserved the parent
                    // ranges.
                    bondidx[newHydrogenIdx] = bondIndexStartingPosition;
                    lstcnt[newHydrogenIdx] = 0;
                    lstidx[newHydrogenIdx] = -1;
                    bto[bondIndexStartingPosition] = atomIdxInMatom;
                    bFrom[bondIndexStartingPosition] = newHydrogenIdx;
                    //always single bond between H and a heavy atom
                    btyp[bondIndexStartingPosition] = 1;
                    //add the bond between the hydrogen and the heavy atom too
                    bto[bondidx[atomIdxInMatom] + abonds[atomIdxInMatom] - implicitHCount + j] = newHydrogenIdx;
                    bFrom[bondidx[atomIdxInMatom] + abonds[atomIdxInMatom] - implicitHCount + j] = atomIdxInMatom;
                    //still the same single bond between the H and a heavy atom
                    btyp[bondidx[atomIdxInMatom] + abonds[atomIdxInMatom] - implicitHCount + j] = 1;
                    newHydrogenIdx++;
                    bondIndexStartingPosition++;
                }
            }
        }

        initMultiValence();

        if (_IAmTheQuery || optIsExactBondMatching) {
            try {
                SmartsBondMatcher.prepareSMARTSTrees(this);
            } catch (ParseException e) {
                throw new SearchException(e);
            }
            SmartsBondMatcher.analyseTrees(this, targetInit);
        }

        if (hadDBSInSmarts) {
            hasDoubleBondStereo = true;
        }
        initDBStereo(isDaylightFormat);
        logAtInit();
        initialized = true;
    }

    /**
     * A hydrogen is special when it cannot be folded into its parent's H count: not exactly one
     * bond, a mass number, charge or radical whose matching option is not 2, or bonded to another
     * hydrogen.
     */
    private boolean isSpecialHToHandle(MolAtom atom, SearchOptions options) {
        if (atom.getBondCount() != 1 || (atom.getMassno() != 0 && options.getIsotopeMatching() != 2)
                || (atom.getCharge() != 0 && options.getChargeMatching() != 2) ||
                (atom.getRadical() != 0 && options.getRadicalMatching() != 2) ||
                (atom.getBondCount() == 1 && atom.getLigand(0).getAtno() == 1)) {
            return true;
        } else {
            return false;
        }
    }

    private void initSubDescriptors() {
        // Sized to cover the larger of the two atom counts so it can be indexed by either side's
        // atom indices.
        attBondsHash = new int[Math.max(matomLength, qryAtoms)];
        for (int mai = 0; mai < matomLength; mai++) {
            int bondNum = abonds[mai];
            int bondOffset = bondidx[mai];
            for (int bi = bondOffset; bi < bondOffset + bondNum; bi++) {
                // Only bond types 1 to 4 add to the neighbour descriptor here.
                if(btyp[bi] > 0 && btyp[bi] < 5)
                    attBondsHash[mai] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[mai], btyp[bi]);
            }
        }
    }

    private void initDescriptors() {
        attBondsHash = new int[Math.max(matomLength, strAtoms)];
        for (int mai = 0; mai < matomLength; mai++) {
            int bondNum = abonds[mai];
            int bondOffset = bondidx[mai];
            if (searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE
                    && searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE) {
                for (int bi = bondOffset; bi < bondOffset + bondNum; bi++) {
                    attBondsHash[mai] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[mai], btyp[bi]);
                    if (atomIdxInAtomsArray[bFrom[bi]] != -1 && (btyp[bi] == 1 ||
                            btyp[bi] == 2 || btyp[bi] == 5) &&
                            molecule instanceof Supergraph) {
                        //an ambiguous aromatic bond of a Supergraph also counts as aromatic
                        if (atomIdxInAtomsArray[bto[bi]] != -1 &&
                                ((Supergraph) molecule).isAmbiguousAromaticBond(atomIdxInAtomsArray[bFrom[bi]], atomIdxInAtomsArray[bto[bi]]))
                            attBondsHash[mai] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[mai], 4);

                    }

                }
            } else {
                // With a homology translation the descriptor is -1, so bond types do not filter
                // atoms.
                attBondsHash[mai] = -1; // bond types are irrelevant
            }
        }
        // Entries beyond the search atoms get -1 as well.
        for (int mai = matomLength; mai < attBondsHash.length; mai++) {
            attBondsHash[mai] = -1;
        }
    }

    private void initMultiValence() {
        multiValentV = ArrayTools.initArray(multiValentV, matomLength);
        multiValentVCisT = ArrayTools.initArray(multiValentVCisT, matomLength);
        for (int i = 0; i < matomLength; i++) {
            multiValentV[i] = isMultivalent(i, true);
            multiValentVCisT[i] = isMultivalent(i, false);
            // hasMultiValent is only ever turned on here, never reset.
            hasMultiValent = hasMultiValent || multiValentV[i] || multiValentVCisT[i];
        }
    }

    protected void initBacktrackArrays(int len) {
        usd = ArrayTools.initArray(usd, len);
        ind = ArrayTools.initArray(ind, len);
        usdLength = len;
        indLength = len;
    }


    private void logAtInit() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Array lengths: \nbtypLength:" + btypLength);
        }
    }

    /// Number of the search atoms in the multicenter Sgroup of the given multicenter atom
    private int getMultiCenterInternalAtomCount(MolAtom oatom) {
        int mcInnerAtoms = 0;
        MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(oatom);
        if (msg != null) {
            for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                MolAtom sgAtom = msg.getAtom(l);
                int sgAtomIdx = molecule.indexOf(sgAtom);
                if (isInternalAtom(sgAtomIdx, sgAtom.getAtno())) {
                    mcInnerAtoms++;
                }
            }
        }
        return mcInnerAtoms;
    }

    private boolean isExcludedOrLP(int o, int oAtno) {
        return isExcluded(o) || oAtno == 130;
    }


    private boolean isInternalAtom(int oAtomIndex, int atno) {
        // Internal means part of the search: not excluded, not a dropped hydrogen and not a lone
        // pair.
        return !isExcluded(oAtomIndex) && !isNonInitH(atno, oAtomIndex) && atno != 130;
    }

    private final boolean isNonInitH(int atno, int atomIndex) {
        // Only in mode 0 are plain explicit hydrogens left out; special ones stay as atoms.
        return initMode == 0 && atno == 1 && !specialHToHandle.get(atomIndex);
    }

    /**
     * Stores a bond from the given position on; a bond to a multicenter atom is stored
     * towards the internal atoms of its multicenter Sgroup.
     * @return the number of stored bonds
     */
    private int storeBond(int bondIdx, int fromAtom, int toAtomIdx, MolAtom toAtom, int toAtno, int type,
                          int topology, int origIdx) {
        int deposited = 0;
        if (toAtno == 137) {
            if (!MulticenterTransform.hasCoordinateBond(toAtom)) {
                // A multicenter atom without a coordinate bond contributes no bonds.
                return deposited;
            }
            MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(toAtom);
            if (msg != null) {
                for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                    MolAtom sgAtom = msg.getAtom(l);
                    int sgAtomIdx = molecule.indexOf(sgAtom);
                    int sgAtomNo = sgAtom.getAtno();
                    if (isInternalAtom(sgAtomIdx, sgAtomNo)) {
                        // Guards against endless recursion when the Sgroup lists the multicenter
                        // atom itself.
                        if (toAtomIdx == sgAtomIdx) {
                            throw new IllegalArgumentException(
                                    "Multicenter atom (atom " + toAtomIdx + ") contains itself in the " +
                                            " multicenter Sgroup.");
                        }
                        // Each internal Sgroup atom gets its own slot, continuing right after
                        // those already deposited.
                        deposited += storeBond(bondIdx + deposited, fromAtom, sgAtomIdx, sgAtom, sgAtomNo,
                                type, topology, origIdx);
                    }
                }
            }
        } else { // nonmulticenter bond
            bto[bondIdx] = idxAtomInMatomArray[toAtomIdx];
            bFrom[bondIdx] = idxAtomInMatomArray[fromAtom];
            btyp[bondIdx] = type;
            if (topology != 0) {
                targetInit.isRingMembershipNeeded = true;
                // The topology array is allocated lazily, only once a bond carries ring or chain
                // flags.
                bondTopology = ArrayTools.initArray(bondTopology, btypLength, 0);
                bondTopology[bondIdx] = topology;
            }
            deposited++;
        }
        return deposited;
    }
}
