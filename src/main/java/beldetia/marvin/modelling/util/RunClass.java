package beldetia.marvin.modelling.util;

import java.util.concurrent.Callable;

/**
 * Runs a calculation on a thread of its own: {@code new Thread(new RunClass(task)).start()}.
 * An error of the calculation is printed, as nobody waits for the thread's result.
 */
public class RunClass implements Runnable {
    private final Callable task;

    /**
     * @param task the calculation
     */
    public RunClass(Callable task) {
        this.task = task;
    }

    public void run() {
        try {
            // The result of the calculation is dropped.
            task.call();
        } catch (Exception e) {
            // Only exceptions are caught; an Error goes on to the thread's uncaught exception
            // handler.
            e.printStackTrace();
        }
    }
}
