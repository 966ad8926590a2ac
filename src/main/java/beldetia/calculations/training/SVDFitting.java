package beldetia.calculations.training;

import beldetia.marvin.modelling.linalg.JLinAlg;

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
		// Copied, so later changes to the caller's array don't change the fit.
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
		// Builds X^T X in a and X^T y in b.
		double[][] a = new double[cols][cols];
		double[] b = new double[cols];
		for (int r = 0; r < rows; r++) {
			double[] row = matrix.getRow(r);
			for (int i = 0; i < cols; i++) {
				// Every term of row i and of b[i] has row[i] as a factor, so skipping zeros leaves
				// the sums unchanged.
				if (row[i] == 0) {
					continue;
				}
				b[i] += row[i] * values[r];
				for (int j = 0; j < cols; j++) {
					a[i][j] += row[i] * row[j];
				}
			}
		}
		JLinAlg.Matrix m = new JLinAlg.Matrix(a);
		JLinAlg.matrixJacobiDiagonalize(m);
		JLinAlg.Matrix d = m.aEVa, v = m.aLEV;
		double max = 0;
		for (int i = 0; i < cols; i++) {
			max = Math.max(max, d.getElement(i, i));
		}
		double[] result = new double[cols];
		for (int k = 0; k < cols; k++) {
			double lambda = d.getElement(k, k);
			// If max is 0, every lambda fails this test and all coefficients stay 0; lambda <= 0
			// also drops negative rounding noise.
			if (lambda <= LIMIT * max || lambda <= 0) {
				continue;
			}
			double proj = 0;
			for (int i = 0; i < cols; i++) {
				// Row k of v is used as the eigenvector of the k-th diagonal element of d.
				proj += v.getElement(k, i) * b[i];
			}
			// (v_k . b) / lambda_k is the weight of eigenvector k in the pseudo-inverse solution.
			proj /= lambda;
			for (int i = 0; i < cols; i++) {
				result[i] += proj * v.getElement(k, i);
			}
		}
		progress = 1;
		return result;
	}
}
