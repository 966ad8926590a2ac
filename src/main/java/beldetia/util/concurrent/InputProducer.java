package beldetia.util.concurrent;

import java.util.concurrent.ExecutionException;

/**
 * The items to process, one after the other; may block until the next is there.
 */
public interface InputProducer {

    /**
     * @return false when there are no more items
     */
    boolean hasNext() throws InterruptedException, ExecutionException;

    /**
     * @return the next item
     */
    Object getNext() throws InterruptedException, ExecutionException;
}
