package beldetia.marvin.paint.internal.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers of the drawing code.
 * <p>
 * Written by the molecule I/O part with the bracket methods the molfile
 * export calls; the painter part owns the rest of this class.
 */
public final class DrawingUtil {

    /** Distance of a generated bracket from the atoms, in Angstroms. */
    private static final double BRACKET_MARGIN = 0.5;

    private DrawingUtil() {
    }

    /**
     * Computes a pair of brackets around the atoms of an S-group, left and right of them.
     * @param sgroup the group
     * @return two rows {x1, y1, z1, x2, y2, z2, 0, 0, 0}: the ends of the left and
     *         of the right bracket
     */
    public static double[][] getBracketCoords(Sgroup sgroup) {
        return bracketsAround(atomsOf(sgroup, false));
    }

    /**
     * Computes a pair of brackets around the atoms of a group without looking at its
     * crossing bonds.
     * @param sgroup the group
     * @return the brackets as in {@link #getBracketCoords}
     */
    public static double[][] getSimpleBracketCoords(Sgroup sgroup) {
        return bracketsAround(atomsOf(sgroup, false));
    }

    /**
     * Computes a pair of brackets around the atoms of a group and of its child groups.
     * @param sgroup the group
     * @return the brackets as in {@link #getBracketCoords}
     */
    public static double[][] getBracketCoordsfromChildren(Sgroup sgroup) {
        return bracketsAround(atomsOf(sgroup, true));
    }

    private static List<MolAtom> atomsOf(Sgroup sg, boolean children) {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        for (int i = 0; i < sg.getAtomCount(); i++) {
            atoms.add(sg.getAtom(i));
        }
        if (children) {
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                atoms.addAll(atomsOf(sg.getChildSgroup(i), true));
            }
        }
        return atoms;
    }

    private static double[][] bracketsAround(List<MolAtom> atoms) {
        double minx = 0;
        double maxx = 0;
        double miny = 0;
        double maxy = 0;
        double z = 0;
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            if (i == 0 || a.getX() < minx) {
                minx = a.getX();
            }
            if (i == 0 || a.getX() > maxx) {
                maxx = a.getX();
            }
            if (i == 0 || a.getY() < miny) {
                miny = a.getY();
            }
            if (i == 0 || a.getY() > maxy) {
                maxy = a.getY();
            }
            z += a.getZ() / atoms.size();
        }
        double x1 = minx - BRACKET_MARGIN;
        double x2 = maxx + BRACKET_MARGIN;
        double y1 = miny - BRACKET_MARGIN;
        double y2 = maxy + BRACKET_MARGIN;
        return new double[][] {
            {x1, y2, z, x1, y1, z, 0, 0, 0},
            {x2, y1, z, x2, y2, z, 0, 0, 0}
        };
    }

    /**
     * Sorts bond angles ascending and reorders the ligand indexes with them.
     * @param angles the angles (radians)
     * @param ligandInds the ligand index of each angle
     */
    public static void sortAngles(ArrayList<Double> angles, ArrayList<Integer> ligandInds) {
        int n = angles.size();
        for (int i = 1; i < n; ++i) {
            double a = angles.get(i);
            Integer l = ligandInds.get(i);
            int j = i - 1;
            while (j >= 0 && angles.get(j) > a) {
                angles.set(j + 1, angles.get(j));
                ligandInds.set(j + 1, ligandInds.get(j));
                --j;
            }
            angles.set(j + 1, a);
            ligandInds.set(j + 1, l);
        }
    }

    /**
     * Finds the largest free angle between the bonds of an atom (2D).
     * @param atom the atom
     * @return the angle where the free range starts, and its width (2 pi without bonds)
     */
    public static double[] getLargestBondAngle2D(MolAtom atom) {
        ArrayList<Double> angles = new ArrayList<Double>();
        ArrayList<Integer> inds = new ArrayList<Integer>();
        for (int i = 0; i < atom.getLigandCount(); ++i) {
            MolAtom l = atom.getLigand(i);
            angles.add(Math.atan2(l.getY() - atom.getY(), l.getX() - atom.getX()));
            inds.add(i);
        }
        return getLargestBondAngle2D(inds, angles);
    }

    /**
     * Finds the largest free angle between directions (in any order).
     * @param ligandInds the ligand index of each direction
     * @param angles the directions (radians)
     * @return the angle where the free range starts, and its width (2 pi with no direction)
     */
    public static double[] getLargestBondAngle2D(ArrayList<Integer> ligandInds, ArrayList<Double> angles) {
        int n = angles.size();
        if (n == 0) {
            return new double[] {0, 2 * Math.PI};
        }
        double[] a = new double[n];
        for (int i = 0; i < n; ++i) {
            a[i] = angles.get(i);
        }
        java.util.Arrays.sort(a);
        double start = a[n - 1];
        double width = a[0] + 2 * Math.PI - a[n - 1];
        for (int i = 1; i < n; ++i) {
            if (a[i] - a[i - 1] > width) {
                width = a[i] - a[i - 1];
                start = a[i - 1];
            }
        }
        return new double[] {start, width};
    }
}
