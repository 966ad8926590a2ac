package beldetia.descriptors;

/**
 * Thrown when a molecular descriptor can't be generated.
 */
public class MDGeneratorException extends Exception {

    /**
     * Fixed, so serialized instances keep matching while the fields stay as they are.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public MDGeneratorException(String message) {
        super(message);
    }
}
