package beldetia.reaction;

/**
 * Thrown when a standardizer configuration can't be read or a task can't be done.
 */
public class StandardizerException extends RuntimeException {

    /**
     * The exception is unchecked, so Standardizer can throw it without a throws clause.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public StandardizerException(String message) {
        super(message);
    }
}
