package beldetia.struc;

/**
 * A compact molecule that can be built: atoms and bonds are added by index.
 */
public interface WSmolecule extends Smolecule {
    /**
     * Creates an empty molecule of the same class.
     * @param atomCapacity initial atom capacity
     * @param bondCapacity initial bond capacity
     * @param flags the properties to store
     * @return the new molecule
     */
    WSmolecule newInstance(int atomCapacity, int bondCapacity, int flags);

    /**
     * Adds a copy of an atom of another molecule.
     * @param src the source molecule
     * @param ati the atom index in the source
     */
    void addAtom(Smolecule src, int ati);

    /**
     * Adds an atom of the given type.
     * @param at the atom type
     */
    void addAtom(int at);

    /**
     * Adds a bond.
     * @param a1 first atom index
     * @param a2 second atom index
     * @param tp the bond type
     */
    void addBond(int a1, int a2, int tp);

    /**
     * Removes an atom and its bonds.
     * @param i the atom index
     */
    void removeAtom(int i);

    /**
     * Removes a bond.
     * @param bi the bond index
     */
    void removeBond(int bi);
}
