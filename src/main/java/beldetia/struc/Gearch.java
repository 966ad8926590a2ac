package beldetia.struc;

/**
 * Graph search services of a molecule: connected fragments, smallest set of
 * smallest rings and graph invariants, computed on demand and cached until
 * {@link #resetGrinv()}.
 */
public interface Gearch {
    /**
     * Gets the number of fragments.
     * @param index 0 for fragments by bonds, 1 for fragments merged by other links
     * @return the count
     */
    int fragCount(int index);

    /**
     * Gets the fragment id of an atom.
     * @param index kind of fragments, as in {@link #fragCount(int)}
     * @param atom the atom index
     * @return the fragment id, 0 based
     */
    int fragId(int index, int atom);

    /**
     * Gets the number of atoms of a fragment.
     * @param index kind of fragments, as in {@link #fragCount(int)}
     * @param fragId the fragment id
     * @return the atom count
     */
    int fragSize(int index, int fragId);

    /**
     * Gets the graph invariants of the atoms.
     * @param atoms the array to fill, one value per atom
     * @param index kind of invariants
     * @return the number of different invariants
     */
    int getGrinv(int[] atoms, int index);

    /**
     * Splits the graph into fragments.
     * @param index kind of fragments, as in {@link #fragCount(int)}
     * @param pattern an instance of the class to create the fragments with
     * @param flags 1 to copy the bonds too
     * @return the fragments
     */
    Smolecule[] findFrags(int index, WSmolecule pattern, int flags);

    /**
     * Gets the number of rings in the smallest set of smallest rings.
     * @return the count
     */
    int getSSSRCount();

    /**
     * Gets the size of a ring of the SSSR.
     * @param cycle the ring index
     * @return the atom count of the ring
     */
    int getSSSRAtomCount(int cycle);

    /**
     * Gets an atom of a ring of the SSSR.
     * @param cycle the ring index
     * @param atom the position in the ring
     * @return the atom index
     */
    int getSSSRAtom(int cycle, int atom);

    /**
     * Drops the cached results after a change of the graph.
     */
    void resetGrinv();
}
