package beldetia.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The work done on one input item by a worker thread: {@link #setInput}, then {@link #call}.
 * A worker keeps its work unit, so a unit handles one item at a time.
 */
public interface WorkUnit extends Callable<Object> {

    /**
     * @param input the next item
     */
    void setInput(Object input) throws ExecutionException;
}
