package beldetia.calculations.training;

/**
 * Corrects a raw prediction.
 * @param <TT> the type of the predicted objects
 */
public interface Postprocessor<TT> {

	/**
	 * Returns the corrected prediction of an object.
	 * @param item the (preprocessed) object
	 * @param rawPrediction the prediction of the algorithm
	 */
	double postprocess(TT item, double rawPrediction);
}
