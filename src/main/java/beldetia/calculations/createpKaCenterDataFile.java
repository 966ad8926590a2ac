package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Describes the ionization centers of a molecule for the pKa correction library: the
 * parameters of each center ({@link pKaParameters}) and where its corrections stand in the
 * library, a folder per ionization type ({@link #PKA_TYPES}) with an entry per center type code.
 */
public class createpKaCenterDataFile {

    /** Library folders, by ionization type: acidic, basic. */
    public static final String[] PKA_TYPES = {"acidic", "basic"};

    /** Parameters of the centers of the last molecule. */
    pKaParameters pKapara;
    /** Library folder of the last center asked by {@link #getCenterIndex(int)}. */
    int mainDirIndex;
    /** Ionization type of the last center asked by {@link #getCenterIndex(int)}. */
    int pKaType;
    private int ionizableAtomCount;
    private int[] ionizableAtoms;

    /** Sets the molecule whose centers are described. */
    public void setMolecule(Molecule mol) {
        pKapara = new pKaParameters(mol);
    }

    /** Limits the described centers to the given atoms (all centers if the count is 0). */
    public void setIonizableAtoms(int count, int[] atoms) {
        ionizableAtomCount = count;
        ionizableAtoms = atoms;
    }

    /** Finds the centers and their parameters. */
    public void calcpKaCenterDataFile() {
        pKapara.setIonizableAtoms(ionizableAtomCount, ionizableAtoms);
        pKapara.createpKaParamters();
    }

    /**
     * The library entry of a center: its type code; sets {@link #pKaType} and
     * {@link #mainDirIndex}.
     * @param i center index
     */
    public int getCenterIndex(int i) {
        int atom = pKapara.centerIndex[i];
        pKaType = pKapara.centerType[i];
        mainDirIndex = pKaType == Ionizer.ACIDIC ? 0 : 1;
        return pKaType == Ionizer.ACIDIC ? pKapara.pkalc.pkaAcidType[atom][0] : pKapara.pkalc.pkaBasicType[atom][0];
    }
}
