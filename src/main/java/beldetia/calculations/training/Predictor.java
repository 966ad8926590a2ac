package beldetia.calculations.training;

/**
 * Predicts a value of an object with the results of a training.
 * @param <TT> the type of the objects
 * @param <CT> the type of the training results
 */
public interface Predictor<TT, CT> {

	/**
	 * Sets the training results the predictions use.
	 */
	void setTrainingResults(CT trainingResults);

	/**
	 * Predicts the value of an object.
	 */
	double predict(TT item);

	/**
	 * Sets whether only objects that the training covers are predicted (others give NaN).
	 */
	void setPredictOnlyTrainables(boolean predictOnlyTrainables);

	/**
	 * Tells whether only objects that the training covers are predicted.
	 */
	boolean isPredictOnlyTrainables();
}
