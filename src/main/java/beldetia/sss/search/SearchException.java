package beldetia.sss.search;

/**
 * Thrown when a search cannot be done: a query or target that can't be searched, or an error
 * while preparing them.
 */
public class SearchException extends Exception {

    /**
     * Serializable through Throwable; the fixed version number keeps serialized instances of this
     * class compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public SearchException(String message) {
        super(message);
    }

    /**
     * Creates the exception from its cause.
     * @param cause the cause
     */
    public SearchException(Throwable cause) {
        // The message is taken from the cause's toString, or is null when the cause is null.
        super(cause);
    }

    /**
     * Creates the exception with a message and its cause.
     * @param message the message
     * @param cause the cause
     */
    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
