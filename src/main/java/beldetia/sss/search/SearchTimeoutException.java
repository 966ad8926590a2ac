package beldetia.sss.search;

/**
 * Thrown when a search runs longer than its time limit.
 */
public class SearchTimeoutException extends SearchException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public SearchTimeoutException(String message) {
        // A subclass of SearchException, so its handlers also catch timeouts.
        super(message);
    }
}
