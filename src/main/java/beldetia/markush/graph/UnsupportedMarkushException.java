package beldetia.markush.graph;

/**
 * Thrown when a Markush structure is not supported.
 *
 */
public class UnsupportedMarkushException extends Exception {

    /**
     * This is a checked exception, so callers must catch or declare it.
     */
    public UnsupportedMarkushException(String msg) {
        super(msg);
    }
    
}
