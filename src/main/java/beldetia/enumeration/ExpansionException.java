package beldetia.enumeration;

/**
 * Thrown when a Markush structure cannot be expanded: an R-group is missing or inconsistent,
 * or its references go round in a circle.
 */
public class ExpansionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the structure
     */
    public ExpansionException(String message) {
        // Only the message is kept; no cause is chained.
        super(message);
    }
}
