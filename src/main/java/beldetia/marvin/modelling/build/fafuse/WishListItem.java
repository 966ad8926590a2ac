package beldetia.marvin.modelling.build.fafuse;

import beldetia.marvin.modelling.linalg.V;

/**
 * Geometry helpers of the wished (ideal) internal coordinates of the builder.
 */
public class WishListItem {

    /**
     * The bond angle a-b-c in degrees.
     * @param a first atom
     * @param b middle atom
     * @param c last atom
     * @return the angle in degrees
     */
    public static double calcBondAngle(double[] a, double[] b, double[] c) {
        double[] u = V.minus(a, b);
        double[] w = V.minus(c, b);
        // Coincident atoms make a zero-length vector, and 0/0 gives NaN, which the clamp below
        // does not remove.
        double cos = V.dot(u, w) / Math.sqrt(V.dot(u, u) * V.dot(w, w));
        // Rounding can push the cosine slightly past ±1, where acos would return NaN, so it is
        // clamped first.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }
}
