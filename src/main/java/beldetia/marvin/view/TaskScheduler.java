package beldetia.marvin.view;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs the tasks of a view (record reads, drawing, searches) one after the
 * other, lower priority numbers first.
 */
public interface TaskScheduler {
    /**
     * Queues a task.
     * @param r the task
     * @param priority its priority; lower runs sooner
     */
    void invokeLater(Runnable r, int priority);

    /**
     * Runs a task before the queued ones and waits until it ends.
     * @param r the task
     * @throws InterruptedException if the wait is interrupted
     * @throws InvocationTargetException if the task throws
     */
    void invokeAndWait(Runnable r) throws InterruptedException, InvocationTargetException;

    /**
     * Waits until every queued task has run.
     * @throws InterruptedException if the wait is interrupted
     */
    void waitForAll() throws InterruptedException;
}
