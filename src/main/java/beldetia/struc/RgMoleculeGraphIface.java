package beldetia.struc;

/**
 * A molecular graph with R-groups: a root structure and R-group members
 * (graphs) grouped by R-group id.
 */
public interface RgMoleculeGraphIface {
    /**
     * Gets the root (scaffold) graph.
     * @return the root
     */
    MoleculeGraph getRootG();

    /**
     * Gets the number of R-groups.
     * @return the count
     */
    int getRgroupCount();

    /**
     * Gets the number of members of an R-group.
     * @param rgroupIndex the R-group index
     * @return the member count
     */
    int getRgroupMemberCount(int rgroupIndex);

    /**
     * Gets an R-group member.
     * @param rgroupIndex the R-group index
     * @param memberIndex the member index
     * @return the member graph
     */
    MoleculeGraph getRgroupMemberG(int rgroupIndex, int memberIndex);

    /**
     * Gets the id (R number) of an R-group.
     * @param rgroupIndex the R-group index
     * @return the id
     */
    int getRgroupId(int rgroupIndex);

    /**
     * Finds the index of an R-group by id.
     * @param rgroupId the id
     * @return the index, or -1
     */
    int findRgroupIndex(int rgroupId);

    /**
     * Gets the R-logic of an R-group.
     * @param rgroupIndex the R-group index
     * @return the R-logic bits
     */
    int getRlogic(int rgroupIndex);

    /**
     * Gets the occurrence range of an R-group.
     * @param rgroupIndex the R-group index
     * @return the range text, e.g. "&gt;0"
     */
    String getRlogicRange(int rgroupIndex);

    /**
     * Gets the R-group id of the member that holds an atom.
     * @param a the atom
     * @return the id, or -1 if the atom is in no member
     */
    int rgroupIdOf(MolAtom a);

    /**
     * Gets the R-group index of the member that holds an atom.
     * @param a the atom
     * @return the index, or -1
     */
    int rgroupIndexOf(MolAtom a);

    /**
     * Gets the packed R-group and member index of the member holding an atom.
     * @param a the atom
     * @return the id, or -1
     */
    long getRgroupMemberID(MolAtom a);

    /**
     * Gets the R-group index from a packed member id.
     * @param rgid the packed id
     * @return the R-group index
     */
    int getRgroupIndex(long rgid);

    /**
     * Gets the member index from a packed member id.
     * @param rgid the packed id
     * @return the member index
     */
    int getRgroupMemberIndex(long rgid);

    /**
     * Called when an R-group member became empty and was removed.
     * @param g the removed member
     * @param incr the removal options
     */
    void cleanupRemovedRgroupMember(MoleculeGraph g, int incr);
}
