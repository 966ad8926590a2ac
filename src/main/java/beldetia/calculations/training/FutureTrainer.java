package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing an object that can handle training of new samples added from time to time.
 * The training is executed in background.
 */

public class FutureTrainer<TT, CT> extends FutureCalculation<CT> implements Trainer<TT, CT> {

	/**
	 * This field holds a reference to a training model.
	 * It is responsible to process the input data into samples for training the machine learning method.
	 */
	protected final TrainingModel<TT> model;

	/**
	 * This field represents the actual descriptor matrix that is passed into the fitting algorithm.
	 */
	protected final DescriptorMatrix descriptorMatrix;

	/**
	 * This field represents the pre-processor.
	 */
	protected Preprocessor<TT> preprocessor;

	/**
	 * The class constructor.
	 */
	public FutureTrainer(final FittingAlgorithm<CT> algorithm,
						 final TrainingModel<TT> model,
						 DescriptorMatrix descriptorMatrix) {
		// The superclass constructor has already run, so longRunningTask is set here before any
		// start call can use it.
		this.model = model;
		this.descriptorMatrix = descriptorMatrix;
		this.preprocessor = null;
		this.longRunningTask = new FittingCalculation<CT> (algorithm, descriptorMatrix);
	}

	/**
	 * This method collects descriptors from the input object.
	 */
	public void add(TT input, double value) {
		TT newInput;
		if (preprocessor != null) {
			newInput = preprocessor.preprocess(input);
		} else {
			newInput = input;
		}

		// The row is always appended at the end, so descriptor rows and experimental values stay
		// in the same order.
		if (descriptorMatrix.insertRow (descriptorMatrix.getRowCount(),
										model.getDescriptors (newInput, false))) {
			// Discarding the future forces the next getResults to retrain with the new sample.
			result= null;
			((FittingCalculation<CT>) longRunningTask).experimentalValues.add (value);
		}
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
	 * This method returns a future object that waits until the trainer produce the calculation results.
	 */
	public CT getResults() {
		return getAndWait ();
	}

	/**
	 * This method handles param descriptors and collects them be be used during the calculation.
	 */
	public boolean add(double[] descriptors, double value) {
		// Rows of the wrong length are rejected and their values are not recorded, keeping the
		// matrix and value list the same length.
		if (descriptorMatrix.insertRow (descriptorMatrix.getRowCount(), descriptors)) {
			result= null;
			((FittingCalculation<CT>) longRunningTask).experimentalValues.add (value);
			return true;
	 	} else {
			 return false;
		 }
	 }

	/**
	 * The inner class for represent the training task.
	 */
	static protected class FittingCalculation<CT> implements LongRunningTask<CT> {

		/**
		 * The fitting algorithm to be used.
		 */
		protected final FittingAlgorithm<CT> algorithm;

		/**
		 * The descriptor matrix to be used.
		 */
		protected final DescriptorMatrix matrix;

		/**
		 * The experimental values.
		 */
		protected final List<Double> experimentalValues;

		/**
		 * The constructor to be used.
		 */
		public FittingCalculation (FittingAlgorithm<CT> algorithm, DescriptorMatrix matrix) {
			this.algorithm = algorithm;
			this.matrix = matrix;
			this.experimentalValues = new ArrayList<Double>();
		}

		/**
		 * This method calculates the training set.
	 	 * In the implementation, the experimental values are sent to the algorithm and the results are retrieved from the algorithm.
		 */
		public CT call() throws Exception {
			// Copies the values when the run starts, so samples added afterwards belong to the
			// next run.
			double[] expValues = new double [experimentalValues.size()];
			for (int index = 0; index < expValues.length; ++index) {
				expValues [index] = experimentalValues.get (index);
			}
			algorithm.setExperimentalValues (expValues);
			algorithm.setDescriptorMatrix (matrix);
			// The live matrix is passed in, not a snapshot.
			return algorithm.getResult ();
		}

		/**
		 * This method queries the actual progress of the training task from the algorithm.
		 */
		public float getProgress() {
			return algorithm.getProgress();
		}
	}
}
