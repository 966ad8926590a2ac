package beldetia.marvin.modelling.linalg;

import java.util.Vector;

/**
 *
 * Represents a sparse row in some matrix.
 *
 */
public class SparseArray implements SparseMatrixRow {

	private int[] indeces = null;
	private double[] values = null;

	public void setIndeces(int[] indeces) {
		this.indeces = indeces;
	}

	public void setValues(double[] values) {
		this.values = values;
	}

	public int[] getIndeces() {
		return indeces;
	}

	public double[] getValues() {
		return values;
	}

	public SparseArray(int[] ind, double[] val) {
		indeces = ind;
		values = val;
	}

	/**
	 * Sum two rows.
	 * This function only adds elements where both arrays store non-zero values.
	 * It is to keep implementation simple, tho a little bit difficult
	 * to caluclate like mind distances with zero contribution of
	 * one atom and some value from another.
	 * @return New sparse row, with the same non-zero elements
	 * which both matrices have.
	 */
	public SparseMatrixRow add(SparseMatrixRow other) {
		SparseArray ret = null;

		int indAcc[][] = mergeIndeces(getIndeces(), other.getIndeces());

		if (indAcc == null) return null;

		// Collect indeces
		final int size = indAcc.length;
		int indA[] = new int[size];
		double valA[] = new double[size];

		if (ret == null) {
			ret = new SparseArray(indA, valA);
		}
		// Set value
		for (int i=0; i<indAcc.length; i++) {
			int indAi = indAcc[i][0];
			indA[i] = indeces[indAi];
			valA[i] = values[indAi] + other.getValues()[indAcc[i][1]];
		}

		return ret;
	}

	/**
	 * Both index arrays must be sorted ascending. The result pairs the positions of indices the
	 * two arrays share, for example [1,4,7] and [4,7,9] give {1,0},{2,1}.
	 */
	public static int[][] mergeIndeces(int[] ind1, int[] ind2) {
		int ia=0, ib=0;
		Vector dots = new Vector();

		while (ia < ind1.length && ib < ind2.length) {

			if (ind1[ia] == ind2[ib]) {
				dots.addElement(new int[] {ia,ib} );
				// Only ib advances on a match, so a repeated index in the second array pairs again
				// with the same ia.
				ib++;
				continue;
			}

			if (ind1[ia] < ind2[ib] && ia<ind1.length) {
				ia++;
				continue;
			}

			if (ind2[ib] < ind1[ia] && ib<ind2.length) {
				ib++;
				continue;
			}
		}

		int indAcc[][] = new int[dots.size()][];
		dots.toArray(indAcc);

		return indAcc;
	}

	/**
	 * Calculates sparse*sparse product.
	 * @param other
	 * @return calculated dot product.
	 */
	public double dot(SparseMatrixRow other) {

		int indAcc[][] = mergeIndeces(getIndeces(), other.getIndeces());

		if (indAcc == null) return 0;

		// Set value
		double dot = 0.0f;
		for (int i=0; i<indAcc.length; i++) {
			int indAi = indAcc[i][0];
			dot += values[indAi] * other.getValues()[indAcc[i][1]];
		}

		return dot;
	}

	/**
	 * The result is this + coeff*other, restricted to the indices the two rows share. Indices
	 * found in only one row are dropped.
	 */
	public SparseMatrixRow scaleAndAdd(double coeff, SparseMatrixRow other) {
		SparseArray ret = null;

		int indAcc[][] = mergeIndeces(getIndeces(), other.getIndeces());

		if (indAcc == null) return null;

		// Collect indeces
		final int size = indAcc.length;
		int indA[] = new int[size];
		double valA[] = new double[size];

		if (ret == null) {
			ret = new SparseArray(indA, valA);
		}
		// Set value
		for (int i=0; i<indAcc.length; i++) {
			int indAi = indAcc[i][0];
			indA[i] = indeces[indAi];
			valA[i] = values[indAi] + coeff * other.getValues()[indAcc[i][1]];
		}

		return ret;
	}

  public static double[] spMVMul(SparseMatrixRow[] A, double[] x, double[] y) {

      // The result accumulates with +=, so a y passed in must be zeroed by the caller. A null y
      // starts from zeros.
      if (y == null) y = new double[A.length];

          for (int iRow=0; iRow<A.length; iRow++) {

              SparseMatrixRow rowVec = A[iRow];
              int[] indeces = rowVec.getIndeces();
              double[] values = rowVec.getValues();

              // Accumulate the stored elements of the row times the vector
              for (int iEle=0; iEle<indeces.length; iEle++) {
                  int indIm = indeces[iEle];
                  y[iRow] += values[iEle] * x[indIm];
              }
          }
      return y;
  }
}
