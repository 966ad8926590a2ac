package beldetia.calculations.training.solubility;

/**
 * Points spread evenly over the unit sphere along a spiral (the generalized spiral of Saff and
 * Kuijlaars): point k of n has the height h = -1 + 2k / (n - 1) and turns 3.6 / sqrt(n (1 - h^2))
 * further around the axis than the one before.
 */
public class SpiralOnSphere {

    private final double[][] points;

    /**
     * Creates n points.
     * @param n the number of points
     */
    public SpiralOnSphere(int n) {
        // With n of 0 the array stays empty. With n of 1 the single point lies on the equator at
        // {1, 0, 0}.
        points = new double[n][];
        double phi = 0;
        for (int k = 0; k < n; k++) {
            // The heights run evenly from -1 to 1. For example, n = 3 gives -1, 0 and 1.
            double h = n == 1 ? 0 : -1 + 2.0 * k / (n - 1);
            // The max keeps rounding from taking the square root of a tiny negative number.
            double r = Math.sqrt(Math.max(0, 1 - h * h));
            // At the poles r is 0, so phi is not advanced there. This avoids a division by zero.
            if (k == 0 || k == n - 1) {
                phi = 0;
            } else {
                // This equals 3.6 / sqrt(n (1 - h^2)), since r = sqrt(1 - h^2).
                phi += 3.6 / Math.sqrt(n) / r;
            }
            points[k] = new double[] {r * Math.cos(phi), r * Math.sin(phi), h};
        }
    }

    /**
     * Returns the points, each {x, y, z} on the unit sphere.
     */
    public double[][] getPoints() {
        // The returned array is the field itself, so a caller that changes it changes later
        // results.
        return points;
    }
}
