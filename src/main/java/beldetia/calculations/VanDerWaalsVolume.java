package beldetia.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * The van der Waals volume of a molecule: the volume of the union of the van der Waals spheres
 * of its atoms (with their coordinates; hydrogens count when explicit), integrated on a cubic
 * grid of 0.1 angstrom.
 */
public class VanDerWaalsVolume {

    private static final double STEP = 0.1;

    private Molecule mol;

    private double volume = Double.NaN;

    /**
     * Sets the molecule.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Calculates the volume.
     */
    public void run() {
        int n = mol.getAtomCount();
        double[][] c = new double[n][];
        double[] r = new double[n];
        // Start the box at the extremes so the first atom sets it. With no atoms, min stays above
        // max, no grid point is visited and the volume is 0.
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            c[i] = new double[] {mol.getAtom(i).getX(), mol.getAtom(i).getY(), mol.getAtom(i).getZ()};
            r[i] = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno());
            for (int k = 0; k < 3; k++) {
                min[k] = Math.min(min[k], c[i][k] - r[i]);
                max[k] = Math.max(max[k], c[i][k] + r[i]);
            }
        }
        long inside = 0;
        // Points sit at cell centres, half a step inside the box, and each point stands for one
        // cube of 0.1 angstrom.
        for (double x = min[0] + STEP / 2; x < max[0]; x += STEP) {
            for (double y = min[1] + STEP / 2; y < max[1]; y += STEP) {
                for (double z = min[2] + STEP / 2; z < max[2]; z += STEP) {
                    for (int i = 0; i < n; i++) {
                        double dx = x - c[i][0], dy = y - c[i][1], dz = z - c[i][2];
                        if (dx * dx + dy * dy + dz * dz < r[i] * r[i]) {
                            inside++;
                            // A point inside several overlapping spheres counts once, which gives
                            // the volume of the union.
                            break;
                        }
                    }
                }
            }
        }
        // Each point is 0.001 cubic angstrom, so 20000 inside points give 20.0.
        volume = inside * STEP * STEP * STEP;
    }

    /**
     * Returns the volume in cubic angstroms.
     */
    public double getVolume() {
        return volume;
    }
}
