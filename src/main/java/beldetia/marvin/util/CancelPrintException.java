package beldetia.marvin.util;

/**
 * Thrown when the user or the system cancels a print job before it starts.
 */
public class CancelPrintException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message why printing is canceled
     */
    public CancelPrintException(String message) {
        super(message);
    }
}
