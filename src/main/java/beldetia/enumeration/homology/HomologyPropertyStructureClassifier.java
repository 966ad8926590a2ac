package beldetia.enumeration.homology;

/**
 * Structure facts of the parts that stand for a homology group, which the homology properties
 * (size, hetero atoms, bond types, isotopes, attachments) are checked against. A part is named
 * by an index that the implementation defines; atoms by their indexes in its molecule.
 */
public interface HomologyPropertyStructureClassifier {

    /**
     * @param index index of the part
     * @return the atoms of the part that the group may stand for
     */
    int[] getMatchableAtoms(int index);

    /**
     * @param index index of the part
     * @param atomType atomic number
     * @return the number of atoms of that type in the part
     */
    int getQuantityOfAtomType(int index, int atomType);

    /**
     * @param index index of the part
     * @param bondType bond type (1 single, 2 double, 3 triple, 4 aromatic)
     * @return the number of bonds of that type in the part
     */
    int getQuantityOfBonds(int index, int bondType);

    /**
     * @param atom atom index
     * @return its atomic number
     */
    int getAtNoOfAtom(int atom);

    /**
     * @param atom atom index
     * @return its mass number, 0 for the natural mix
     */
    int getIsotopeOfAtom(int atom);

    /**
     * @param atom atom index
     * @return the neighbours of the atom that the group may stand for
     */
    int[] getHgMappableNeighbours(int atom);

    /**
     * @param atom atom index
     * @return all neighbours of the atom
     */
    int[] getNeighbours(int atom);

    /**
     * @param index index of the part
     * @return the atoms of the part that bind it to the rest, one entry for each such bond
     */
    int[] getAttachAtoms(int index);
}
