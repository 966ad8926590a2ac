package beldetia.calculations.training;

import java.beans.PropertyChangeSupport;

/**
 * A predictor which is able to execute calculations in background.
 */
public class FuturePredictor<TT, CT> extends FutureCalculation<Double> implements Predictor<TT, CT> {

	/**
	 * This field represents the pre-processor.
	 */
	protected Preprocessor<TT> preprocessor;

	/**
	 * This field represents the post-processor.
	 */
	protected Postprocessor<TT> postprocessor;

	/**
	 * The class constructor.
	 * @param algorithm a prediction algorithm
	 * @param model a training model
	 */
	public FuturePredictor(final PredictionAlgorithm<CT> algorithm,
						   final TrainingModel<TT> model) {
		this (new Prediction<TT, CT> (algorithm, model));
	}

	/**
	 * The inherited class constructor.
	 * @param longRunningTask a long time running task
	 */
	protected FuturePredictor(final Prediction<TT, CT> longRunningTask) {
		super ();
		this.preprocessor = null;
		this.postprocessor = null;
		this.longRunningTask = longRunningTask;
	}

	/**
	 * This method runs the prediction process.
	 */
	public double predict(TT item) {
		// Clearing the future makes getAndWait start a fresh run for this item instead of
		// returning the previous answer.
		result = null;

		TT newItem;
		if (preprocessor != null) {
			newItem = preprocessor.preprocess(item);
		} else {
			newItem = item;
		}

		((Prediction<TT, CT>) longRunningTask).item = newItem;
		// Unboxing here throws NullPointerException when getAndWait returns null after a failed
		// prediction.
		double result = getAndWait();

		// The postprocessor receives the preprocessed item, not the original one.
		if (postprocessor != null) {
			result = postprocessor.postprocess(newItem, result);
		}
		return result;
	}

	/**
	 * This method sets the training result object.
	 */
	public void setTrainingResults(CT trainingResults) {
		((Prediction<TT, CT>) longRunningTask).trainingResults = trainingResults;
	}

	/**
	 * This method sets the preprocessor.
	 */
	public void setPreprocessor(Preprocessor<TT> preprocessor) {
		this.preprocessor = preprocessor;
	}

	/**
	 * This method returns the assigned preprocessor.
	 */
	public Preprocessor<TT> getPreprocessor() {
		return preprocessor;
	}

	/**
	 * This method sets the postprocessor.
	 */
	public void setPosprocessor(Postprocessor<TT> postprocessor) {
		this.postprocessor = postprocessor;
	}

	/**
	 * This method return the assigned postprocessor.
	 */
	public Postprocessor<TT> getPostprocessor() {
		return postprocessor;
	}

	/**
	 * This method returns the predictionAlgorithm object.
	 * @return a predictionAlgorithm object
	 */
	public PredictionAlgorithm<CT> getPredictionAlgorithm() {
		// The cast holds because both constructors store a Prediction as the task.
		return ((Prediction<TT, CT>) longRunningTask).algorithm;
	}

	/**
	 * Sets whether the calculation has to be done if a model part's applicability domain decides the example is an outlier.
	 * By default false, so calculation is performed.
	 */
	public void setPredictOnlyTrainables(boolean predictOnlytrainables) {
		((Prediction<TT, CT>) longRunningTask).predictOnlytrainables = predictOnlytrainables;
	}

	/**
	 * This method returns true if the prediction performed only if all the parts of the model are applicable on the item to predict.
	 * @return true if the prediction performed only if all the parts of the model are applicable on the item to predict.
	 */
	public boolean isPredictOnlyTrainables() {
		return ((Prediction<TT, CT>) longRunningTask).predictOnlytrainables;
	}

	/**
	 * The inner class to handle the prediction requests.
	 */
	static protected class Prediction<TT, CT> implements LongRunningTask<Double> {

		/**
		 * Sets whether the calculation has to be done if a model part's applicability domain decides the example is an outlier.
		 * By default false, so calculation is performed.
		 */
		protected boolean predictOnlytrainables;

		/**
		 * A boilerplate class for implementing axbound properties.
		 */
		protected final PropertyChangeSupport propertyChangeSupport;

		/**
		 * An algorithm for predicting a single object.
		 */
		protected final PredictionAlgorithm<CT> algorithm;

		/**
		 * A model for understanding the report of a trained property.
		 */
		protected final TrainingModel<TT> model;

		/**
		 * A field for holding a reference to the item.
		 */
		protected TT item;

		/**
		 * A field for holding the training results.
		 */
		protected CT trainingResults;

		/**
		 * This method is responsible for handling the prediction request.
		 */
		public Double call() throws Exception {
			// Coefficients are pushed to the algorithm on every call, so training results set
			// after construction take effect on the next prediction.
			algorithm.setCoefficients(trainingResults);
			double[] descriptors = model.getDescriptors(item, ! predictOnlytrainables);
			// With predictOnlytrainables set, an empty descriptor array means the item is outside
			// the domain and NaN is returned instead of a prediction.
			if (predictOnlytrainables && descriptors.length == 0) {
				return Double.NaN;
			} else {
				return algorithm.predict(descriptors);
			}
		}

		/**
		 * This method returns the proportion of completion of the prediction task.
		 */
		public float getProgress() {
			return algorithm.getProgress();
		}

		/**
		 * The class constructor.
		 * @param algorithm a prediction algorithm
		 * @param model a training model for handling the raw data
		 */
		public Prediction(PredictionAlgorithm<CT> algorithm, TrainingModel<TT> model) {
			this.propertyChangeSupport = new PropertyChangeSupport(this);
			this.predictOnlytrainables = false;
			this.algorithm = algorithm;
			this.model = model;
			this.item = null;
			this.trainingResults = null;
		}
	}
}
