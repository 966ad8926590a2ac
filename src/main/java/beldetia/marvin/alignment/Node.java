package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * A point of an alignment molecule: an atom or a pseudo point (such as a ring center) made of
 * atoms, with its coordinates, its molecule ID and its (pharmacophore) type.
 */
interface Node {

    /** @return the x, y, z coordinates */
    double[] getCrd();

    /** @return the squared distance to the other node */
    double getDistSQ(Node node);

    int getMolID();

    void setMolID(int id);

    /** @return whether the two nodes represent the same point */
    boolean equals(Node node);

    /** @return whether the node is a real atom */
    boolean isRealAtom();

    /** @return the index of the first atom the node stands on */
    int getFirstAtomSeq();

    /** @return the index of a further atom the node stands on, -1 if none */
    int getNextAtomSeq();

    /**
     * The pharmacophore type used by the coloring; products of atoms give -1.
     */
    int getType();

    void setType(int type);

    /** @return the atom type given at construction (a DREIDING type ID) */
    int getOriginalAtomType();

    /** @return whether the two nodes stand on a common atom */
    boolean hasCommonMember(Node targetNode);

    /** Sets the bits of the atoms the node stands on (after clearing the set). */
    BitSet markAtoms(BitSet bs);

    /**
     * Marks a node as used for the molecule's center; QuaternionAlign sets it on fitted nodes.
     */
    void setCenteringMember(boolean isCenteringMember);

    boolean isCenteringMembers();

    boolean isSelected();
}
