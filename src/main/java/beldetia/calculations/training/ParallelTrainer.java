package beldetia.calculations.training;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A class representing a simple Trainer which is allowed to execute descriptor calculations in parallel,
 * with at most one running thread per training model.
 */

public class ParallelTrainer<TT, CT> extends FutureTrainer<TT, CT> {

	/*This field handles the threads*/
	protected transient BlockingQueue<Thread> threadQueue;
	/*This field handles the model*/
	protected transient BlockingQueue<TrainingModel<TT>> modelQueue;

	/**
	 * The class constructor.
	 */
	public ParallelTrainer(final FittingAlgorithm<CT> algorithm,
						 final DescriptorMatrix descriptorMatrix,
						 final TrainingModel<TT> ... models) {
		// With exactly one model the plain sequential path is used; otherwise the base model is
		// null and only the queued models are used.
		super(algorithm, models.length == 1 ? models[0] : null, descriptorMatrix);

		if (models.length != 1) {
			// Bounded by the model count, so put blocks once that many adds are still running.
			threadQueue = new ArrayBlockingQueue<Thread>(models.length);

			modelQueue = new ArrayBlockingQueue<TrainingModel<TT>>(models.length);
			for (int i = 0; i < models.length; ++i) {
				try {
					modelQueue.put(models[i]);
				} catch (InterruptedException ex) {}
			}
		} else {
			threadQueue = null;
			modelQueue = null;
		}
	}

	/**
	 * The class constructor.
	 * This constructor is used internally.
	 */
	protected ParallelTrainer(final FittingAlgorithm<CT> algorithm,
						 final DescriptorMatrix descriptorMatrix,
						 final TrainingModel<TT> model) {
		super(algorithm, model, descriptorMatrix);
		this.threadQueue = null;
		this.modelQueue = null;
	}

	/**
	 * This method returns a future object that waits until the trainer produce the calculation results.
	 */
	public CT getResults() {
		if (threadQueue != null) {
			// Waits on the head thread repeatedly until every worker has removed itself from the
			// queue.
			while (! threadQueue.isEmpty()) {
				try {
					Thread thread = threadQueue.peek();
					if (thread != null) {
						thread.join();
					}
				} catch (InterruptedException ex) {
				}
			}
		}
		return super.getResults();
	}

	/**
	 * This method collects descriptors from the input object.
	 */
	public void add(final TT input, final double value) {
		if (threadQueue == null) {
			super.add(input, value);
		} else {
			result = null;

			try {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						TrainingModel<TT> model = null;
						double[] descriptors = null;
						try {
							// Blocks until a model is free, so each model runs at most one
							// descriptor calculation at a time.
							model = modelQueue.take();

							synchronized (model) {
								TT newInput;
								if (preprocessor != null) {
									newInput = preprocessor.preprocess(input);
								} else {
									newInput = input;
								}
								descriptors = model.getDescriptors(newInput, false);
							}

							// The insert and the value append share one lock, so rows and values
							// stay paired, though their order may differ from the call order.
							synchronized (descriptorMatrix) {
								if (descriptorMatrix.insertRow (descriptorMatrix.getRowCount(), descriptors)) {
									((FittingCalculation<CT>) longRunningTask).experimentalValues.add(value);
								}
							}
						} catch (InterruptedException ex) {

						} finally {
							// The model is always returned to the pool, even after an interrupt,
							// so later workers can take it.
							if (model != null) {
								try {
									modelQueue.put(model);
								} catch (InterruptedException ex) {
								}
							}
							threadQueue.remove(Thread.currentThread());
						}
					}
				});
				threadQueue.put(thread);
				thread.start();
			} catch (InterruptedException ex) {
			}
		}
	}

	
	/**
	 * Descriptor rows skip the thread pool and are inserted at once on the calling thread.
	 */
	public boolean add(double[] descriptors, double value) {
		return super.add(descriptors, value);
	}
}
