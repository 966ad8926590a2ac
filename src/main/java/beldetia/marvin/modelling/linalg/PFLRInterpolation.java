package beldetia.marvin.modelling.linalg;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Local linear interpolation of the partial fast linear regression (PFLR): a sample vector is
 * written as an affine combination of a few neighbour vectors (the subspace). One neighbour is
 * the origin of the local coordinate system (the first one, or with {@link #setUseCenter} the
 * last, most distant one); the sample minus the origin is fitted by least squares with the other
 * neighbours minus the origin, and the origin takes the rest of the weight, so the coefficients
 * add up to 1. A value known at the neighbours is then interpolated as the coefficient-weighted
 * sum of their values. Only the coordinates of the selection take part (all without one).
 */
public class PFLRInterpolation implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Relative ridge term that keeps the normal equations solvable for dependent neighbours. */
    private static final double RIDGE = 1e-9;

    private double[][] subspace;
    private BitSet selection;
    private boolean useCenter;

    /**
     * Creates an interpolation with no subspace yet.
     */
    public PFLRInterpolation() {
        this(null);
    }

    /**
     * Creates an interpolation over neighbour vectors.
     * @param subspace the neighbour vectors, nearest first
     */
    public PFLRInterpolation(double[][] subspace) {
        this.subspace = subspace;
        this.selection = null;
        this.useCenter = false;
    }

    /**
     * Sets the neighbour vectors.
     * @param subspace the neighbour vectors, nearest first
     */
    public void setSubspaceVectors(double[][] subspace) {
        this.subspace = subspace;
    }

    /**
     * Sets the coordinates that take part.
     * @param selection the selected coordinates, null for all
     */
    public void setSelection(BitSet selection) {
        this.selection = selection;
    }

    /**
     * Sets which neighbour is the origin of the local coordinate system.
     * @param useCenter true for the last (most distant) neighbour, false for the first
     */
    public void setUseCenter(boolean useCenter) {
        this.useCenter = useCenter;
    }

    /**
     * Computes the interpolation coefficients of a sample.
     * @param sample the sample vector
     * @return one coefficient for each neighbour vector, adding up to 1
     */
    public double[] getCoefficients(double[] sample) {
        // The subspace must be set before the first call; an empty subspace gives an empty array.
        int m = subspace.length;
        double[] coeff = new double[m];
        if (m == 0) {
            return coeff;
        }
        int origin = useCenter ? m - 1 : 0;
        // A single neighbour gets weight 1 whatever the sample is.
        if (m == 1) {
            coeff[0] = 1;
            return coeff;
        }
        // The length comes from the sample, so every neighbour vector must be at least this long.
        int dim = sample.length;
        int[] others = new int[m - 1];
        for (int k = 0, j = 0; k < m; k++) {
            if (k != origin) {
                others[j++] = k;
            }
        }
        double[] c = subspace[origin];
        int n = others.length;
        // Augmented system: the Gram matrix of the neighbour offsets from the origin in columns
        // 0..n-1, and their products with the sample offset in column n.
        double[][] a = new double[n][n + 1];
        double trace = 0;
        for (int p = 0; p < n; p++) {
            double[] xp = subspace[others[p]];
            // The Gram matrix is symmetric, so only q >= p is computed and mirrored.
            for (int q = p; q < n; q++) {
                double[] xq = subspace[others[q]];
                double s = 0;
                for (int d = 0; d < dim; d++) {
                    if (selection == null || selection.get(d)) {
                        s += (xp[d] - c[d]) * (xq[d] - c[d]);
                    }
                }
                a[p][q] = s;
                a[q][p] = s;
            }
            double r = 0;
            for (int d = 0; d < dim; d++) {
                if (selection == null || selection.get(d)) {
                    r += (xp[d] - c[d]) * (sample[d] - c[d]);
                }
            }
            a[p][n] = r;
            trace += a[p][p];
        }
        // The ridge is scaled by the mean diagonal, e.g. diagonal 4 and 6 gives 1e-9 * 10 / 2 =
        // 5e-9. If every offset is zero (trace 0), an absolute 1e-9 is used.
        double ridge = RIDGE * (trace > 0 ? trace / n : 1);
        for (int p = 0; p < n; p++) {
            a[p][p] += ridge;
        }
        // solve swaps and overwrites the rows of a.
        double[] w = solve(a);
        double sum = 0;
        for (int p = 0; p < n; p++) {
            coeff[others[p]] = w[p];
            sum += w[p];
        }
        // The origin takes the remaining weight, so the coefficients add up to exactly 1.
        coeff[origin] = 1 - sum;
        return coeff;
    }

    /**
     * Solves the augmented linear system by Gaussian elimination with partial pivoting.
     */
    private static double[] solve(double[][] a) {
        int n = a.length;
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            double[] t = a[col];
            a[col] = a[piv];
            a[piv] = t;
            // A zero pivot column is skipped; back substitution then sets that unknown to 0.
            if (a[col][col] == 0) {
                continue;
            }
            for (int r = col + 1; r < n; r++) {
                double f = a[r][col] / a[col][col];
                // Starts at col because the entries to its left are already zero; k == n updates
                // the right side.
                for (int k = col; k <= n; k++) {
                    a[r][k] -= f * a[col][k];
                }
            }
        }
        double[] x = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double s = a[r][n];
            for (int k = r + 1; k < n; k++) {
                s -= a[r][k] * x[k];
            }
            x[r] = a[r][r] == 0 ? 0 : s / a[r][r];
        }
        return x;
    }
}
