package beldetia.marvin.alignment;

/**
 * Thrown when molecules cannot be aligned, e.g. when an atom mapping is wrong or a needed
 * property is not given.
 */
public class AlignmentException extends Exception {
    /**
     * A fixed id, since exceptions are serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception without a message.
     */
    public AlignmentException() {
        super();
    }

    /**
     * Creates the exception.
     * @param message what went wrong
     */
    public AlignmentException(String message) {
        super(message);
    }

    /**
     * Creates the exception for an error that made the alignment fail.
     * @param cause the error
     */
    public AlignmentException(Throwable cause) {
        // Throwable takes the cause's toString as the message when it is given only a cause.
        super(cause);
    }
}
