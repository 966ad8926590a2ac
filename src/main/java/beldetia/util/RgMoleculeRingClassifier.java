package beldetia.util;

import beldetia.struc.MoleculeGraph;

/**
 * Ring classification of the atoms and bonds of an R-group molecule through its graph union,
 * where an atom may be in a ring through one R-group definition and not through another.
 */
public interface RgMoleculeRingClassifier {
    /**
     * Classifies a molecule; must be called before the other methods.
     * @param mol the molecule, an {@code RgMolecule} or a plain {@code Molecule}
     */
    void classify(MoleculeGraph mol);

    /**
     * Gets the ring membership of an atom of the graph union.
     * @param atomIdx the atom index in the graph union
     * @return the membership
     */
    RingMembership getRingmembershipOfAtom(int atomIdx);

    /**
     * Gets the ring membership of an atom reached along a walk of R-atoms, which may decide an
     * {@link RingMembership#AMBIGUOUS} case.
     * @param atomIdx the atom index in the graph union
     * @param path the walk of graph union indexes leading to the atom
     * @return the membership
     */
    RingMembership getRingmembershipOfAtom(int atomIdx, int[] path);

    /**
     * Gets the ring membership of a bond of the graph union.
     * @param atomIdx the index of one atom of the bond
     * @param bondIdx the index of the other atom of the bond
     * @return the membership, or null if the atoms are not bonded
     */
    RingMembership getRingmembershipOfBond(int atomIdx, int bondIdx);

    /**
     * Gets the ring membership of a bond reached along a walk of R-atoms.
     * @param atomIdx the index of one atom of the bond
     * @param bondIdx the index of the other atom of the bond
     * @param path the walk of graph union indexes leading to the first atom
     * @return the membership, or null if the atoms are not bonded
     */
    RingMembership getRingmembershipOfBond(int atomIdx, int bondIdx, int[] path);
}
