package beldetia.util;

/**
 * Decides what happens when processing one item of a batch fails.
 */
public interface ErrorProcessor {

    /**
     * @param ex the error
     * @return true to go on with the next items, false to stop
     */
    boolean processError(Throwable ex);
}
