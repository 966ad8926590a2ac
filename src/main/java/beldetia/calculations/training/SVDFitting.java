package beldetia.calculations.training;

/**
 * Least squares fitting of linear coefficients (no intercept) through the singular value
 * decomposition of the descriptor matrix: the singular vectors come from the Jacobi
 * diagonalization of X^T X, and singular values below a relative limit are left out, so
 * descriptors that never occur or depend on others get the minimum norm solution.
 */
public class SVDFitting implements FittingAlgorithm<double[]> {

	/** Singular values below this fraction of the largest are treated as zero. */
	private static final double LIMIT = 1e-10;

	private DescriptorMatrix matrix;
	private double[] values;
	private float progress = 0;

	@Override
	public void setDescriptorMatrix(DescriptorMatrix matrix) {
		this.matrix = matrix;
	}

	@Override
	public void setExperimentalValues(double[] values) {
		this.values = values.clone();
	}

	@Override
	public float getProgress() {
		return progress;
	}

	/**
	 * Returns the coefficients that minimize the sum of squared errors.
	 * @throws IllegalStateException if the matrix and the values don't match
	 */
	@Override
	public double[] getResult() {
		int rows = matrix.getRowCount();
		int cols = matrix.getColumnCount();
		if (values == null || values.length != rows) {
			throw new IllegalStateException("Experimental values don't match the descriptor rows.");
		}
		progress = 0;
		double[][] a = new double[cols][cols];
		double[] b = new double[cols];
		for (int r = 0; r < rows; r++) {
			double[] row = matrix.getRow(r);
			for (int i = 0; i < cols; i++) {
				if (row[i] == 0) {
					continue;
				}
				b[i] += row[i] * values[r];
				for (int j = 0; j < cols; j++) {
					a[i][j] += row[i] * row[j];
				}
			}
		}
		double[][] v = new double[cols][cols];
		for (int i = 0; i < cols; i++) {
			v[i][i] = 1;
		}
		jacobi(a, v);
		double max = 0;
		for (int i = 0; i < cols; i++) {
			max = Math.max(max, a[i][i]);
		}
		double[] result = new double[cols];
		for (int k = 0; k < cols; k++) {
			double lambda = a[k][k];
			if (lambda <= LIMIT * max || lambda <= 0) {
				continue;
			}
			double proj = 0;
			for (int i = 0; i < cols; i++) {
				proj += v[i][k] * b[i];
			}
			proj /= lambda;
			for (int i = 0; i < cols; i++) {
				result[i] += proj * v[i][k];
			}
		}
		progress = 1;
		return result;
	}

	/**
	 * Diagonalizes the symmetric matrix a in place by cyclic Jacobi rotations, collecting the
	 * eigenvectors in the columns of v.
	 */
	private void jacobi(double[][] a, double[][] v) {
		int n = a.length;
		for (int sweep = 0; sweep < 100; sweep++) {
			double off = 0;
			for (int p = 0; p < n; p++) {
				for (int q = p + 1; q < n; q++) {
					off += a[p][q] * a[p][q];
				}
			}
			if (off < 1e-24) {
				return;
			}
			for (int p = 0; p < n; p++) {
				for (int q = p + 1; q < n; q++) {
					if (Math.abs(a[p][q]) < 1e-300) {
						continue;
					}
					double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
					if (theta == 0) {
						t = 1;
					}
					double c = 1 / Math.sqrt(t * t + 1), s = t * c;
					for (int k = 0; k < n; k++) {
						double akp = a[k][p], akq = a[k][q];
						a[k][p] = c * akp - s * akq;
						a[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < n; k++) {
						double apk = a[p][k], aqk = a[q][k];
						a[p][k] = c * apk - s * aqk;
						a[q][k] = s * apk + c * aqk;
					}
					for (int k = 0; k < n; k++) {
						double vkp = v[k][p], vkq = v[k][q];
						v[k][p] = c * vkp - s * vkq;
						v[k][q] = s * vkp + c * vkq;
					}
				}
			}
		}
	}
}
