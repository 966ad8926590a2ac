package beldetia.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Holds a molecule made from a structure string or given as it is, for the search tools that
 * work on it.
 */
public class MolHandler {

    private Molecule molecule;

    /**
     * Holds a molecule.
     * @param mol the molecule
     */
    public MolHandler(Molecule mol) {
        molecule = mol;
    }

    /**
     * Reads a molecule from a string.
     * @param molString the structure in any format that the importer recognizes
     * @param queryMode true to read SMILES as SMARTS (a query)
     * @throws MolFormatException if the string is not a structure
     */
    public MolHandler(String molString, boolean queryMode) throws MolFormatException {
        // In query mode the string is always read as SMARTS, whatever its format.
        molecule = queryMode ? MolImporter.importMol(molString, "smarts")
                : MolImporter.importMol(molString);
        // A null result from the importer also becomes MolFormatException.
        if (molecule == null) {
            throw new MolFormatException("Not a structure: " + molString);
        }
    }

    /**
     * Gets the molecule.
     * @return the molecule
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Turns and moves a molecule in the plane so that its mapped atoms lie as close as they can
     * to their counterparts in this molecule (least squares).
     * @param target the molecule to move
     * @param map the target atom index of each atom of this molecule, -1 for none
     */
    public void align(Molecule target, int[] map) {
        double qx = 0, qy = 0, tx = 0, ty = 0;
        int n = 0;
        // Only pairs with a valid target index count, and map entries past this molecule's atoms
        // are ignored.
        for (int i = 0; i < map.length && i < molecule.getAtomCount(); i++) {
            if (map[i] >= 0 && map[i] < target.getAtomCount()) {
                qx += molecule.getAtom(i).getX();
                qy += molecule.getAtom(i).getY();
                tx += target.getAtom(map[i]).getX();
                ty += target.getAtom(map[i]).getY();
                n++;
            }
        }
        // With no mapped pair the target is left as it is.
        if (n == 0) {
            return;
        }
        // These are the centroids of the mapped atoms in both molecules.
        qx /= n;
        qy /= n;
        tx /= n;
        ty /= n;
        double sin = 0, cos = 0;
        for (int i = 0; i < map.length && i < molecule.getAtomCount(); i++) {
            if (map[i] >= 0 && map[i] < target.getAtomCount()) {
                double ax = target.getAtom(map[i]).getX() - tx;
                double ay = target.getAtom(map[i]).getY() - ty;
                double bx = molecule.getAtom(i).getX() - qx;
                double by = molecule.getAtom(i).getY() - qy;
                // These are the sums of dot and cross products of the centered pairs. Their atan2
                // is the turn that lays the target points best onto these in the least squares
                // sense.
                cos += ax * bx + ay * by;
                sin += ax * by - ay * bx;
            }
        }
        // Both sums are 0 when every mapped point lies on its centroid, e.g. with one mapped atom;
        // then the target is only shifted.
        double angle = (sin == 0 && cos == 0) ? 0 : Math.atan2(sin, cos);
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        for (int i = 0; i < target.getAtomCount(); i++) {
            MolAtom a = target.getAtom(i);
            double x = a.getX() - tx;
            double y = a.getY() - ty;
            // Every target atom moves, not only the mapped ones. Each is turned about the target
            // centroid and then shifted onto this molecule's centroid.
            a.setXY(qx + c * x - s * y, qy + s * x + c * y);
        }
    }
}
