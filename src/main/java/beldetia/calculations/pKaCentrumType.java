package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * The ionization centers of a molecule: the atoms that have an acidic or a basic micro pKa in
 * {@link pKa}, each with its ionization type.
 */
public class pKaCentrumType {

    protected Molecule mol;
    /** The pKa calculation the centers come from. */
    protected pKa pkalc;
    protected int atomCount;
    /** Atom of each center. */
    protected int[] centerIndex;
    /** Type of each center: -1 acidic, 1 basic. */
    protected int[] centerType;

    /**
     * Finds the centers of the molecule; an atom with both an acidic and a basic pKa gives two.
     */
    protected void calcpKaCenters() {
        pkalc = new pKa(mol);
        pkalc.setMolecule(mol);
        pkalc.calcCharges();
        atomCount = mol.getAtomCount();
        // An atom gives at most two centers, one acidic and one basic, so 2 * atomCount entries
        // always suffice.
        int[] index = new int[2 * atomCount];
        int[] type = new int[2 * atomCount];
        int count = 0;
        if (!pkalc.criticalError) {
            for (int i = 0; i < atomCount; i++) {
                if (!Double.isNaN(pkalc.getAcidicpKa(i))) {
                    index[count] = i;
                    // For an atom with both, the acidic entry always comes before the basic one.
                    type[count++] = Ionizer.ACIDIC;
                }
                if (!Double.isNaN(pkalc.getBasicpKa(i))) {
                    index[count] = i;
                    type[count++] = Ionizer.BASIC;
                }
            }
        }
        // After a critical error count stays 0, so both arrays become empty rather than null.
        centerIndex = java.util.Arrays.copyOf(index, count);
        centerType = java.util.Arrays.copyOf(type, count);
    }

    /** The number of centers found by {@link #calcpKaCenters()}. */
    protected int getCenterCount() {
        return centerIndex == null ? 0 : centerIndex.length;
    }
}
