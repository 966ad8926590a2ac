package beldetia.calculations;

/**
 * Multiple linear regression without intercept by ordinary least squares: the rows of the
 * design matrix (counts of the fitted fragment types of each molecule) and their values are set,
 * {@link #runMultyRegression()} solves the normal equations, and the covariance of the fitted
 * parameters is s^2 (X^T X)^-1 with s^2 the residual variance.
 */
public class LinearFitting {

    private double[][] x;

    private double[] y;

    private double[] parameters;

    private double[][] covariance;

    /**
     * Sets the size of the design matrix.
     * @param rows the number of observations
     * @param columns the number of parameters
     */
    public void setMultyXYSize(int rows, int columns) {
        x = new double[rows][columns];
        y = new double[rows];
        parameters = null;
        covariance = null;
    }

    /**
     * Sets the observed value of a row.
     */
    public void setYValue(int row, double value) {
        y[row] = value;
    }

    /**
     * Sets the design values of a row.
     */
    public void setMultyXValue(int row, int[] values) {
        // Values beyond the column count are ignored. A shorter array leaves the remaining columns
        // of the row as they were.
        for (int j = 0; j < values.length && j < x[row].length; j++) {
            x[row][j] = values[j];
        }
    }

    /**
     * Fits the parameters.
     * @throws IllegalStateException if the normal equations are singular
     */
    public void runMultyRegression() {
        int n = y.length, p = x.length == 0 ? 0 : x[0].length;
        // Augmented matrix [X^T X | I]: Gauss-Jordan elimination on it leaves (X^T X)^-1 in the
        // right half, and that inverse is used both for the parameters and for the covariance.
        double[][] a = new double[p][2 * p];
        double[] b = new double[p];
        for (int r = 0; r < n; r++) {
            for (int i = 0; i < p; i++) {
                b[i] += x[r][i] * y[r];
                for (int j = 0; j < p; j++) {
                    a[i][j] += x[r][i] * x[r][j];
                }
            }
        }
        for (int i = 0; i < p; i++) {
            a[i][p + i] = 1;
        }
        // Partial pivoting: the row with the largest entry in the column is swapped in before it
        // is normalized.
        for (int col = 0; col < p; col++) {
            int piv = col;
            for (int r = col + 1; r < p; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            // The threshold is absolute, so it depends on the scale of the counts in x. With p = 0
            // no column is processed and the parameters come out empty.
            if (Math.abs(a[piv][col]) < 1e-12) {
                throw new IllegalStateException("The design matrix is singular.");
            }
            double[] t = a[col];
            a[col] = a[piv];
            a[piv] = t;
            double d = a[col][col];
            for (int k = 0; k < 2 * p; k++) {
                a[col][k] /= d;
            }
            for (int r = 0; r < p; r++) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int k = 0; k < 2 * p; k++) {
                        a[r][k] -= f * a[col][k];
                    }
                }
            }
        }
        // parameters = (X^T X)^-1 X^T y, with b holding X^T y.
        parameters = new double[p];
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                parameters[i] += a[i][p + j] * b[j];
            }
        }
        double rss = 0;
        for (int r = 0; r < n; r++) {
            double e = y[r];
            for (int i = 0; i < p; i++) {
                e -= x[r][i] * parameters[i];
            }
            rss += e * e;
        }
        // With no degrees of freedom left (n <= p) the residual variance is taken as 0, so every
        // covariance is 0.
        double s2 = n > p ? rss / (n - p) : 0;
        covariance = new double[p][p];
        for (int i = 0; i < p; i++) {
            for (int j = 0; j < p; j++) {
                covariance[i][j] = s2 * a[i][p + j];
            }
        }
    }

    /**
     * Returns the fitted parameters.
     */
    public double[] getFittedParameters() {
        return parameters;
    }

    /**
     * Returns an element of the covariance matrix of the fitted parameters.
     */
    public double getCovij(int i, int j) {
        return covariance[i][j];
    }
}
