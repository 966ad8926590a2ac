package beldetia.marvin.modules.smarts;

/**
 * Thrown when a SMARTS atom expression holds a character that begins none of its tokens (a
 * lexical error, where {@link ParseException} is a wrong order of valid tokens).
 */
public class TokenMgrError extends Error {

    /**
     * As an Error, this passes through handlers that catch only ParseException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the error with a message.
     * @param message the message
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
