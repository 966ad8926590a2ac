/*
 * Creates an empty Molecule whose dimension is set to 0.
 */
package beldetia.naming.n2s;

import beldetia.struc.Molecule;

public class Util {
    
    public static Molecule newMolecule() {
        Molecule mol = new Molecule();
        mol.setDim(0);
        return mol;
    }
}
