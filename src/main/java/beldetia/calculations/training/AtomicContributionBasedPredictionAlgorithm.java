package beldetia.calculations.training;

/**
 *
 * A prediction algorithm for the atomic index based prediction.
 */
public class AtomicContributionBasedPredictionAlgorithm implements PredictionAlgorithm<double[]>{
	
	protected double[] coefficients = null;

	@Override
	public float getProgress() {
		// -1 means no progress is reported.
		return -1;
	}
	
	@Override
	public void setCoefficients(double[] coefficients) {
		this.coefficients = coefficients;
	}

	/**
	 * Calculates a prediction.
	 * @param descriptorValues atomic descriptor vector
	 */
	@Override
	public double predict(double[] descriptorValues) {
		// Dot product of the descriptors and the fitted coefficients; coefficients must be set
		// first.
		return Stat.multiply(descriptorValues, coefficients, true);	
	}

}//CLASS
