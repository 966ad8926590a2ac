package beldetia.calculations.training;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A class for handling long runnning, cancelable tasks.
 */
public abstract class FutureCalculation<CT> {

	/**
	 * A bound property representing the proportion of completion of a long running task as a float between 0 and 1.
	 */
	public static final String PROGRESS = "Progress";

	/**
	 * A boilerplate class for implementing axbound properties.
	 */
	protected final PropertyChangeSupport propertyChangeSupport;

	/**
	 * Represents the actual long running task.
	 */
	protected FutureTask<CT> result;

	/**
	 * An object that executed in the future task.
	 * The call method must report it's progress.
	 */
	protected LongRunningTask<CT> longRunningTask;

	/*
	 * Constructor for initializing field variables.
	 */
	public FutureCalculation() {
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		result = null;
		longRunningTask = null;
	}

	/**
	 * This method initializes and starts a long running task.
	 * A previously started task that is not finished yet is cancelled.
	 */
	protected void start() {
		// Any unfinished earlier task is cancelled and replaced before the new one starts.
		initializeFuture();
		new Thread(result).start();

		// The monitor thread is started only if listeners exist when start runs; a listener added
		// later gets no progress events for this run.
		if (propertyChangeSupport.getPropertyChangeListeners().length > 0) {
			new Thread(new ProgressMonitor(propertyChangeSupport, longRunningTask, result)).start();
		}
	}

	/**
	 * This method returns the result of the previous task.
	 * If system is idle the behavior is as same as one calls {@link FutureCalculation#start()} and the retrieve the result immediately.
	 *
	 * @return the result of the future calculation, or null if the calculation failed.
	 */
	protected CT getAndWait() {
		// A failed, cancelled or interrupted task yields null, because every exception from get is
		// swallowed.
		CT result = null;
		// A null future means the input changed or nothing has run yet, so the task is started and
		// waited on here.
		if (this.result == null)  start();
		try {
			result = this.result.get();
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * This method initializes the calculation. If a previous calculation is still running it will be cancelled.
	 */
	protected void initializeFuture() {
		if (result != null) {
			cancel();
			result = null;
		}
		result = new FutureTask<CT>(longRunningTask);
	}

	/**
	 * This method indicates if the calculation is outstanding or not.
	 *
	 * @return true if the long running calculation already finished.
	 */
	public boolean isDone() {
		if (result != null) {
			return result.isDone();
		}
		return false;
	}

	/**
	 * This method indicates if the calculation cancelled from outside.
	 *
	 * @return true if the calculation was cancelled.
	 */
	public boolean isCancelled() {
		if (result != null) {
			return result.isCancelled();
		}
		return false;
	}

	/**
	 * Returns the progress of the calculation.
	 *
	 * @return the current progress between 0 and 1, or -1 if the calculation has finished or he calculation has not been started yet.
	 */
	public float getProgress() {
		// The task's own progress is read only while the future is unfinished; before a start or
		// after completion the result is -1.
		if (result != null && ! result.isDone()) {
			return longRunningTask.getProgress();
		} else {
			return -1;
		}
	}

	/**
	 * This method is responsible to cancel the task immediately.
	 */
	public void cancel() {
		if (result != null) {
			result.cancel(true);
		}
	}

	/**
	 * Methods for the implementation of propertyChange events.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    this.propertyChangeSupport.addPropertyChangeListener(listener);
	}
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}
	public PropertyChangeListener[] getPropertyChangeListeners() {
	    return this.propertyChangeSupport.getPropertyChangeListeners();
	}
	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
	    return this.propertyChangeSupport.getPropertyChangeListeners(propertyName);
	}
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    this.propertyChangeSupport.removePropertyChangeListener(listener);
	}
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * This class is responsible to report the progress of the long running task to the interested observers which
	 * registered for the calculation.
	 *
	 * @see java.beans.PropertyChangeListener
	 */
	protected class ProgressMonitor implements Runnable {

		/**
		 * This field is in a boilerplate class for implementing axbound properties.
		 */
		private final PropertyChangeSupport propertyChangeSupport;

		/**
		 * This field represents the actual long running task.
		 */
		private final LongRunningTask<CT> task;

		/**
		 * This field represents an object that executed in the future task.
		 * The call method must report it's progress.
		 */
		private final Future<CT> future;

		/**
		 * This field holds the last progress information.
		 */
		private float lastProgress;

		/**
		 * The class constructor.
		 */
		public ProgressMonitor(PropertyChangeSupport propertyChangeSupport,
							   LongRunningTask<CT> task,
							   Future<CT> future) {
			this.propertyChangeSupport = propertyChangeSupport;
			this.task = task;
			this.future = future;
			lastProgress = -1;
		}

		/**
		 * This method monitors the progress of the future task.
		 */
		public void run() {
			try {
				// Only listeners registered for PROGRESS, or for all properties, make the monitor
				// poll.
				if (propertyChangeSupport != null && propertyChangeSupport.hasListeners(PROGRESS)) {
					Float oldProgress = lastProgress;
					Float newProgress;

					// Polls every half second; a change shorter than that interval may never be
					// reported.
					while (! future.isDone()) {
						newProgress = task.getProgress();
						if (newProgress != lastProgress) {
							propertyChangeSupport.firePropertyChange(PROGRESS, oldProgress, newProgress);
							lastProgress = newProgress;
							oldProgress = lastProgress;
						}
						Thread.sleep(500L);
					}
					// Refers to the enclosing calculation's current future, which may already be a
					// newer one than the future watched here.
					if (! isCancelled()) {
						// The final 1 is sent only when the run was not cancelled, so completion
						// is always reported as full.
						propertyChangeSupport.firePropertyChange(PROGRESS, lastProgress, 1F);
					}
				};
			} catch (InterruptedException ex) {
			}
		}
	}
}
