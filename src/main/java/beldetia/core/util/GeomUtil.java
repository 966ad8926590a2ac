package beldetia.core.util;

import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry helpers on atom coordinates.
 */
public final class GeomUtil {

    private GeomUtil() {
    }

    /**
     * Calculates the angle at a center point.
     * @param p1 the first point
     * @param p2 the second point
     * @param center the vertex of the angle
     * @return the angle p1-center-p2 in radians, 0..pi; 0 if a point equals the center
     */
    public static double calculateAngle(DPoint3 p1, DPoint3 p2, DPoint3 center) {
        double ax = p1.x - center.x;
        double ay = p1.y - center.y;
        double az = p1.z - center.z;
        double bx = p2.x - center.x;
        double by = p2.y - center.y;
        double bz = p2.z - center.z;
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        // A zero-length side would divide by zero and give NaN.
        if (la == 0 || lb == 0) {
            return 0;
        }
        double c = (ax * bx + ay * by + az * bz) / (la * lb);
        // Rounding can push the cosine just past ±1, where acos gives NaN; clamping keeps 0..pi.
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /**
     * Finds the bonds that cross a line in the xy plane. A bond crosses when its two atoms lie
     * strictly on opposite sides of the line; an atom on the line does not make a crossing.
     * @param bonds the bonds to test
     * @param p1 a point of the line
     * @param p2 another point of the line
     * @param segment if true, only crossings between p1 and p2 (inclusive) count; if false,
     *        the line is infinite
     * @return the crossing bonds, in the order of the input
     */
    public static MolBond[] getCrossingBonds(MolBond[] bonds, DPoint3 p1, DPoint3 p2,
            boolean segment) {
        List<MolBond> result = new ArrayList<MolBond>();
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        for (MolBond b : bonds) {
            DPoint3 a1 = b.getAtom1().getLocation();
            DPoint3 a2 = b.getAtom2().getLocation();
            // This is the 2D cross product of the line direction and the atom offset; its sign
            // gives the side. z is ignored.
            double s1 = dx * (a1.y - p1.y) - dy * (a1.x - p1.x);
            double s2 = dx * (a2.y - p1.y) - dy * (a2.x - p1.x);
            // Same side or a zero product means no crossing. A zero product happens for an atom on
            // the line or when p1 equals p2.
            if (s1 * s2 >= 0) {
                continue;
            }
            if (segment) {
                // the line's points must not lie strictly on one side of the bond
                double ex = a2.x - a1.x;
                double ey = a2.y - a1.y;
                double t1 = ex * (p1.y - a1.y) - ey * (p1.x - a1.x);
                double t2 = ex * (p2.y - a1.y) - ey * (p2.x - a1.x);
                // A zero product still counts, which makes the segment ends inclusive. Example: p1
                // (0,0), p2 (2,0), bond (1,-1)-(1,1): s gives -2 and 2, t gives 2 and -2, so it
                // crosses.
                if (t1 * t2 > 0) {
                    continue;
                }
            }
            result.add(b);
        }
        return result.toArray(new MolBond[result.size()]);
    }
}
