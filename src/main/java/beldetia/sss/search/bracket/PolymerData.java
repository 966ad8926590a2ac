/*
 * Prepares bracket (S-group) data of a polymer molecule for matching: it maps each atom to its
 * S-groups, finds border atoms whose bond leaves a bracket, records the brackets each such bond
 * crosses and whether it is a head or tail crossing, and marks end groups. init drives this: after
 * gathering border data it may join the two border atoms of a phase-shiftable repeating unit with
 * a new bond, then removes star atoms and, when end group matching is off, end group atoms. It
 * finally builds index maps between the original and the reduced atom numbering. Phase shift
 * results, ring neighbor lists and the bond classifier are cached lazily and dropped by
 * unInitialize. The molecule and sOpts fields must be set before init runs.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

class PolymerData {

    Molecule origMolecule = null;

    Molecule molecule = null;

    boolean isInitialized = false;

    PolymerizationUtil pu = null;

    /**
     * Ascending original indices of the atoms kept by init, indexed by the new atom index.
     */
    int[] tr2Or = null;

    int[] or2Tr = null; // -1 for removed atoms

    int[][] crossBrack = null;
    // atom indexed array of the brackets crossed by the outer bond

    IntVector[] borderAtoms = null;
    // sgroup indexed array of the border atom indices

    IntVector[] headTailBorder = null;
    // is it a head (0) or a tail(1) crossing atom

    int[][] sgInd = null;

    /**
     * Atom indexed; true when the atom's bond out of its bracket leads to an end group rather than
     * a star atom.
     */
    boolean[] hasEndGr = null;

    boolean[] hasJunction = null;

    /**
     * Sgroup indexed cache: -1 not yet computed, 0 not phase shiftable, 1 phase shiftable.
     */
    private int[] phShiftable = null;

    /**
     * Sgroup indexed; set when two inner atoms of the crossing bonds coincide or are bonded to
     * each other.
     */
    boolean[] isNeighBorderAtom = null;

    /**
     * Atom indexed ring neighbor lists; entries stay null for atoms not processed by
     * storeRingBondInfo.
     */
    int[][] ringNeighBef;

    private BondClassifier bClass = null;

    SearchOptions sOpts;


    /**
     * @param sgroupInd non transformed index of the opening bracket
     * @param value phaseShift bindebility
     */
    void setPhShiftable(int sgroupInd, int value) {
        // The cache must already exist, which hasPhaseShiftBinding ensures on its first call.
        phShiftable[sgroupInd] = value;
    }


    boolean hasPhaseShiftBinding(int sgroupInd) {

        // Both caches are sized by the S-group count of the molecule at the time of the first
        // call.
        if (phShiftable == null) {
            phShiftable = ArrayTools
                .initArrayAndFill(phShiftable,
                                  molecule.getSgroupCount(),
                                  -1);
            isNeighBorderAtom = ArrayTools
                .initBooleanArrayAndFill(isNeighBorderAtom,
                                         molecule.getSgroupCount(),
                                         false);
        }
        Sgroup lowestSg = molecule.getSgroup(sgroupInd);
        if (lowestSg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rSg = (RepeatingUnitSgroup) lowestSg;
            MolBond[] crossingBonds = rSg.findCrossingBonds();

            // Only repeating units crossed by exactly two or four bonds are considered; any other
            // count is cached as not shiftable.
            if (crossingBonds.length != 2 && crossingBonds.length != 4) {
                setPhShiftable(sgroupInd, 0);
                return false;
            } else {
                MolAtom[] innerAtoms = new MolAtom[crossingBonds.length];
                int starAtNo = MolAtom.numOf("*");
                for (int i = 0; i < crossingBonds.length; i++) {
                    MolBond bond = crossingBonds[i];
                    // A crossing bond with no star atom at either end leads to an end group, which
                    // forbids the binding in a perfect search with end group matching.
                    if (bond.getAtom1().getAtno() != starAtNo
                        && bond.getAtom2().getAtno() != starAtNo
                        && sOpts.isEndgroupMatching() &&
                           sOpts.isPerfectSearchType()) {
                        // no phase shift binding with endgroups
                        // in perfect matching
                        setPhShiftable(sgroupInd, 0);
                        return false;
                    }
                    // The inner atom is the end of the crossing bond that is not a star atom.
                    innerAtoms[i] = bond.getAtom1().getAtno() == starAtNo ?
                                        bond.getAtom2() :
                                        bond.getAtom1();
                }
                // Each pair of inner atoms is compared once; identical or directly bonded inner
                // atoms rule out the binding.
                for (int i = 0; i < innerAtoms.length; i++) {
                    for (int j = 0; j < i; j++) {
                        if (innerAtoms[i] == innerAtoms[j] ||
                            innerAtoms[i].isBoundTo(innerAtoms[j])) {
                            isNeighBorderAtom[sgroupInd] = true;
                            setPhShiftable(sgroupInd, 0);
                            return false;
                        }
                    }
                }
                // Even with valid crossing bonds, the S-group's connectivity value must be 2 for
                // the result to be cached as shiftable.
                if (lowestSg.getConnectivity() != 2) {
                    setPhShiftable(sgroupInd, 0);
                    return false;
                }
                setPhShiftable(sgroupInd, 1);
                return true;
            }
        } else {
            setPhShiftable(sgroupInd, 0);
            return false;
        }
    }


    boolean isPhaseShiftable(int sgroupInd) {
        // Computes the value on demand, so callers need not call hasPhaseShiftBinding first.
        if (phShiftable == null || phShiftable[sgroupInd] == -1) {
            hasPhaseShiftBinding(sgroupInd);
        }

        if (phShiftable[sgroupInd] != -1) {
            return phShiftable[sgroupInd] == 1;
        } else {
            return false;
        }
    }


    /**
     * Clears only the lazily built caches; S-group and border data are rebuilt by the next init.
     */
    void unInitialize() {
        ringNeighBef = null;
        bClass = null;
        phShiftable = null;
        isNeighBorderAtom = null;
        isInitialized = false;
    }


    /**
     * Store the neighbors of all atoms that are part of a ring and are in
     * the given bracket.
     * 
     * @param mol
     *            The molecule that contains the sgroup to store the ring bond
     *            info.
     * @param sgInd
     *            The index of the sgroup for which this function stores the
     *            ring bond info.
     */
    void storeRingBondInfo(Molecule mol, int sgInd)
    {
        int[][] neighInd = ringNeighBef;
        int atNum = mol.getAtomCount();

        // The array is sized by the current atom count and reused across calls, so data for
        // several S-groups accumulates.
        if (neighInd == null) {
            neighInd = new int[atNum][];
        }

        // The classification is done once and reused until unInitialize, so it reflects the
        // molecule as it was at the first call.
        if (bClass == null) {
            bClass = new BondClassifier();
            bClass.classify(mol);
        }

        MoleculeGraph sgroupGr = mol.getSgroup(sgInd).getSgroupGraph();

        for (int i = 0; i < sgroupGr.getAtomCount(); i++) {
            int atomMolInd = mol.indexOf(sgroupGr.getAtom(i));

            if (bClass.isRingAtom(atomMolInd)) {
                IntVector ringNeighV = new IntVector();

                // Scans every atom index for a ring bond to this atom, collecting its ring
                // neighbors.
                for (int j = 0; j < mol.getAtomCount(); j++) {
                    if (bClass.isRingBond(atomMolInd, j)) {
                        ringNeighV.add(j);
                    }
                }

                neighInd[atomMolInd] = ringNeighV.toArray();
            }
        }

        ringNeighBef = neighInd;
    }

    /**
     * bind the outer bonds of sgroups together if they can
     * get a phaseshift binding
     * @param mol target or query molecule
     * @param borderAtoms sgroup indexed array of the border atoms
     */
    void bindPhaseShift(Molecule mol, IntVector[] borderAtoms) {
        for (int i = 0; i < borderAtoms.length; i++) {
            int atNum = borderAtoms[i].size();
            // The atNum > 0 test is covered by the 2-or-4 test; S-groups with any other border
            // atom count are left untouched.
            if (atNum > 0 && (atNum == 2 || atNum == 4)) {
                // With four border atoms no bond is added and the S-group is cached as not
                // shiftable.
                if(borderAtoms[i].size() > 2) {
                  setPhShiftable(i, 0); // more than two border atoms: not phase shiftable
                } else {
                    storeRingBondInfo(mol, i);
                    int atom1Ind = borderAtoms[i].get(0);
                    int atom2Ind = borderAtoms[i].get(1);
                    MolAtom atom1 = mol.getAtom(atom1Ind);
                    MolAtom atom2 = mol.getAtom(atom2Ind);
                    // The new bond closes the repeating unit into a ring between its two border
                    // atoms, and it is added only when they are distinct and not already bonded.
                    if (isPhaseShiftable(i) && !atom1.isBoundTo(atom2) && atom1 != atom2 ) {
                        MolBond cyclBond = new MolBond(atom1, atom2);
                        mol.add(cyclBond);
                    }
                }
            }
        }
    }


    void init() {
        // Arrays here are sized from the graph union, so their indices follow the molecule's
        // original atom numbering.
        int atNum = molecule.getGraphUnion().getAtomCount();
        IntVector types = new IntVector();        
        PolymerUtil.getRelevantTypes(types);
        
        sgInd = null;
       
        sgInd = BracketComparator.initSgroupData(molecule, sgInd, types);

       
        crossBrack = null;
        crossBrack = new int[atNum][];
        hasEndGr = null;
        hasEndGr = ArrayTools.initBooleanArrayAndFill(hasEndGr, atNum, false);
        IntVector endGroups2remove = new IntVector();

      
        IntVector starAtoms = new IntVector();

      
        int starAtNo = MolAtom.numOf("*");
        borderAtoms = initIntVectForSgroups(molecule);
        headTailBorder = initIntVectForSgroups(molecule);
        for (int i = 0; i < atNum; i++) {
            // Atoms with no external neighbor or no S-group are not border atoms and are skipped.
            int extAInd = getExternalNeigh(molecule, i, sgInd);
            if (extAInd == -1 || sgInd[i] == null || sgInd[i].length == 0) {
                continue;
            }

            hasEndGr[i] = hasAtomEndgroup(molecule, i, extAInd, sgInd);
            // End group atoms are collected for removal only when end group matching is off;
            // otherwise they stay in the molecule.
            if (hasEndGr[i] && !sOpts.isEndgroupMatching()) {
                addEndGrIndexes(endGroups2remove, molecule, extAInd, i, sgInd); // will be removed
            }
            
            if (!hasEndGr[i] && molecule.getAtom(extAInd).getAtno() == starAtNo) {
                starAtoms.add(extAInd); // will be removed
            }

            // Caches the phase shift result for the atom's first S-group before bindPhaseShift
            // reads it.
            isPhaseShiftable(sgInd[i][0]); // store for further use
            storeBorderAtomData(molecule, i, extAInd, sgInd, crossBrack,
                                headTailBorder, borderAtoms);

        }

        // Runs before any atom removal, so border atom indices still match the molecule.
        bindPhaseShift(molecule, borderAtoms);
        
        IntVector tr2OrV = new IntVector();
        or2Tr = new int[atNum];
        // Removing from the highest index down keeps the lower indices valid for the remaining
        // removals.
        for (int i = atNum - 1; i >= 0; i--) {
            // star atoms and removable endgroups are removed from the molecule
            if (starAtoms.contains(i) || endGroups2remove.contains(i)) {
                molecule.removeAtom(molecule.getAtom(i));
                or2Tr[i] = -1;
            } else {
                // Inserting at the front keeps tr2Or in ascending order.
                tr2OrV.add(0, i);
            }
        }
        // Surviving atoms get consecutive new indices; for example with four atoms and atom 2
        // removed, or2Tr becomes [0, 1, -1, 2] and tr2Or [0, 1, 3].
        for (int i = 0, k = 0; i < or2Tr.length; i++) {
            if (or2Tr[i] != -1) {
                or2Tr[i] = k;
                k++;
            }
        }
        tr2Or = tr2OrV.toArray();
    }


    static void storeBorderAtomData(Molecule mol, int i, int extAInd,
                                    int[][] sgInd,
                                    int[][] crossBrack,
                                    IntVector[] headTailBorder,
                                    IntVector[] borderAtoms) {
        if (sgInd[i] == null || sgInd[i].length == 0) {
            return;
        }

        // The atom is recorded as a border atom of its first S-group only.
        int currSgInd = sgInd[i][0];
        borderAtoms[currSgInd].add(i);

        // The external neighbor's first S-group is the first bracket the bond does not cross; -1
        // when the neighbor lies in no S-group.
        int firstOuterBracket = (sgInd[extAInd] != null && sgInd[extAInd].length > 0) ?
                                    sgInd[extAInd][0] :
                                -1;
        IntVector crossedBr = new IntVector();
        // Collects the atom's S-groups up to the first one shared with the neighbor; for example
        // sgInd[i] = [3, 1, 0] with a neighbor in [1, 0] gives [3], and a neighbor in no S-group
        // gives all three.
        for (int b = 0; b < sgInd[i].length; b++) {
            if (sgInd[i][b] != firstOuterBracket) {
                crossedBr.add(sgInd[i][b]);
            } else {
                break;
            }
        }
        
        int trIndex = i;
        crossBrack[trIndex] = crossedBr.toArray();

        Sgroup sg = mol.getSgroup(currSgInd);
        // headTailBorder gets an entry only on this path, so its entries need not line up one to
        // one with borderAtoms.
        if (sg.getConnectivity() != 0 && sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup rsg = (RepeatingUnitSgroup) sg;
            MolBond[] headBonds = rsg.getHeadCrossingBonds();
            MolBond[] tailBonds = rsg.getTailCrossingBonds();
            if (headBonds == null || tailBonds == null) {
                return;
            }
            MolAtom borderA = mol.getAtom(i);
            MolAtom outerA = mol.getAtom(extAInd);
            MolBond crossingB = borderA.getBondTo(outerA);
            // Only the first two head crossing bonds are compared; any other crossing bond counts
            // as tail.
            if (crossingB == headBonds[0]
                || (headBonds.length > 1 && crossingB == headBonds[1])) {
                headTailBorder[currSgInd].add(0); // head border atom
            } else {
                headTailBorder[currSgInd].add(1); // tail border atom
            }
        }
    }


    /**
     * Returns the index of the first neighbor across a bracket border, or -1 when the atom is in
     * no S-group or has no such neighbor.
     */
    static int getExternalNeigh(Molecule mol, int i, int[][] sgInd) {
        MolAtom atom = mol.getAtom(i);
        int[] sgV = sgInd[i];

        if (sgV == null || sgV.length == 0) {
            return -1;
        }

        for (int b = 0; b < atom.getBondCount(); b++) {
            MolAtom other =
                atom.getBond(b).getOtherAtom(atom);
            int otherInd = mol.indexOf(other);
            int[] sgVOther = sgInd[otherInd];

            // A neighbor is external when it is in no S-group, or when its first S-group differs
            // and it lies in no more S-groups than this atom; for example with this atom in [2,
            // 0], a neighbor in [0] is external but one in [5, 2, 0] is not.
            if (sgVOther == null || sgVOther.length == 0) {
                return otherInd; // can be a wildcard atom
            } else if (sgV[0] != sgVOther[0] && sgV.length >= sgVOther.length) {
                // outer bond
                return otherInd;
            }
        }
        return -1;
    }


    /**
     * <p>Decides wether the neighbor atom is an endgroup</p>
     * @param mol
     * @param i atom index in the molecule
     * @param extAInd index of the external neighbor atom in the molecule
     * @param sgInd
     * @return true if the current atom has endgroup
     */
    static boolean hasAtomEndgroup(Molecule mol, int i,
                                   int extAInd, int[][] sgInd) {
        if (sgInd[i] == null || sgInd[i].length <= 0) {
            return false;
        }
        Sgroup atomsSg = mol.getSgroup(sgInd[i][0]);
        boolean isParentPoly = PolymerMatcher.isParentPolymer(atomsSg);
        // For a non-parent polymer S-group, any external neighbor other than a star atom counts as
        // an end group; parent polymers never report one.
        if (!isParentPoly) {
            return mol.getAtom(extAInd).getAtno() != MolAtom.numOf("*");
        }
        return false;
    }


    static void addEndGrIndexes(IntVector endGroups, Molecule mol,
                                int extAInd, int parentInd, int[][] sgInd) {
        endGroups.add(extAInd);
        MolAtom extAtom = mol.getAtom(extAInd);
        MolAtom parentAtom = mol.getAtom(parentInd);
        // Walks depth first away from the parent atom, collecting every atom reached through the
        // external neighbor.
        for (int i = 0; i < extAtom.getBondCount(); i++) {
            MolAtom other = extAtom.getBond(i).getOtherAtom(extAtom);
            if (other != parentAtom) {
                int otherInd = mol.indexOf(other);
                // Already collected atoms are skipped, which stops the walk from looping around
                // rings.
                if (endGroups.contains(otherInd)) {
                    continue;
                }
                addEndGrIndexes(endGroups, mol, otherInd, extAInd, sgInd);
            }
        }
    }


    /**
     * Returns one empty IntVector per S-group, indexed by S-group index.
     */
    static IntVector[] initIntVectForSgroups(Molecule mol) {
        IntVector[] borderAtoms = new IntVector[mol.getSgroupCount()];
        for (int i = 0; i < borderAtoms.length; i++) {
            borderAtoms[i] = new IntVector();
        }
        return borderAtoms;
    }
}
