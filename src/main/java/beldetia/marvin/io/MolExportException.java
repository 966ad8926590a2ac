package beldetia.marvin.io;

import java.io.IOException;

/**
 * Thrown when a molecule cannot be written in the requested format.
 */
public class MolExportException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 until setMolIndex is called; set numbers count from 1.
     */
    private int molIndex = -1;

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
        // A null cause gives a null message; the cause is still kept as the cause of this
        // exception.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * Sets the number of the molecule that could not be written.
     * @param index the molecule number, counted from 1 in the order of writing
     */
    public void setMolIndex(int index) {
        this.molIndex = index;
    }
}
