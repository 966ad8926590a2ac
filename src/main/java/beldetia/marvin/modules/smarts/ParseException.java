package beldetia.marvin.modules.smarts;

/**
 * Thrown when a SMARTS atom or bond expression is not valid.
 */
public class ParseException extends Exception {

    /**
     * This fixes the serialized form's identifier independently of the class's shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public ParseException(String message) {
        super(message);
    }
}
