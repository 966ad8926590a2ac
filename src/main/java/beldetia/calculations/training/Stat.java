package beldetia.calculations.training;

/**
 * Statistical helpers of the training: means, variances, autoscaling, dot products and the
 * squared Pearson correlation.
 */
public class Stat {

	private Stat() {
	}

	/**
	 * Returns the mean of the values, NaN for none.
	 */
	public static double mean(double[] values) {
		double sum = 0;
		for (double v : values) {
			sum += v;
		}
		return values.length == 0 ? Double.NaN : sum / values.length;
	}

	/**
	 * Returns the sample variance of the values (divided by n - 1), 0 for fewer than two.
	 */
	public static double variance(double[] values) {
		if (values.length < 2) {
			return 0;
		}
		double m = mean(values);
		double sum = 0;
		for (double v : values) {
			sum += (v - m) * (v - m);
		}
		// For {1, 2, 3}: the mean is 2, the squares sum to 2, and 2 / (3 - 1) gives 1.
		return sum / (values.length - 1);
	}

	/**
	 * Centers and scales the values in place: each becomes (value - mean) / scale. A zero scale
	 * only centers them.
	 * @param values the values to scale
	 * @param mean the mean to subtract
	 * @param scale the divisor (the variance the fitting scales with)
	 */
	public static void autoScale(double[] values, double mean, double scale) {
		for (int i = 0; i < values.length; i++) {
			// Checking scale first keeps a zero scale from giving infinities or NaN.
			values[i] = scale == 0 ? values[i] - mean : (values[i] - mean) / scale;
		}
	}

	/**
	 * Returns the dot product of two vectors of the same length.
	 * @throws IllegalArgumentException if the lengths differ
	 */
	public static double multiply(double[] a, double[] b) {
		return multiply(a, b, false);
	}

	/**
	 * Returns the dot product of two vectors.
	 * @param a the first vector
	 * @param b the second vector
	 * @param skipNaN true to leave out the terms that are NaN (e.g. a coefficient that the
	 *        training could not fit) and to take the shorter length if the lengths differ;
	 *        false to let a NaN term make the result NaN and to refuse different lengths
	 */
	public static double multiply(double[] a, double[] b, boolean skipNaN) {
		if (!skipNaN && a.length != b.length) {
			throw new IllegalArgumentException("Vector lengths differ: " + a.length + " and " + b.length);
		}
		// With skipNaN the extra entries of the longer vector are ignored: {1, NaN, 2} times {3,
		// 4} gives 3.
		int n = Math.min(a.length, b.length);
		double sum = 0;
		for (int i = 0; i < n; i++) {
			double term = a[i] * b[i];
			// A NaN term also comes from 0 times infinity and is then skipped too.
			if (!(skipNaN && Double.isNaN(term))) {
				sum += term;
			}
		}
		return sum;
	}

	/**
	 * Returns the square of the Pearson correlation coefficient of two series, NaN if they
	 * differ in length, have fewer than two values or one of them is constant.
	 */
	public static double pearsonR2(double[] x, double[] y) {
		if (x == null || y == null || x.length != y.length || x.length < 2) {
			return Double.NaN;
		}
		double mx = mean(x), my = mean(y);
		double sxy = 0, sxx = 0, syy = 0;
		for (int i = 0; i < x.length; i++) {
			sxy += (x[i] - mx) * (y[i] - my);
			sxx += (x[i] - mx) * (x[i] - mx);
			syy += (y[i] - my) * (y[i] - my);
		}
		// A constant series gives a zero sum of squares, and the division below would fail.
		if (sxx == 0 || syy == 0) {
			return Double.NaN;
		}
		// For x = {1, 2, 3}, y = {1, 3, 2}: sxy = 1, sxx = 2, syy = 2, so 1 / 4 = 0.25.
		return sxy * sxy / (sxx * syy);
	}
}
