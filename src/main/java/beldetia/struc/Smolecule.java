package beldetia.struc;

/**
 * Read access to a compact molecule whose atoms and bonds are indexes.
 */
public interface Smolecule {
    /**
     * Gets the number of atoms.
     * @return the count
     */
    int getAtomCount();

    /**
     * Gets the number of bonds.
     * @return the count
     */
    int getBondCount();

    /**
     * Gets the number of neighbours of an atom.
     * @param i the atom index
     * @return the count
     */
    int getNeighborCount(int i);

    /**
     * Gets a neighbour of an atom.
     * @param atom the atom index
     * @param ni the neighbour position
     * @return the neighbour atom index
     */
    int getNeighbor(int atom, int ni);

    /**
     * Checks whether two atoms are bonded.
     * @param a1 first atom
     * @param a2 second atom
     * @return true if bonded
     */
    boolean areNeighbors(int a1, int a2);

    /**
     * Gets the first atom of a bond.
     * @param i the bond index
     * @return the atom index
     */
    int getAtom1(int i);

    /**
     * Gets the second atom of a bond.
     * @param i the bond index
     * @return the atom index
     */
    int getAtom2(int i);

    /**
     * Gets the atom type (atomic number).
     * @param i the atom index
     * @return the type
     */
    int getAtomType(int i);

    /**
     * Gets the bond type.
     * @param i the bond index
     * @return the type
     */
    int getBondType(int i);

    /**
     * Gets the type of the bond between two atoms.
     * @param a1 first atom
     * @param a2 second atom
     * @return the type, 0 if not bonded
     */
    int getBondType(int a1, int a2);

    /**
     * Gets the flags of a bond.
     * @param i the bond index
     * @return the flags
     */
    int getBondFlags(int i);

    /**
     * Gets the index of the bond between two atoms.
     * @param a1 first atom
     * @param a2 second atom
     * @return the bond index, -1 if not bonded
     */
    int getBondIndex(int a1, int a2);

    /**
     * Gets the implicit hydrogen count of an atom.
     * @param i the atom index
     * @return the count
     */
    int getImplicitHcount(int i);

    /**
     * Gets the charge of an atom.
     * @param index the atom index
     * @return the charge
     */
    int getCharge(int index);

    /**
     * Gets the mass number of an atom.
     * @param index the atom index
     * @return the mass number
     */
    int getMassno(int index);

    /**
     * Gets the radical state of an atom.
     * @param index the atom index
     * @return the radical state
     */
    int getRadical(int index);

    /**
     * Gets the graph search object of the molecule.
     * @return the gearch
     */
    Gearch gearch();

    /**
     * Gets the explicit hydrogen count of an atom.
     * @param i the atom index
     * @return the count
     */
    int getExplicitHcount(int i);

    /**
     * Gets the atom map number of an atom.
     * @param i the atom index
     * @return the map number
     */
    int getAtomMap(int i);

    /**
     * Gets the valence of an atom.
     * @param i the atom index
     * @return the valence
     */
    int getValence(int i);

    /**
     * Gets the R-group id of an atom.
     * @param i the atom index
     * @return the id
     */
    int getRgroupId(int i);

    /**
     * Gets the parity of an atom.
     * @param i the atom index
     * @return the parity
     */
    int getParity(int i);

    /**
     * Gets the chirality of an atom.
     * @param i the atom index
     * @return the chirality
     */
    int getChirality(int i);

    /**
     * Gets the hybridization state of an atom.
     * @param i the atom index
     * @return the state
     */
    int getHybridizationState(int i);

    /**
     * Decides whether an element is in the atom list of a query atom.
     * @param atom the atom index
     * @param st the atomic number
     * @return true if the list holds it
     */
    boolean inAtomList(int atom, int st);

    /**
     * Gets an integer query property of an atom.
     * @param qpi the atom index
     * @param s the property name (e.g. "v", "H")
     * @return the value
     */
    int getQPropAsInt(int qpi, String s);

    /**
     * Gets the number of hydrogens of an atom, explicit and implicit.
     * @param i the atom index
     * @return the count
     */
    int getHcount(int i);

    /**
     * Gets the number of implicit hydrogens of the molecule.
     * @return the count
     */
    int getImplicitHcount();
}
