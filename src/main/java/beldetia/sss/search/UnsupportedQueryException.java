package beldetia.sss.search;

/**
 * Thrown when a search can't handle a query (a feature of it that the search type does not
 * support, or a query string that is not a structure). It is unchecked: the searches pass it
 * on beside their checked {@link SearchException}.
 */
public class UnsupportedQueryException extends RuntimeException {

    /**
     * Kept fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public UnsupportedQueryException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and its cause.
     * @param message the message
     * @param cause the cause
     */
    public UnsupportedQueryException(String message, Throwable cause) {
        // The cause keeps the underlying failure, for example why a query string could not be read
        // as a structure.
        super(message, cause);
    }
}
