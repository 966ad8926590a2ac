package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Entry point of the naming module for other code: the IUPAC numbering of a structure, the
 * numbering of the parent of its name (see {@link IUPACNamer}).
 */
public final class NamingCentral {

    private NamingCentral() {
    }

    /**
     * Numbers the atoms of a molecule by the IUPAC numbering of its name: each atom of the parent
     * (chain or ring) gets its locant as atom map number; the other atoms keep theirs.
     * @param mol the molecule
     * @param traditional true for the traditional name's numbering (the same parent here)
     * @throws IUPACNamer.Error if the structure can not be named
     */
    public static void numberMolecule(Molecule mol, boolean traditional) {
        int[] numbering = getNumbering(mol, traditional);
        for (int i = 0; i < numbering.length; i++) {
            if (numbering[i] > 0) {
                mol.getAtom(i).setAtomMap(numbering[i]);
            }
        }
    }

    /**
     * Numbers the atoms of a structure by the IUPAC numbering of its name.
     * @param mol the molecule
     * @param traditional true for the traditional name's numbering (the same parent here)
     * @return the locant of each atom in the parent, by atom index; 0 for the other atoms
     * @throws IUPACNamer.Error if the structure can not be named
     */
    public static int[] getNumbering(Molecule mol, boolean traditional) {
        return IUPACNamer.numbering(mol);
    }
}
