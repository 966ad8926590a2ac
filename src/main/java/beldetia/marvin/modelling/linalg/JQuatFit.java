package beldetia.marvin.modelling.linalg;

/**
 * Weighted least-squares superposition of point sets by the quaternion method: the rotation
 * that best fits points onto the reference is the eigenvector of the largest eigenvalue of the
 * 4x4 key matrix of their weighted correlation.
 */
public class JQuatFit {

    /**
     * The array is stored as given, not copied, so later changes to it show in later fits.
     */
    private final double[][] reference;

    /**
     * @param reference the reference points, one row (x, y, z) a point
     */
    public JQuatFit(double[][] reference) {
        this.reference = reference;
    }

    /** Fits the points onto the reference with equal weights; see the weighted form. */
    public double quatfit(double[][] fit, int[][] pairs) {
        double[] w = new double[fit.length];
        // Every weight is 1, so the returned value is the plain root mean square distance of the
        // pairs.
        java.util.Arrays.fill(w, 1.0);
        return quatfit(fit, w, pairs);
    }

    /**
     * Moves and turns all the points in place so that the paired ones fit the reference best.
     * @param fit the points to fit, changed in place
     * @param weights the weight of each point of fit
     * @param pairs pairs[0][k] is a reference point, pairs[1][k] the point of fit it is paired
     *        with; null pairs every point with the same index
     * @return the weighted root mean square distance of the pairs after the fit
     */
    public double quatfit(double[][] fit, double[] weights, int[][] pairs) {
        // With null pairs only the first min(fit.length, reference.length) points are paired, but
        // every point of fit is still moved.
        int n = pairs == null ? Math.min(fit.length, reference.length) : pairs[0].length;
        int[] ri = new int[n];
        int[] fi = new int[n];
        for (int k = 0; k < n; k++) {
            ri[k] = pairs == null ? k : pairs[0][k];
            fi[k] = pairs == null ? k : pairs[1][k];
        }
        double[] cr = new double[3];
        double[] cf = new double[3];
        double wsum = 0;
        for (int k = 0; k < n; k++) {
            // Weights are looked up by the index of the point of fit, so weights needs an entry
            // for every point of fit, paired or not.
            double w = weights[fi[k]];
            wsum += w;
            for (int x = 0; x < 3; x++) {
                cr[x] += w * reference[ri[k]][x];
                cf[x] += w * fit[fi[k]][x];
            }
        }
        // Zero total weight (no pairs, or all paired weights zero) leaves fit unchanged and
        // returns 0; this also keeps the divisions below and at the end away from zero.
        if (wsum == 0) {
            return 0;
        }
        for (int x = 0; x < 3; x++) {
            cr[x] /= wsum;
            cf[x] /= wsum;
        }
        double[][] c = new double[3][3];
        for (int k = 0; k < n; k++) {
            double w = weights[fi[k]];
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    // c[a][b] correlates fit coordinate a with reference coordinate b, both taken
                    // about their weighted centroids, so translation drops out of the rotation.
                    c[a][b] += w * (fit[fi[k]][a] - cf[a]) * (reference[ri[k]][b] - cr[b]);
                }
            }
        }
        // Symmetric by construction, as the Jacobi method below requires; the top-left element is
        // the trace of c.
        double[][] key = {
            {c[0][0] + c[1][1] + c[2][2], c[1][2] - c[2][1], c[2][0] - c[0][2], c[0][1] - c[1][0]},
            {c[1][2] - c[2][1], c[0][0] - c[1][1] - c[2][2], c[0][1] + c[1][0], c[2][0] + c[0][2]},
            {c[2][0] - c[0][2], c[0][1] + c[1][0], -c[0][0] + c[1][1] - c[2][2], c[1][2] + c[2][1]},
            {c[0][1] - c[1][0], c[2][0] + c[0][2], c[1][2] + c[2][1], -c[0][0] - c[1][1] + c[2][2]}};
        // q is a unit vector, because the Jacobi rotations keep the columns of v orthonormal.
        double[] q = largestEigenvector(key);
        double[][] u = rotation(q);
        // All points are moved, not only the paired ones: each is centred on cf, rotated by u and
        // shifted to cr.
        for (int i = 0; i < fit.length; i++) {
            double[] p = {fit[i][0] - cf[0], fit[i][1] - cf[1], fit[i][2] - cf[2]};
            for (int x = 0; x < 3; x++) {
                fit[i][x] = u[x][0] * p[0] + u[x][1] * p[1] + u[x][2] * p[2] + cr[x];
            }
        }
        double s = 0;
        for (int k = 0; k < n; k++) {
            double d = 0;
            for (int x = 0; x < 3; x++) {
                d += (fit[fi[k]][x] - reference[ri[k]][x]) * (fit[fi[k]][x] - reference[ri[k]][x]);
            }
            s += weights[fi[k]] * d;
        }
        // wsum is not zero here because of the early return.
        return Math.sqrt(s / wsum);
    }

    /** The rotation matrix of the unit quaternion (q0, q1, q2, q3). */
    private static double[][] rotation(double[] q) {
        // The matrix is a rotation only for a unit q; for other lengths it is scaled by |q|^2.
        // Because it is quadratic in q, q and -q give the same rotation, so the arbitrary
        // eigenvector sign does not matter.
        double a = q[0];
        double b = q[1];
        double c = q[2];
        double d = q[3];
        return new double[][] {
            {a * a + b * b - c * c - d * d, 2 * (b * c - a * d), 2 * (b * d + a * c)},
            {2 * (b * c + a * d), a * a - b * b + c * c - d * d, 2 * (c * d - a * b)},
            {2 * (b * d - a * c), 2 * (c * d + a * b), a * a - b * b - c * c + d * d}};
    }

    /** Jacobi rotations of the symmetric 4x4 matrix; the eigenvector of its largest eigenvalue. */
    private static double[] largestEigenvector(double[][] m) {
        int n = 4;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) {
            a[i] = m[i].clone();
        }
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++) {
            v[i][i] = 1;
        }
        // At most 50 sweeps. The stop test is an absolute 1e-14 on the sum of the off-diagonal
        // magnitudes, not scaled by the size of the matrix.
        for (int sweep = 0; sweep < 50; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int r = p + 1; r < n; r++) {
                    off += Math.abs(a[p][r]);
                }
            }
            if (off < 1e-14) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int r = p + 1; r < n; r++) {
                    // Elements that are already zero are skipped, since theta divides by them.
                    if (Math.abs(a[p][r]) < 1e-300) {
                        continue;
                    }
                    double theta = (a[r][r] - a[p][p]) / (2 * a[p][r]);
                    // Smaller root of t^2 + 2 theta t - 1 = 0, so the rotation angle is at most 45
                    // degrees.
                    double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    // signum(0) is 0 and would give no rotation; equal diagonal elements need t =
                    // 1, a 45 degree turn.
                    if (theta == 0) {
                        t = 1;
                    }
                    double cs = 1 / Math.sqrt(t * t + 1);
                    double sn = t * cs;
                    // Columns p and r here and rows p and r next form J^T A J, which zeroes
                    // a[p][r] and keeps a symmetric.
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p];
                        double akr = a[k][r];
                        a[k][p] = cs * akp - sn * akr;
                        a[k][r] = sn * akp + cs * akr;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k];
                        double ark = a[r][k];
                        a[p][k] = cs * apk - sn * ark;
                        a[r][k] = sn * apk + cs * ark;
                    }
                    // v collects the product of the rotations; its columns end up as the
                    // eigenvectors.
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][p];
                        double vkr = v[k][r];
                        v[k][p] = cs * vkp - sn * vkr;
                        v[k][r] = sn * vkp + cs * vkr;
                    }
                }
            }
        }
        // The diagonal now holds the eigenvalues; on a tie the lower index is kept.
        int best = 0;
        for (int i = 1; i < n; i++) {
            if (a[i][i] > a[best][best]) {
                best = i;
            }
        }
        return new double[] {v[0][best], v[1][best], v[2][best], v[3][best]};
    }
}
