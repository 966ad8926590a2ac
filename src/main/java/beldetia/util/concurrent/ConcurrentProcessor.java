package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * Processes the items of an {@link InputProducer} on worker threads, each with
 * its own {@link WorkUnit}, and hands the results back in the order of the items.
 */
public interface ConcurrentProcessor {

    /**
     * Sets the number of worker threads; call before {@link #start}.
     * @param n the number of threads (at least 1)
     */
    void setWorkerThreadCount(int n);

    /**
     * Starts the workers.
     */
    void start() throws ExecutionException;

    /**
     * @return false when every result was taken
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * @return the result of the next item
     * @throws ExecutionException if the work unit threw
     */
    Object getNext() throws InterruptedException, ExecutionException;

    /**
     * Stops the threads.
     */
    void cleanup() throws InterruptedException;
}
