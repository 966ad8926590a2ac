package beldetia.util;

/**
 * Thrown when a command line argument is missing, unknown or cannot be parsed.
 */
public class ArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message what is wrong with the arguments
     */
    public ArgumentException(String message) {
        // CmdLine builds the message with the offending option or value.
        super(message);
    }
}
