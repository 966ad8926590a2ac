package beldetia.marvin.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Coordinate helpers for placing atoms and S-group brackets.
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
     * Sums the squared distances of the atoms of a molecule from a point: the larger the sum,
     * the farther out the point lies.
     * @param mol the molecule
     * @param p the point
     * @return the sum of the squared distances
     */
    public static double sumDistanceSquare(MoleculeGraph mol, DPoint3 p) {
        double sum = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            double dx = a.getX() - p.x, dy = a.getY() - p.y, dz = a.getZ() - p.z;
            sum += dx * dx + dy * dy + dz * dz;
        }
        return sum;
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
        // Sized for all ligands, but only the first n entries are filled. The placed ligand and
        // ligands lying on the atom are left out.
        double[] angles = new double[atom.getLigandCount()];
        for (int i = 0; i < atom.getLigandCount(); i++) {
            MolAtom l = atom.getLigand(i);
            // The ligand being placed is skipped, so its old position does not sway the choice.
            if (l == ligand) {
                continue;
            }
            double x = l.getX() - atom.getX();
            double y = l.getY() - atom.getY();
            double len = Math.hypot(x, y);
            // A ligand at the atom's own position has no direction and is left out.
            if (len > 1e-6) {
                dx += x / len;
                dy += y / len;
                angles[n++] = Math.atan2(y, x);
            }
        }
        double angle;
        if (n == 0) {
            // With no other ligand, the new one goes along +x.
            angle = 0;
        } else if (Math.hypot(dx, dy) > 1e-3) {
            // The sum of unit vectors points to the crowded side, so the ligand goes the opposite
            // way. For example, one ligand at angle 0 puts the new one at pi.
            angle = Math.atan2(-dy, -dx);
        } else {
            // ligands in balance: bisect the largest gap between them
            java.util.Arrays.sort(angles, 0, n);
            double best = -1;
            angle = 0;
            for (int i = 0; i < n; i++) {
                double a1 = angles[i];
                // The gap after the last angle wraps round to the first, one full turn later.
                double a2 = i + 1 < n ? angles[i + 1] : angles[0] + 2 * Math.PI;
                if (a2 - a1 > best) {
                    best = a2 - a1;
                    angle = (a1 + a2) / 2;
                }
            }
        }
        // z is taken from the atom; the placement happens in the x-y plane only.
        ligand.setXYZ(atom.getX() + bondLength * Math.cos(angle),
                atom.getY() + bondLength * Math.sin(angle), atom.getZ());
    }
    /**
     * Shows the double bonds of unspecified cis/trans geometry as crossed bonds: a double bond
     * that has a wavy single bond starting at one of its ends gets the
     * {@link beldetia.struc.StereoConstants#CTUNSPEC} flag, and the wavy bond becomes plain.
     * @param mol the molecule
     */
    public static void setCTCrossedBond(Molecule mol) {
        for (int i = 0; i < mol.getBondCount(); ++i) {
            beldetia.struc.MolBond b = mol.getBond(i);
            if (b.getType() != beldetia.struc.MolBond.DOUBLE) {
                continue;
            }
            MolAtom[] ends = {b.getAtom1(), b.getAtom2()};
            for (MolAtom end : ends) {
                for (int k = 0; k < end.getBondCount(); ++k) {
                    beldetia.struc.MolBond w = end.getBond(k);
                    // Only a wavy bond whose first atom is this end counts, that is, one starting
                    // at the double bond.
                    if (w != b && w.getAtom1() == end
                        && (w.getFlags() & beldetia.struc.MolBond.STEREO1_MASK) == beldetia.struc.MolBond.WAVY) {
                        // The mask limits the change to the stereo bits of the wavy bond.
                        w.setFlags(0, beldetia.struc.MolBond.STEREO1_MASK);
                        b.setFlags(beldetia.struc.StereoConstants.CTUNSPEC, beldetia.struc.StereoConstants.CTUMASK);
                    }
                }
            }
        }
    }

    /**
     * Places molecules on a circle around the origin so that they do not overlap, keeping their
     * shapes: each is moved, in the x-y plane, as a whole.
     * @param mols the molecules
     * @param dim the dimension of their coordinates (2 or 3)
     * @param fixed the index of the molecule that stays where it is and whose center becomes the
     *        center of the circle, or -1 to center the circle on the origin
     */
    public static void arrangeMolecules(MoleculeGraph[] mols, int dim, int fixed) {
        int n = mols.length;
        // Zero or one molecule needs no arranging.
        if (n < 2) {
            return;
        }
        double[] radius = new double[n];
        DPoint3[] centers = new DPoint3[n];
        double perimeter = 0;
        double maxR = 0;
        for (int i = 0; i < n; ++i) {
            centers[i] = mols[i].calcCenter();
            for (int j = 0; j < mols[i].getAtomCount(); ++j) {
                MolAtom a = mols[i].getAtom(j);
                // The radius is the x-y distance of the farthest atom from the center. z is
                // ignored, since the moves are in the plane.
                radius[i] = Math.max(radius[i], Math.hypot(a.getX() - centers[i].x, a.getY() - centers[i].y));
            }
            if (i != fixed) {
                // Each moving disc, widened by a bond length, adds its diameter. The fixed
                // molecule is not on the circle.
                perimeter += 2 * (radius[i] + BOND_LENGTH);
                maxR = Math.max(maxR, radius[i] + BOND_LENGTH);
            }
        }
        // each molecule on the circle takes the angle its disc subtends; these fit in a full turn
        // when r is at least a quarter of the perimeter and at least the largest disc radius
        double r = Math.max(perimeter / 4, maxR);
        if (fixed >= 0) {
            // The circle must also clear the fixed molecule's widened disc plus the largest moving
            // disc.
            r = Math.max(r, radius[fixed] + BOND_LENGTH + maxR);
        }
        DPoint3 origin = fixed >= 0 ? centers[fixed] : new DPoint3(0, 0, 0);
        double angle = 0;
        for (int i = 0; i < n; ++i) {
            // A widened disc of radius d on a circle of radius r subtends 2*asin(d/r); r >= maxR
            // keeps the argument at most 1. Example: two discs of 1.46 give d = 3.0, perimeter 12
            // and r = 3, so each step is pi and together they fill the turn.
            double step = i != fixed ? 2 * Math.asin((radius[i] + BOND_LENGTH) / r) : 0;
            // Half a step before and half after the placement centers each molecule in its own
            // arc.
            angle += step / 2;
            if (i != fixed) {
                double dx = origin.x + r * Math.cos(angle) - centers[i].x;
                double dy = origin.y + r * Math.sin(angle) - centers[i].y;
                for (int j = 0; j < mols[i].getAtomCount(); ++j) {
                    MolAtom a = mols[i].getAtom(j);
                    a.setXY(a.getX() + dx, a.getY() + dy);
                }
            }
            angle += step / 2;
        }
    }

    /**
     * Sets the brackets of an S-group to a pair around its atoms, a quarter bond length away.
     * @param sg the S-group
     * @param type the bracket type, {@link beldetia.struc.graphics.MBracket#T_SQUARE} or
     *        {@link beldetia.struc.graphics.MBracket#T_ROUND}
     */
    public static void generateBracketCoords(beldetia.struc.Sgroup sg, int type) {
        generateBracketCoords(sg, type, BOND_LENGTH / 4);
    }

    /**
     * Sets the brackets of an S-group to a pair around its atoms.
     * @param sg the S-group
     * @param type the bracket type, {@link beldetia.struc.graphics.MBracket#T_SQUARE} or
     *        {@link beldetia.struc.graphics.MBracket#T_ROUND}
     * @param m the distance of the brackets from the atoms and the length of their ticks
     */
    public static void generateBracketCoords(beldetia.struc.Sgroup sg, int type, double m) {
        // An S-group without atoms keeps the brackets it has.
        if (sg.getAtomCount() == 0) {
            return;
        }
        // -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE;
        for (int k = 0; k < sg.getAtomCount(); k++) {
            MolAtom a = sg.getAtom(k);
            minx = Math.min(minx, a.getX());
            maxx = Math.max(maxx, a.getX());
            miny = Math.min(miny, a.getY());
            maxy = Math.max(maxy, a.getY());
        }
        // The old brackets are removed, so repeated calls do not pile up pairs.
        sg.getBrackets().clear();
        // The left bracket runs from top to bottom and the right one from bottom to top. Each
        // stands m outside the atoms' bounding box.
        beldetia.struc.graphics.MBracket left = new beldetia.struc.graphics.MBracket(
                new beldetia.struc.MPoint(minx - m, maxy + m),
                new beldetia.struc.MPoint(minx - m, miny - m), -m);
        beldetia.struc.graphics.MBracket right = new beldetia.struc.graphics.MBracket(
                new beldetia.struc.MPoint(maxx + m, miny - m),
                new beldetia.struc.MPoint(maxx + m, maxy + m), -m);
        left.setType(type);
        right.setType(type);
        sg.addBracket(left);
        sg.addBracket(right);
    }
}
