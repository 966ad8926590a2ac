package beldetia.calculations.training;

/**
 * Fits the coefficients of a model to the experimental values of descriptor rows.
 * @param <CT> the type of the fitted result
 */
public interface FittingAlgorithm<CT> {

	/**
	 * Sets the descriptors, one row for each experimental value.
	 */
	void setDescriptorMatrix(DescriptorMatrix matrix);

	/**
	 * Sets the experimental values.
	 */
	void setExperimentalValues(double[] values);

	/**
	 * Fits the model and returns the result.
	 */
	CT getResult();

	/**
	 * Returns the progress of the fitting between 0 and 1, or -1 if it reports none.
	 */
	float getProgress();
}
