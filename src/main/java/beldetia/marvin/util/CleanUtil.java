package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Coordinate helpers for placing atoms.
 * <p>
 * Written by the molecule I/O part with the members the molfile import
 * and the aligner call.
 */
public final class CleanUtil {

    /** Default bond length, in Angstroms. */
    private static final double BOND_LENGTH = 1.54;

    private CleanUtil() {
    }

    /**
     * Places the fragments of a molecule side by side, keeping their shapes,
     * see {@link Molecule#arrangeComponents()}.
     * @param mol the molecule
     */
    public static void arrangeComponents(Molecule mol) {
        mol.arrangeComponents();
    }

    /**
     * Places a ligand at the default bond length from an atom, see
     * {@link #setBestLigandPosition(MolAtom, MolAtom, double)}.
     * @param atom the atom
     * @param ligand the ligand to place
     */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand) {
        setBestLigandPosition(atom, ligand, BOND_LENGTH);
    }

    /**
     * Places a ligand of an atom in the plane at the given distance, on the side
     * where the atom's other ligands leave the most room: opposite the mean
     * direction of the other ligands, or to the right of a lone atom.
     * @param atom the atom
     * @param ligand the ligand to place
     * @param bondLength the distance of the ligand from the atom
     */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand, double bondLength) {
        double dx = 0;
        double dy = 0;
        int n = 0;
        double[] angles = new double[atom.getLigandCount()];
        for (int i = 0; i < atom.getLigandCount(); i++) {
            MolAtom l = atom.getLigand(i);
            if (l == ligand) {
                continue;
            }
            double x = l.getX() - atom.getX();
            double y = l.getY() - atom.getY();
            double len = Math.hypot(x, y);
            if (len > 1e-6) {
                dx += x / len;
                dy += y / len;
                angles[n++] = Math.atan2(y, x);
            }
        }
        double angle;
        if (n == 0) {
            angle = 0;
        } else if (Math.hypot(dx, dy) > 1e-3) {
            angle = Math.atan2(-dy, -dx);
        } else {
            // ligands in balance: bisect the largest gap between them
            java.util.Arrays.sort(angles, 0, n);
            double best = -1;
            angle = 0;
            for (int i = 0; i < n; i++) {
                double a1 = angles[i];
                double a2 = i + 1 < n ? angles[i + 1] : angles[0] + 2 * Math.PI;
                if (a2 - a1 > best) {
                    best = a2 - a1;
                    angle = (a1 + a2) / 2;
                }
            }
        }
        ligand.setXYZ(atom.getX() + bondLength * Math.cos(angle),
                atom.getY() + bondLength * Math.sin(angle), atom.getZ());
    }
}
