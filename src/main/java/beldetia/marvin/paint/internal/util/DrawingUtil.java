package beldetia.marvin.paint.internal.util;

import beldetia.struc.DPoint3;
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

    /**
     * Child atoms are collected recursively. An atom in both parent and child is listed twice,
     * which leaves the box unchanged but weights the mean z.
     */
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
        // With no atoms the loop never runs, so the brackets span -0.5 to 0.5 around the origin at
        // z = 0.
        double minx = 0;
        double maxx = 0;
        double miny = 0;
        double maxy = 0;
        double z = 0;
        for (int i = 0; i < atoms.size(); i++) {
            MolAtom a = atoms.get(i);
            // The first atom seeds every extreme, so the zero starting values never become bounds.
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
            // Z is the mean depth, e.g. atoms at z 1 and 3 give 2.
            z += a.getZ() / atoms.size();
        }
        double x1 = minx - BRACKET_MARGIN;
        double x2 = maxx + BRACKET_MARGIN;
        double y1 = miny - BRACKET_MARGIN;
        double y2 = maxy + BRACKET_MARGIN;
        // The left bracket runs top to bottom and the right one bottom to top, and the third
        // triple is always zero. For example, x from 0 to 2 puts them at -0.5 and 2.5.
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
        // This is an insertion sort that moves both lists in step, so each index stays with its
        // angle. Equal angles keep their order, and ligandInds must be at least as long as angles.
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
        // With no directions the whole circle is free, starting at 0.
        if (n == 0) {
            return new double[] {0, 2 * Math.PI};
        }
        double[] a = new double[n];
        for (int i = 0; i < n; ++i) {
            a[i] = angles.get(i);
        }
        java.util.Arrays.sort(a);
        // The wrap-around gap, from the largest angle to the smallest plus 2 pi, is the first
        // candidate. For example, 0 and pi/2 give start pi/2 and width 3 pi/2. Since the test
        // below is strict, ties keep the earlier gap.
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

    /**
     * Intersects two lines, each given by two of its points {x1, y1, x2, y2}.
     * @param l1 the first line
     * @param l2 the second line
     * @return the intersection {x, y}; for parallel lines the first point of the second line
     */
    public static double[] calcIntersectPointOf2Lines(double[] l1, double[] l2) {
        return calcIntersectPointOf2Lines(l1[0], l1[1], l1[2], l1[3], l2[0], l2[1], l2[2], l2[3]);
    }

    /**
     * Intersects the line through (x1, y1) and (x2, y2) with the line through (x3, y3) and
     * (x4, y4).
     * @return the intersection {x, y}; for parallel lines (x3, y3)
     */
    public static double[] calcIntersectPointOf2Lines(double x1, double y1, double x2, double y2,
                                                      double x3, double y3, double x4, double y4) {
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        // Parallel or degenerate lines have a near-zero determinant, and (x3, y3) is returned
        // instead of dividing by it.
        if (Math.abs(d) < 1e-12) {
            return new double[] {x3, y3};
        }
        double a = x1 * y2 - y1 * x2;
        double b = x3 * y4 - y3 * x4;
        return new double[] {(a * (x3 - x4) - (x1 - x2) * b) / d, (a * (y3 - y4) - (y1 - y2) * b) / d};
    }

    /**
     * Intersects two lines given by segments.
     * @param l1 the first line
     * @param l2 the second line
     * @return the intersection (z = 0)
     */
    public static DPoint3 calcIntersectPointOf2Lines(java.awt.geom.Line2D.Double l1, java.awt.geom.Line2D.Double l2) {
        double[] p = calcIntersectPointOf2Lines(l1.x1, l1.y1, l1.x2, l1.y2, l2.x1, l2.y1, l2.x2, l2.y2);
        return new DPoint3(p[0], p[1], 0);
    }

    /**
     * Tells whether two lines {x1, y1, x2, y2} are parallel.
     * @param l1 the first line
     * @param l2 the second line
     * @return whether their directions are parallel (or one of them is a point)
     */
    public static boolean areLinesParallel(double[] l1, double[] l2) {
        // The cross product divided by both lengths is the sine of the angle between the lines, so
        // the test does not depend on their lengths.
        double d = (l1[2] - l1[0]) * (l2[3] - l2[1]) - (l1[3] - l1[1]) * (l2[2] - l2[0]);
        double n = Math.hypot(l1[2] - l1[0], l1[3] - l1[1]) * Math.hypot(l2[2] - l2[0], l2[3] - l2[1]);
        return n < 1e-12 || Math.abs(d) / n < 1e-9;
    }

    /**
     * Gives the bisector of the angle that two lines {x1, y1, x2, y2} make at their intersection,
     * between the ends of the lines farther from it.
     * @param l1 the first line
     * @param l2 the second line
     * @return the bisector {x, y, x + dx, y + dy} from the intersection
     */
    public static double[] calcAngleBisectingOf2Lines(double[] l1, double[] l2) {
        // For parallel lines p is the first point of l2.
        double[] p = calcIntersectPointOf2Lines(l1, l2);
        double[] u = farDirection(l1, p);
        double[] v = farDirection(l2, p);
        double dx = u[0] + v[0], dy = u[1] + v[1];
        // Opposite unit directions cancel, so the perpendicular of u is used instead.
        if (Math.hypot(dx, dy) < 1e-12) {
            dx = -u[1];
            dy = u[0];
        }
        return new double[] {p[0], p[1], p[0] + dx, p[1] + dy};
    }

    private static double[] farDirection(double[] l, double[] p) {
        double d1 = Math.hypot(l[0] - p[0], l[1] - p[1]);
        double d2 = Math.hypot(l[2] - p[0], l[3] - p[1]);
        double x = d1 > d2 ? l[0] : l[2], y = d1 > d2 ? l[1] : l[3];
        double d = Math.max(d1, d2);
        // A line with both ends at p gives a zero direction.
        return d < 1e-12 ? new double[] {0, 0} : new double[] {(x - p[0]) / d, (y - p[1]) / d};
    }

    /**
     * Gives the angle at a vertex between the directions to two points (2D).
     * @param a the first point
     * @param b the second point
     * @param vertex the vertex
     * @return the angle, 0 to pi
     */
    public static double calculateAngle2D(DPoint3 a, DPoint3 b, DPoint3 vertex) {
        double x1 = a.x - vertex.x, y1 = a.y - vertex.y, x2 = b.x - vertex.x, y2 = b.y - vertex.y;
        // atan2 of the cross and dot products gives the unsigned angle without the domain limits
        // of acos.
        return Math.abs(Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2));
    }

    /**
     * Tells whether a point lies on a segment.
     * @param seg the segment
     * @param p the point
     * @return whether it is on the segment (within 1e-6)
     */
    public static boolean containsPoint(java.awt.geom.Line2D.Double seg, java.awt.geom.Point2D p) {
        return seg.ptSegDist(p) < 1e-6;
    }

    /**
     * Gives the part of a segment inside a convex polygon.
     * @param x1 x of the start of the segment
     * @param y1 y of the start
     * @param x2 x of the end
     * @param y2 y of the end
     * @param poly the corners of the polygon, in order
     * @return the part inside, in the direction of the segment, or null if none
     */
    public static java.awt.geom.Line2D.Double intersect2DSegPoly(double x1, double y1, double x2, double y2,
                                                                 DPoint3[] poly) {
        // The part inside is the parameter range [t0, t1] of the segment, narrowed edge by edge.
        double t0 = 0, t1 = 1;
        double dx = x2 - x1, dy = y2 - y1;
        int n = poly.length;
        // orientation of the polygon: the sign of its area
        double area = 0;
        for (int i = 0; i < n; ++i) {
            DPoint3 a = poly[i], b = poly[(i + 1) % n];
            area += a.x * b.y - b.x * a.y;
        }
        // The sign makes both windings work, and a zero area counts as counter-clockwise.
        double sign = area >= 0 ? 1 : -1;
        // The loop stops as soon as the range is empty.
        for (int i = 0; i < n && t0 <= t1; ++i) {
            DPoint3 a = poly[i], b = poly[(i + 1) % n];
            // inside: the cross product of the edge and (point - a) has the orientation's sign
            double ex = b.x - a.x, ey = b.y - a.y;
            double num = sign * (ex * (y1 - a.y) - ey * (x1 - a.x));
            double den = sign * (ex * dy - ey * dx);
            // When the segment is parallel to an edge, lying outside it means no part is inside,
            // and otherwise that edge sets no limit. A zero-length segment takes this branch for
            // every edge and comes back as a point when inside.
            if (Math.abs(den) < 1e-12) {
                if (num < 0) {
                    return null;
                }
            } else {
                double t = -num / den;
                // A positive den means the segment enters across this edge, which raises t0.
                // Otherwise it leaves, which lowers t1.
                if (den > 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        if (t0 > t1) {
            return null;
        }
        return new java.awt.geom.Line2D.Double(x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy);
    }
}
