package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Entry point of the IUPAC naming module.
 * <p>
 * Placeholder written by the molecule I/O part so that the export framework
 * compiles: the IUPAC numbering belongs to the naming part, which is not in
 * the build yet. Until then the export option <code>+numbering</code>
 * reports that naming is not available.
 */
public final class NamingCentral {

    private NamingCentral() {
    }

    /**
     * Numbers the atoms of a molecule by the IUPAC numbering of its name.
     * @param mol the molecule
     * @param traditional true for the traditional name's numbering
     * @throws UnsupportedOperationException while the naming module is not in the build
     */
    public static void numberMolecule(Molecule mol, boolean traditional) {
        throw new UnsupportedOperationException(
                "IUPAC atom numbering needs the naming module, which is not in this build");
    }

    /**
     * Numbers the atoms of a ring system by the IUPAC numbering of its name.
     * @param mol the molecule
     * @param traditional true for the traditional name's numbering
     * @return the locant of each atom, by atom index
     * @throws UnsupportedOperationException while the naming module is not in the build
     */
    public static int[] getNumbering(Molecule mol, boolean traditional) {
        throw new UnsupportedOperationException(
                "IUPAC ring numbering needs the naming module, which is not in this build");
    }
}
