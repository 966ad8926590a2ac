package beldetia.calculations.training;

/**
 * Predicts a value from a descriptor vector with fitted coefficients.
 * @param <CT> the type of the fitted coefficients
 */
public interface PredictionAlgorithm<CT> {

	/**
	 * Sets the fitted coefficients.
	 */
	void setCoefficients(CT coefficients);

	/**
	 * Predicts the value of a descriptor vector.
	 */
	double predict(double[] descriptors);

	/**
	 * Returns the progress between 0 and 1, or -1 if it reports none.
	 */
	float getProgress();
}
