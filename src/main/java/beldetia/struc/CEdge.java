package beldetia.struc;

/**
 * An edge of a chemical graph joining two atoms.
 */
public interface CEdge {
    /**
     * Gets the first node of the edge.
     * @return the first atom
     */
    MolAtom getNode1();

    /**
     * Gets the second node of the edge.
     * @return the second atom
     */
    MolAtom getNode2();

    /**
     * Gets the node at the other end of the edge.
     * @param a one end of the edge
     * @return the other end
     */
    MolAtom getOtherNode(MolAtom a);

    /**
     * Creates a copy of this edge between the given nodes.
     * @param a1 first node of the copy
     * @param a2 second node of the copy
     * @return the new edge
     */
    MolBond cloneEdge(MolAtom a1, MolAtom a2);
}
