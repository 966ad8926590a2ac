package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be written in the requested format.
 */
public class MolExportException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception without a message.
     */
    public MolExportException() {
        super();
    }

    /**
     * Creates an exception with a message.
     * @param message the error message
     */
    public MolExportException(String message) {
        super(message);
    }

    /**
     * Creates an exception that wraps its cause; the message is the cause's message.
     * @param cause the cause
     */
    public MolExportException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Creates an exception with a message and a cause.
     * @param message the error message
     * @param cause the cause
     */
    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
