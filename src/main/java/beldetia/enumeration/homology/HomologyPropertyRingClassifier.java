package beldetia.enumeration.homology;

/**
 * Ring facts of the structures that stand for a homology group, which the homology properties
 * (ring count, ring size, fusion, saturation) are checked against. Each structure is named by
 * an index that the implementation defines.
 */
public interface HomologyPropertyRingClassifier {

    /**
     * @param ringAtom index of the structure
     * @return true if its rings are fused
     */
    boolean getFused(int ringAtom);

    /**
     * @param ringAtom index of the structure
     * @return the number of its ring atoms
     */
    int getNumberOfRingAtoms(int ringAtom);

    /**
     * @param ringAtom index of the structure
     * @return the number of its (smallest) rings
     */
    int getNumberOfRings(int ringAtom);

    /**
     * @param ringAtom index of the structure
     * @return true if its rings hold only single bonds
     */
    boolean getSaturated(int ringAtom);

    /**
     * @param ringAtom index of the structure
     * @return true if its rings hold a multiple or aromatic bond
     */
    boolean getUnsaturated(int ringAtom);
}
