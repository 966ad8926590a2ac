package beldetia.marvin.io.formats.name.nameexport;

import java.util.concurrent.TimeoutException;

/**
 * A task run within a time limit, on a thread of its own.
 */
public class TimeLimitedTask {

    private TimeLimitedTask() {
    }

    /**
     * The work of a task.
     */
    public interface Function {
        /** @return the result of the work */
        Object run();
    }

    /**
     * Runs a task and waits for its result at most the given time; a task that takes longer is
     * interrupted and left to end on its own.
     * @param f the task
     * @param millis the time limit in milliseconds
     * @return the result of the task
     * @throws TimeoutException if the task did not end in time
     */
    public static Object run(final Function f, long millis) throws TimeoutException {
        // One-element arrays carry the result and the throwable out of the anonymous class.
        final Object[] result = new Object[1];
        final Throwable[] thrown = new Throwable[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    result[0] = f.run();
                } catch (Throwable e) {
                    thrown[0] = e;
                }
            }
        }, "time limited task");
        // A daemon thread, so a task left running after the timeout does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        try {
            t.join(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the isAlive check below then reports a timeout
            // if the task is still running.
            Thread.currentThread().interrupt();
        }
        if (t.isAlive()) {
            t.interrupt();
            throw new TimeoutException("no result in " + millis + " ms");
        }
        // Unchecked throwables from the task are rethrown on the caller's thread.
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        }
        if (thrown[0] instanceof java.lang.Error) {
            throw (java.lang.Error) thrown[0];
        }
        return result[0];
    }
}
