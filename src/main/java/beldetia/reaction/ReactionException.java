package beldetia.reaction;

/**
 * Thrown when a reaction can't be read or applied.
 */
public class ReactionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public ReactionException(String message) {
        // Only a message is kept, with no cause.
        super(message);
    }
}
