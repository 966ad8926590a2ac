package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule source cannot be read because its text is not
 * in the expected (or any recognized) molecule file format.
 */
public class MolFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception without a message.
     */
    public MolFormatException() {
        super();
    }

    /**
     * Creates an exception with a message.
     * @param message the error message
     */
    public MolFormatException(String message) {
        super(message);
    }

    /**
     * Creates an exception that wraps its cause; the message is the cause's message.
     * @param cause the cause
     */
    public MolFormatException(Throwable cause) {
        // A null cause is allowed and gives a null message. Otherwise the message is taken from
        // the cause, so it is null when the cause has none.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Creates an exception with a message and a cause.
     * @param message the error message
     * @param cause the cause
     */
    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
