package beldetia.calculations.training;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The cross validator calculates the q2 parameter from the given values and training layers.
 */
public class CrossValidator<TT, CT> implements Validator<TT> {

	protected CrossValidationCalculation<TT, CT> crossValidation;
	
	protected CrossValidator(
			List<FittingAlgorithm<CT>> fittingAlgorithms,
			List<TrainingModel<TT>> trainingModels,
			DescriptorMatrix descriptorMatrix,
			List<PredictionAlgorithm<CT>> predictionAlgorithms) {
		this(new CrossValidationTask<TT, CT>(fittingAlgorithms, trainingModels, descriptorMatrix, predictionAlgorithms));
	}

	protected CrossValidator(CrossValidationTask<TT, CT> task) {
		crossValidation = new CrossValidationCalculation<TT, CT>(task);
	}
	
	/**
	 * Adds a training example for the Validator.
	 * @param model a TT type object for the descriptor calculation
	 * @param value experimental value
	 * @return true if the Validator is added the object for the different calculations, false if descriptor calculation was impossible for any reason.
	 */
	@Override
	public boolean add(TT model, double value) {
		// Only the first training model computes descriptors; a molecule yielding none is skipped
		// and its value is not stored.
		double [] descriptors = crossValidation.getModel().getDescriptors(model, false);
		if (descriptors.length > 0) {
			// Matrix rows and experimental values are appended together and must stay
			// index-aligned.
			crossValidation.getMatrix().insertRow(crossValidation.getMatrix().getRowCount(), descriptors);
			crossValidation.getList().add(value);
			return true;
		}
		return false;
	}
	
	/**
	 * Implemented task for cross validation 
	 * @return double array with the predicted values
	 */
	public double[] getPrediction() {
		return crossValidation.getAndWait();
	}

	/**
	 * Implemented task for cross validation 
	 * @return q2 value
	 */
	@Override
	public double validate() {
		double[] prediction = getPrediction();
		// q2 here is Pearson R squared of experimental against leave-one-out predicted values.
		return (prediction == null)? Double.NaN : Stat.pearsonR2(crossValidation.getExperimentalValues(), prediction);
	}
	
	/**
	 * Realizes Cross Validation a training set on Leave-One-Out Cross Validation (LOO-CV) method. Creates a training model for validation.
	 * @return statistical coefficient of determination.
	 */
	public double getQ2() {
		return validate();
	}
	
	/**
	 * @return The value of the progress status
	 */
	public float getProgress() {
		return crossValidation.getProgress();
	}
	
	/**
	 * Returns true if the calculation was cancelled, or false if not
	 */
	public boolean isCancelled() {
		return crossValidation.isCancelled();
	}
	
	/**
	 * Cancels the actual computation, the result will be NaN
	 */
	public void cancel(){
		crossValidation.cancel();
	}

	/**
	 * Returns true if normal termination of the action, carried by this PropertyChangeSupportObject object
	 */
	public boolean isDone() {
		return crossValidation.isDone();
	}

	/*
	 * Property change listener getters and setters
	 */

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		crossValidation.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String ID, PropertyChangeListener listener) {
		crossValidation.addPropertyChangeListener(ID, listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return crossValidation.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String ID) {
		return crossValidation.getPropertyChangeListeners(ID);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		crossValidation.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String ID, PropertyChangeListener listener) {
		crossValidation.removePropertyChangeListener(ID, listener);
	}

	/*
	 * Implementation classes
	 */
	
	/**
	 * Implementation version for the cross validation 
	 *
	 * @param <TT> the TT generic type for structural datas 
	 * @param <CT> the CT generic type for computational datas
	 */
    public static class CrossValidationCalculation<TT, CT> extends FutureCalculation<double[]>{
		
		protected CrossValidationCalculation(CrossValidationTask<TT, CT> longRunningTask) {
			this.longRunningTask = longRunningTask;
		}
		
		public CrossValidationTask<TT, CT> getTask(){
			return (CrossValidationTask<TT, CT>)longRunningTask;
		}
		
		protected TrainingModel<TT> getModel(){
			return getTask().trainingModels.get(0);
		}
		
		protected DescriptorMatrix getMatrix(){
			return getTask().descriptorMatrix;
		}
		
		protected List<Double> getList(){
			return getTask().experimentalValues;
		}
		
		protected double[] getExperimentalValues() {
			List<Double> list = getList();
			double[] result = new double[list.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = list.get(i);
			}
			return result;
		}
	}

    /**
     * Contains the main calculation of the leave-one-out cross validation
     * @param <TT> generic type for structural datas
     * @param <CT> generic type for computational datas
     */
	public static class CrossValidationTask<TT, CT> implements LongRunningTask<double[]> {

		protected final List<FittingAlgorithm<CT>> fittingAlgorithms;
		protected final List<TrainingModel<TT>> trainingModels;
		protected final DescriptorMatrix descriptorMatrix;
		protected final List<PredictionAlgorithm<CT>> predictionAlgorithms;
		
		protected final List<Double> experimentalValues = new ArrayList<Double>();
		
		protected int iteration = 0;
		protected int counter = -1;
		protected int threadCount = 1;
		protected volatile Exception failure = null;
		
		public CrossValidationTask(List<FittingAlgorithm<CT>> fittingAlgorithms,
				List<TrainingModel<TT>> trainingModels,
				DescriptorMatrix descriptorMatrix,
				List<PredictionAlgorithm<CT>> predictionAlgorithms) {
			this.fittingAlgorithms = fittingAlgorithms;
			this.trainingModels = trainingModels;
			this.descriptorMatrix = descriptorMatrix;
			this.predictionAlgorithms = predictionAlgorithms;
			// One worker thread per fitting algorithm; each thread uses the algorithm, model and
			// predictor at its own index, so the three lists must be the same length.
			this.threadCount = (fittingAlgorithms == null)? 1 : fittingAlgorithms.size();
		}

		@Override
		public double[] call() throws Exception {
			final double[] predictedValues = new double[descriptorMatrix.getRowCount()];
			iteration = predictedValues.length;
			// Rows are processed in batches of threadCount; each batch is joined before the next
			// starts.
			for (counter = 0; counter < descriptorMatrix.getRowCount();) {
				// The last batch shrinks to the rows left, e.g. 10 rows and 4 threads give 4, 4,
				// 2.
				Thread[] threads = new Thread[Math.min(threadCount, predictedValues.length - counter)];
				
				for (int thread = 0; thread < threads.length && counter < descriptorMatrix.getRowCount(); thread++) {
					final int threadIndex = thread;
					final int rowIndex = counter;
					threads[thread] = new Thread(new Runnable() {
						@Override
						public void run() {
							predictedValues[rowIndex]=getPredictedValue(rowIndex, threadIndex);
						}
					});
					threads[thread].start();
					counter++;
				}
				for (int i = 0; i < threads.length; i++) {
					try {
						threads[i].join();
					} catch (InterruptedException e) {
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
			return predictedValues;
		}

		protected double getPredictedValue(int rowIndex, int threadIndex) {
			FullMatrix matrix = new FullMatrix(descriptorMatrix.getColumnCount());
			FutureTrainer trainer = new FutureTrainer<>(fittingAlgorithms.get(threadIndex), trainingModels.get(threadIndex), matrix);
			PredictionAlgorithm algorithm = predictionAlgorithms.get(threadIndex);
			// -1 is returned when fitting or prediction throws.
			double result = -1;
			
			// leave the row out of the training set
			MatrixWrapper wrapper = new MatrixWrapper(descriptorMatrix);
			List<Double> list = new ArrayList<Double>();
			list.addAll(experimentalValues);
			double[] descriptors = wrapper.getRow(rowIndex);
			// The hidden row drops out of the wrapper's indexing; removing the same index from the
			// value copy keeps both aligned.
			wrapper.setState(rowIndex, false);
			list.remove(rowIndex);
			
			try {
				for (int i = 0; i < wrapper.getRowCount(); i++) {
					trainer.add(wrapper.getRow(i), list.get(i).doubleValue());
				}
				algorithm.setCoefficients(trainer.getResults());
				result = algorithm.predict(descriptors);
			} catch (Exception e) {
				failure = e;
			}
			
			return result;
		}
		
		@Override
		public float getProgress() {
			// Counts rows dispatched, not finished, so it can reach 1 before the last batch ends;
			// before call() it divides by zero.
			return (float)counter/(float)iteration;
		}

	}

}//CLASS
