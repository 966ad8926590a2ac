package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.AtomTypeConstants;

/**
 *
 * Rearranges atoms in a Molecule according to estimated atom probabilities,
 * so that rare atoms come first.
 *
 */
public final class AtomRearranger implements AtomTypeConstants, StereoConstants {

    /**
     * Multiplier for the weights of neighbouring atoms.
     */
    public static final double NEIGHBOUR_MODIFIER = 100.0d;

    // [0]=old index of new atom1, [1]=old index of new atom2 ..
    private int newToOld[];

    // [0]=new index of old atom1, [1]=new index of old atom2 ..
    private int oldToNew[];

    private double atomProbs[];

    private final Molecule mol;

    // pointer of the next atom
    private int nextAtom;

    public AtomRearranger(final Molecule molp) {
        this.mol = molp;
    }

    public Molecule getRearrangedMolecule() {
        final Molecule m = mol.getSimplifiedMolecule();

        // we support only Molecules here, not RGroups, Reactions, etc.
        if ((m instanceof RgMolecule) || (m instanceof RxnMolecule) || (0 < m.getSgroupCount()) ||
                (m.getAtomCount() <= 1)) {
            return mol;
        }

        Molecule newMol;

        // Order matters: base probabilities, then the neighbour adjustment, then the ordering that
        // reads them.
        calculateAtomProbabilities();

        modifyByNeighbourProbability();

        calcOrder();

        // If the order is the identity, the original molecule is returned, not a copy.
        if (isRearrangable()) {
            newMol = rearrangeAtoms();
        } else {
            newMol = mol;
        }

        return newMol;
    }

    /**
     * Modify the weights of atoms by the weights of their neighbours.
     */
    private void modifyByNeighbourProbability() {
        // A separate array keeps each product based on the unmodified neighbour values.
        final double[] atomProbsTmp = new double[atomProbs.length];

        for (int i = 0; i < atomProbsTmp.length; i++) {
            final int[] neighIndV = mol.getCtab()[i];

            // change the prob of myself to the squared prob
            atomProbsTmp[i] = atomProbs[i] * atomProbs[i];

            for (final int neigh : neighIndV) {
                atomProbsTmp[i] *= atomProbs[neigh];
            }
        }

        atomProbs = atomProbsTmp;
    }

    /**
     * Calculates the ordering of atoms: repeatedly takes the unvisited atom with the
     * smallest probability and reduces the probabilities of its neighbours.
     */
    private void calcOrder() {
        newToOld = new int[mol.getAtomCount()];
        oldToNew = new int[newToOld.length];

        for (int i = 0; i < newToOld.length; i++) {
            oldToNew[i] = -1;
        }

        nextAtom = 0;

        // Each step takes the unplaced atom with the smallest current value, then lowers its
        // neighbours' values so the next picks tend to stay adjacent.
        final double absoluteMin = findMin();

        // order
        while (nextAtom < newToOld.length) {
            newToOld[nextAtom] = findMin();

            reduceChildrenProbs(newToOld[nextAtom], absoluteMin);
            registerOrder(nextAtom, newToOld[nextAtom]);

        }

    }

    /**
     * Reduces the probabilities of all children of the given parent. The probabilites of these
     * children are multiplied with the probability of their parent. So the search on a certain region will continue
     * until reaches a dead end or a more better atom.
     */
    private void reduceChildrenProbs(final int oldParentIdx, final double absoluteMin) {
        final int[] oldChildren = mol.getCtab()[oldParentIdx];

        for (int i = 0; i < oldChildren.length; i++) {
            // Every neighbour is updated, whether or not it is already placed; since values are
            // below 1, this makes neighbours smaller.
            atomProbs[oldChildren[i]] = calcChildrenProbMultByParent(oldParentIdx, oldChildren[i]);
        }

    }

    /**
     * Calculates the new probability of a child by multiplying it by the parent's probability.
     */
    private final double calcChildrenProbMultByParent(final int oldParentIdx,
                                                      final int childIdx) {
        return atomProbs[childIdx] * atomProbs[oldParentIdx];
    }

    private void registerOrder(final int newAtom, final int oldAtom) {
        newToOld[newAtom] = oldAtom;
        oldToNew[oldAtom] = newAtom;
        nextAtom++;
    }

    private int findMin() {
        double min = Double.MAX_VALUE;
        int minIndex = -1;

        for (int i = 0; i < atomProbs.length; i++) {
            final double atomProb = atomProbs[i];

            // oldToNew of -1 marks an atom not yet placed; ties keep the lowest index because the
            // comparison is strict.
            if ((-1 == oldToNew[i]) && (min > atomProb)) {
                min = atomProb;
                minIndex = i;
            }
        }

        return minIndex;
    }

    /**
     * @return the new-to-old atom array. size: atomArray.length; [0]=old index of
     * new atom.
     */
    public int[] getNewToOld() {
        return newToOld;
    }

    /**
     * @return the old-to-new atom array. size: atomArray.length; [0]=new index of
     * old atom.
     */
    public int[] getOldToNew() {
        return oldToNew;
    }

    /**
     * @return true if the new order differs from the original, false if
     * the original indices are kept.
     */
    private boolean isRearrangable() {

        // The order is the identity only when newToOld is 0, 1, 2, ... consecutively.
        for (int i = 0; i < newToOld.length - 1; i++) {
            if (newToOld[i] + 1 != newToOld[i + 1]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rearrange the fragment atoms, so that information
     * about atoms are kept but the indexes of them are sorted according to
     * the new-to-old atom array
     *
     * @return a rearranged molecule fragment
     */

    private Molecule rearrangeAtoms() {
        // The clone is reordered, so the source molecule keeps its atom order.
        final Molecule newMol = (Molecule) mol.clone();

        final MolAtom[] newMolAtoms = newMol.getAtomArray();

        // index rearrangement
        for (int iterCount = 0; iterCount < 2; iterCount++) {
            for (int i = 0; i < newMolAtoms.length; i++) {
                newMol.setAtom(i, newMolAtoms[newToOld[i]]);
            }
        }

        // Only 0D molecules are checked, since their stereo is stored as parity tied to atom
        // indices; reindexing neighbours can invert it.
        if (0 == mol.getDim()) {
            checkParities(newMolAtoms, newMol);
        }

        return newMol;
    }

    private void checkParities(final MolAtom[] newMolAtoms, final Molecule newMol) {
        for (int i = 0; i < newMolAtoms.length; i++) {
            // Parity 1 and 2 are odd and even; 0 and 3 carry no defined parity and are skipped.
            final int parity = mol.getLocalParity(i) & 3;

            if ((0 != parity) && (3 != parity)) {
                // check parities

                final int[] oldNeighbours = new int[4];

                final int[] oldNFromCtab = mol.getCtab()[i];

                // get the neighbours for the ORIGINAL molecule
                for (int j = 0; j < oldNFromCtab.length; j++) {
                    oldNeighbours[j] = oldNFromCtab[j];

                    final MolAtom nAtom = mol.getAtom(oldNeighbours[j]);

                    // ignore plain hydrogen
                    if (MoleculePropertiesUtil.isPlainH(nAtom)) {
                        // Plain hydrogens get Integer.MAX_VALUE in both lists, so they compare as
                        // the same largest neighbour before and after.
                        oldNeighbours[j] = Integer.MAX_VALUE;
                    }
                }

                // three neighbours: the fourth one is an implicit hydrogen
                if (oldNFromCtab.length == 3) {
                    // With three neighbours, an implicit hydrogen takes the fourth slot with the
                    // same marker value.
                    oldNeighbours[3] = Integer.MAX_VALUE;
                }

                final int[] newNeighbours = new int[oldNeighbours.length];

                for (int j = 0; j < newNeighbours.length; j++) {
                    if (oldNeighbours[j] == Integer.MAX_VALUE) {
                        newNeighbours[j] = Integer.MAX_VALUE;
                    } else {
                        // Neighbours are mapped to their new indices so the parity class can be
                        // compared under the same neighbour order.
                        newNeighbours[j] = oldToNew[oldNeighbours[j]];
                    }
                }

                final boolean isSame = MolAtom.isSameParityClass(oldNeighbours[0], oldNeighbours[1],
                        oldNeighbours[2], oldNeighbours[3],
                        newNeighbours[0], newNeighbours[1],
                        newNeighbours[2],
                        newNeighbours[3]);

                if (!isSame) { // swap parities
                    // The new index is used because newMol is already reordered.
                    flipNewMolChirality(newMol, oldToNew[i]);

                }
            }
        }
    }

    /**
     * @param newMol the new molecule to modify
     * @param i      newIndex of the atom whose chirality must be modified
     */
    private void flipNewMolChirality(final Molecule newMol, final int i) {
        // Only the two low bits are swapped; higher parity bits are kept.
        final int parity = newMol.getLocalParity(i);
        final int parityOddEven = parity & 3;

        if (parityOddEven == 2) {
            // clear bit 2, set bit 1
            newMol.setParity(i, (parity & (~2)) | 1);
        } else { // clear bit 1, set bit 2
            newMol.setParity(i, (parity & (~1)) | 2);
        }
    }

    /**
     * Ranks the atoms and sets their weight, smaller weight: better atom
     */
    private void calculateAtomProbabilities() {
        // Base value is the element frequency, reduced for each rare query feature and for atoms
        // with many bonds.
        atomProbs = new double[mol.getAtomCount()];

        for (int i = 0; i < mol.getAtomCount(); i++) {
            final MolAtom atom = mol.getAtom(i);

            atomProbs[i] = getAtomTypeProb(atom.getAtno(), atom);

            atomProbs[i] *= getQueryModifier(atom);

            // bondCount
            atomProbs[i] *= getBondModifier(atom.getBondCount());

        }

    }

    /**
     * More bonds give a smaller value: 4 bonds gives 0.3, 5 or more gives 0.01.
     */
    private double getBondModifier(final int bondCount) {
        double p;

        switch (bondCount) {
            case 0:
                p = 1.0;
                break;

            case 1:
                p = 0.99;
                break;

            case 2:
                p = 0.9;
                break;

            case 3:
                p = 0.8;
                break;

            case 4:
                p = 0.3;
                break;

            default:
                p = 0.01;
                break;
        }

        return p;
    }

    private double getQueryModifier(final MolAtom atom) {
        double prob = 1.0;
        double chargeModifier;

        // charge
        final int charge = atom.getCharge();

        switch (charge) {
            case 3: // fall-through
            case -3:
                chargeModifier = 0.0001d;
                break;

            case 2: // fall-through
            case -2:
                chargeModifier = 0.0002d;
                break;

            case 1: // fall-through
            case -1:
                chargeModifier = 0.01d;
                break;

            case 0:
                chargeModifier = 1d;
                break;

            default:
                chargeModifier = 0.00001d;
                break;
        }

        prob *= chargeModifier;

        // mass
        if (atom.getMassno() != 0) {
            prob *= 0.01d;
        }

        // radical
        if (atom.getRadical() != 0) {
            prob *= 0.01d;
        }

        // valence
        if (atom.getValenceProp() != -1) {
            prob *= 0.5d;
        }

        // aromaticity
        final int ar = atom.getQueryAromaticity();

        if ((ar == 2) || (ar == 1)) {
            prob *= 0.5d;
        }

        // "H" query property
        double hcMod;
        final int hc = atom.getQPropAsInt("H");

        switch (hc) {
            case -1: // property not set
                hcMod = 1d;
                break;

            case 0: // fall-through
            case 1:
                hcMod = 0.5d;
                break;

            case 2:
                hcMod = 0.2d;
                break;

            case 3:
                hcMod = 0.07d;
                break;

            default:
                hcMod = 0.01d;
                break;
        }

        prob *= hcMod;

        // "R" query property
        double RcMod;
        final int Rc = atom.getQPropAsInt("R");

        switch (Rc) {
            case -1: // property not set
                RcMod = 1d;
                break;

            case 256: // fall-through
            case 1: // fall-through
            case 0:
                RcMod = 0.5d;
                break;

            case 2:
                RcMod = 0.05d;
                break;

            default:
                RcMod = 0.001d;
                break;
        }

        prob *= RcMod;

        // "r" query property
        double rcMod;
        final int rc = atom.getQPropAsInt("r");

        switch (rc) {
            case -1: // property not set
                rcMod = 1d;
                break;

            case 7: // fall-through
            case 3:
                rcMod = 0.002d;
                break;

            case 5:
                rcMod = 0.08d;
                break;

            case 6:
                rcMod = 0.5d;
                break;

            default:
                rcMod = 0.0001d;
                break;
        }

        prob *= rcMod;

        // "X" query property
        double XcMod;
        final int Xc = atom.getQPropAsInt("X");

        switch (Xc) {
            case -1: // property not set
                XcMod = 1d;
                break;

            case 1: // fall-through
            case 2:
                XcMod = 0.1d;
                break;

            case 3:
                XcMod = 0.5d;
                break;

            case 4:
                XcMod = 0.25d;
                break;

            default:
                XcMod = 0.0002d;
                break;
        }

        prob *= XcMod;

        // query string length
        final String queryStr = atom.getQueryString();
        // Each query string character multiplies by 0.95; a 3-character string gives 0.95^3, about
        // 0.857.
        final int qSL = (null == queryStr) ? (0) : (queryStr.length());

        if (0 < qSL) {
            prob *= Math.pow(0.95, qSL);
        }

        return prob;
    }

    /**
     * Return a single estimate the relative frequency of the atoms and
     * pseudoatoms.
     *
     * @param atno the atom number of the atom
     * @param ma   the corresponding Atom object of the atom
     * @return the estimated frequency
     */
    public double getAtomTypeProb(final int atno, final MolAtom ma) {
        // Returns estimated relative frequencies; ma is read only for atom lists and pseudoatoms,
        // so a null ma is allowed for other atomic numbers.
        switch (atno) {
            case 1:
                return 0.33d;

            // rare elements
            case 5: // fall-through
            case 11: // fall-through
            case 14: // fall-through
            case 26: // fall-through
            case 27: // fall-through
            case 28: // fall-through
            case 29: // fall-through
            case 30: // fall-through
            case 32: // fall-through
            case 33: // fall-through
            case 34: // fall-through
            case 46: // fall-through
            case 50: // fall-through
            case 53: // fall-through
            case 78: // fall-through
            case 80:
                return 0.001d;

            case 6:
                return 0.48d;

            case 7:
                return 0.05d;

            case 8:
                return 0.08d;

            case 9: // fall-through
            case 15:
            case 35:
            case 74:
                return 0.005d;

            case 16: // fall-through
            case 17:
                return 0.01d;

            case 128: // atom lists
            case 129: {
                // A list sums its members' frequencies; the negated list, 129, takes 1 minus that
                // sum. Members are looked up with a null atom, so they must not be lists or
                // pseudoatoms.
                final int[] list = ma.getList();
                double d = 0d;
                for (int i = 0; i < list.length; i++) {
                    d += getAtomTypeProb(list[i], null);
                }
                if (atno == 129) {
                    d = 1d - d;
                }
                return d;
            }

            case 130: // fall-through
            case 131:
            case 134:
                return 1d;

            case 132:
                return 0.15d;

            case 135:
                System.err.println("Hey, S-groups must be ungrouped before calling AtomRearranger!");
                return 1d;

            case 136: {
                // Pseudoatom
                if (HomologyConstants.isHandledHomology(ma.getAliasstr())) {
                    return getHomologyProbability(ma.getAliasstr());
                } else {
                    return 0.05d;
                }

            }
            default:
                return 0.0005d;
        }
    }

    private static double getHomologyProbability(final String pseudoStr) {
        if (HomologyConstants.isAlkyl(pseudoStr)) {
            return 0.85d;

        }

        if (HomologyConstants.isAlkenyl(pseudoStr) || HomologyConstants.isAlkynyl(pseudoStr)) {
            return 0.75d;
        }

        if (HomologyConstants.isAryl(pseudoStr) || HomologyConstants.isCycloAlkyl(pseudoStr)) {
            return 0.6d;
        }

        if (HomologyConstants.isHeteroAryl(pseudoStr) ||
                HomologyConstants.isAliphaticHeteroCyclyl(pseudoStr) ||
                HomologyConstants.isFusedHetero(pseudoStr)) {
            return 0.5d;
        }

        if (HomologyConstants.isMetal(pseudoStr) ||
                HomologyConstants.isAlkaliMetal(pseudoStr) ||
                HomologyConstants.isTransitionMetal(pseudoStr) ||
                HomologyConstants.isOtherMetal(pseudoStr)) {
            return 0.003d;
        }

        if (HomologyConstants.isLanthanide(pseudoStr) || HomologyConstants.isActinide(pseudoStr)) {
            return 0.0007d;

        }
        if (HomologyConstants.isUnknown(pseudoStr) || HomologyConstants.isAnyAtom(pseudoStr)) {
            return 1d;

        }
        // A handled homology alias matching none of the groups gets 0, so it sorts first.
        return 0d;
    }

}
