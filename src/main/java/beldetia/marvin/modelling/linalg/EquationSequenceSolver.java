package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.newmd.boundary.Monitor;
import beldetia.marvin.modelling.newmd.boundary.MonitorI;
import beldetia.marvin.modelling.util.U;

import java.util.BitSet;

/**
 *
 * Quazi-Newton method to solve a series of equations with singular coefficient matrix.
 *
 *
 */
public class EquationSequenceSolver {

	// Matrix and its inverse
	private JLinAlg.Matrix coeffMat = null;
	private JLinAlg.Matrix inverse = null;
	private boolean estimatedInitialInverse = false;

	private double convergenceLimit = 0.0;
	private double convergence = 1.0e-8;

	private int verboseLevel = 0;

	private int coeffRank = 0;

	private MonitorI numericMonitor = null;
	private Monitor analyticMonitor = null;

	/**
	 * Solves the equation for the given right-hand side.
	 * @param RHS of the equation.
	 * @return solution.
	 */
	public double[] solve(double[] RHS) {
		return solve(RHS, (double[])null);
	}

	/**
	 * Solves the equation for the given right-hand side.
	 * @param RHS of the equation.
	 * @param solution result vector place. Null creates new and returns it.
	 * @return solution, result.
	 */
	public double[] solve(double[] RHS, double[] solution) {
		if (!U.isDoubleOK(RHS)) {
			ErrPrint.errPrint("NaN got in solve: ", RHS);
		}

		int verbose = verboseLevel + 0;

		// Convergence is relative: the iteration stops once the residual length drops to 1e-6
		// times the length of the RHS. An all-zero RHS gives a limit of zero.
		this.convergenceLimit = JLinAlg.VLength(RHS) * 1.0e-6;

		if (coeffMat == null) {
			throw new UnsupportedOperationException("Coefficient matrix has not been set in EquationSequenceSolver.solve().");
		}

		// An inverse set earlier may not fit the current coefficient matrix.
		if ((inverse != null) && (inverse.nRows != coeffMat.nRows)) {

			// Invalidate unfit inverse
			inverse = null;
		}

		if (solution == null) {
			solution = new double[coeffMat.nCols];
		}

		// The iteration works in the row space. solY is the multiplier vector y with coeffMat *
		// coeffMat^t * y = RHS. The final solution is coeffMat^t * y.
		double[] solY =		new double[RHS.length];
		double[] comparY = 	new double[RHS.length];
		double[] diff =		new double[RHS.length];
		double[] comparDiff=new double[RHS.length];
		double[] dir = 		new double[RHS.length];
		double[] OCDir =	new double[RHS.length];
		double[] comparDir =new double[RHS.length];
		double[] comparDirOC=new double[RHS.length];

		/*
		 * The current inverse approximation is stored in the field "inverse".
		 * It can be set from outside. If it is null, a new one is created:
		 * either the inverse of coeffMat * coeffMat^t, or its inverted diagonal.
		 */

		if (inverse == null) {

			if (analyticMonitor != null) analyticMonitor.start();

			// Be careful: mMtMultiply and mtMMultiply are different things.

				System.err.println("Set up new inverse.");

			BitSet bs = new BitSet();
			bs.set(2);
			bs.set(1);
			inverse = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, bs);

			// Exact path: invert coeffMat*coeffMat^t once and return directly, with no iteration.
			if (!estimatedInitialInverse) {
				JLinAlg.Matrix coVariance = new JLinAlg.Matrix(coeffMat.nRows, coeffMat.nRows, bs);
				JLinAlg.mMtMultiply(coeffMat, coeffMat, coVariance);

				// Treat insignificant values as zero
				coVariance.zeroLimit = 0.2;
				// With zeroLimit 0.2, near-singular pivots are dropped. The resulting rank is
				// stored for getCoeffRank.
				JLinAlg.Matrix inverseVariance = coVariance.getInverse();

				// Care about the discarded values
				setCoeffRank(coVariance.nRank);

				// Expand it
				for (int i=0; i<inverse.nRows; i++) {
					// Only the lower triangle is copied, which relies on the inverse matrix being
					// stored as symmetric.
					for (int j=0; j<=i; j++) {
						inverse.setElement(i,j,inverseVariance.getElement(i,j));
					}
				}

				// Solve in estimated metric
				double[] interMedium = JLinAlg.mVMultiply(inverse,RHS, solY);
				// The zero threshold is lowered again so later SR1 updates and solves are not
				// truncated at 0.2.
				inverse.zeroLimit = 1.0e-20;
				if (analyticMonitor != null) analyticMonitor.stop();
				return JLinAlg.mtVMultiply(coeffMat, interMedium, solution);

			} else {
				// Set inverted diagonal
				for (int i=0; i<inverse.nRows; i++) {
					// The diagonal of coeffMat*coeffMat^t is the squared length of each row. Rows
					// shorter than the zero limit get 0 instead of a division by near-zero.
					double d = coeffMat.rowDot(i,i);
					inverse.setElement(i, i,
						(Math.abs(d) > inverse.zeroLimit?
							1.0 / d:
							0));
				}
			}
		}

		double[] remainder = JLinAlg.VectCopy(RHS, diff);
		if (JLinAlg.VLength(RHS) == 0.0) return JLinAlg.mtVMultiply(coeffMat, solY, solution);

		if (numericMonitor!=null) numericMonitor.start();

	    int ICycle = 0;
		do {
			ICycle++;

			// dir = M*F'(A)
			dir = JLinAlg.mVMultiply(inverse, remainder, dir);

    		// L_mat * dir
    		OCDir = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, dir), OCDir);

			// Exact line-search step along dir, minimising the residual in the normal-equation
			// metric.
			double alpha = JLinAlg.VDot(remainder, OCDir)/JLinAlg.VDot(OCDir, OCDir);
			double initialAlpha = alpha;

			// A tiny step means the preconditioned direction barely helps. The raw residual is
			// used as the search direction instead.
			if (Math.abs(alpha) < 1.0e-3) {
				verbose++;

				// Step is too small: search along the remainder instead
				JLinAlg.VectScaleAndAdd(solY, alpha, dir, comparY);
				comparDiff = JLinAlg.vectSubtract(RHS, JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, comparY), OCDir), comparDiff);

				JLinAlg.VectCopy(remainder, comparDir);
				comparDirOC = JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, comparDir), comparDirOC);
				alpha = JLinAlg.VDot(remainder, comparDirOC)/JLinAlg.VDot(comparDirOC, comparDirOC);

					JLinAlg.VectCopy(comparDir, dir);
					JLinAlg.VectCopy(comparDirOC, OCDir);
					JLinAlg.VectScaleAndAdd(solY, alpha, dir, solY);

			} else {

				// Step to the prescribed direction.
				JLinAlg.VectScaleAndAdd(solY, alpha, dir, solY);

			}

			// Update inverse
			inverse = updateSR1(OCDir, dir, inverse);
			// Update error
			remainder = JLinAlg.vectSubtract(RHS, JLinAlg.mVMultiply(coeffMat, JLinAlg.mtVMultiply(coeffMat, solY), OCDir), remainder);

			if (verboseLevel > 0) {
				System.err.println("Solver:\t"+ICycle+"\t"+JLinAlg.VLength(remainder)+"\t"+convergenceLimit+"\t"+initialAlpha+"\t"+alpha);
			}

			// After more than 10 * RHS.length cycles, the iterative approximation is abandoned.
			// Clearing the inverse makes the recursive call build a fresh one.
			if (ICycle > RHS.length*10) {
				System.err.println("Solver is about to give up. We use analytic inverse for now.");
				inverse = null;
				boolean estimate = estimatedInitialInverse;
				estimatedInitialInverse = false;
				double[] result = solve(RHS, solution);
				estimatedInitialInverse = estimate;
				return result;
			}

			if ((ICycle % 1000) == 0) {
				System.err.println("ICyle: "+ICycle);
			}

		} while (JLinAlg.VLength(remainder) > convergenceLimit);

		if (numericMonitor!=null) numericMonitor.stop(ICycle);

		if (ICycle > 100) {
			System.err.println();
			System.err.println("Solver:\t"+ICycle+"\t"+JLinAlg.VLength(remainder)+"\t"+convergenceLimit);
		}

		return JLinAlg.mtVMultiply(coeffMat, solY, solution);
	}

	/**
	 * Updates a matrix in a Symmetric Rank-1 way.
	 * We have something like B*s = y.
	 * We correct B by adding u*u' so that
	 * we'll have y = B'*s.

	 * B' = B + u*u'/(u'*s)
	 * u = y - B*s
	 *
	 * @param dir s
     * @param target y
     * @param B
	 * @return B + u*u'/(u'*s) where u = y - B*s
	 */
	public static JLinAlg.Matrix updateSR1(double[] dir, double[] target, JLinAlg.Matrix B) {
		double[] u = JLinAlg.vectSubtract(target, JLinAlg.mVMultiply(B, dir));
		// A vector longer than the matrix is only reported. Its extra entries are skipped in the
		// update loop below.
		if (u.length > B.nRows) {
			System.err.println("Size mismatch in SR1.");
		}
		double coeff = JLinAlg.VDot(u,dir);
		// A near-zero denominator would blow up the update, so B is returned unchanged.
		if (Math.abs(coeff) < B.zeroLimit) return B;
		for (int i=0; i<u.length; i++) {
			// Only the lower triangle is written, which assumes symmetric storage in B.
			for (int j=0; j<=i; j++) {
				if ((i < B.nRows) && (j<B.nCols)) B.setElement(i,j, B.getElement(i,j) + u[i]*u[j]/coeff);
			}
		}
		return B;
	}

	/**
	 * Solve equation coeffMat * u = RHS.
	 * @param coeffMat.
	 * @param RHS vector.
	 * @return u.
	 */
	public double[] solve(JLinAlg.Matrix coeffMat, double[] RHS) {
		setCoeffMat(coeffMat);
		return solve(RHS);
	}

	public double[] solve(JLinAlg.Matrix coeffMat, double[] result, double[] RHS) {
		setCoeffMat(coeffMat);
		return solve(RHS, result);
	}

	public JLinAlg.Matrix getCoeffMat() {
		return coeffMat;
	}

	public void setCoeffMat(JLinAlg.Matrix coeffMat) {
		this.coeffMat = coeffMat;
	}

	public JLinAlg.Matrix getInverse() {
		return inverse;
	}

	public void setInverse(JLinAlg.Matrix inverse) {
		this.inverse = inverse;
	}

	public boolean isEstimatedInitialInverse() {
		return estimatedInitialInverse;
	}

	/**
	 * Set the estimating method for the initial inverse.
	 * @param estimate True: start from the inverted diagonal of the coefficient matrix.
	 *                 False: compute the inverse of coeffMat * coeffMat^t.
	 *
	 */
	public void setEstimatedInitialInverse(boolean estimate) {
		this.estimatedInitialInverse = estimate;
	}

	public void setConvergence(double convergence) {
		this.convergence = convergence;
	}

	public double getConvergence() {
		return convergence;
	}

	public int getCoeffRank() {
		return coeffRank;
	}

	private void setCoeffRank(int coeffRank) {
	    this.coeffRank = coeffRank;
	}

	public MonitorI getNumericMonitor() {
    	return numericMonitor;
    }

    public void setNumericMonitor(MonitorI numericMonitor) {
    	this.numericMonitor = numericMonitor;
    }
	public Monitor getAnalyticMonitor() {
		return analyticMonitor;
	}
	public void setAnalyticMonitor(Monitor analyticMonitor) {
		this.analyticMonitor = analyticMonitor;
    }
}
