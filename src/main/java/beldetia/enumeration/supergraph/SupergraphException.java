package beldetia.enumeration.supergraph;

/**
 * Thrown when the supergraph of a Markush structure cannot be made, saved or loaded.
 */
public class SupergraphException extends Exception {

    /**
     * Exceptions are serializable, so a fixed serial version is declared.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message what went wrong
     */
    public SupergraphException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause the error behind it
     */
    public SupergraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
