package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Helpers of deciding whether two conformers are the same.
 */
public class ConformerEquivalenceUtils {

    /** @return the coordinates of the atoms, one row (x, y, z) an atom */
    public static double[][] getMolCoordinates(Molecule mol) {
        // Each row is a new array of three values, in atom order. A molecule with no atoms gives
        // an empty array.
        double[][] r = new double[mol.getAtomCount()][];
        for (int i = 0; i < r.length; i++) {
            MolAtom a = mol.getAtom(i);
            r[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return r;
    }
}
