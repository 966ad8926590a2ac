package beldetia.calculations.training;

import java.util.concurrent.Callable;

/**
 * A task run in a future calculation that reports its progress.
 * @param <CT> the type of the result
 */
public interface LongRunningTask<CT> extends Callable<CT> {

	/**
	 * Returns the progress between 0 and 1, or -1 if the task reports none.
	 */
	float getProgress();
}
