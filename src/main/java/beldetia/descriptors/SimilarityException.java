package beldetia.descriptors;

/**
 * Thrown when a similarity can't be computed, e.g. from fingerprints of different lengths.
 */
public class SimilarityException extends Exception {

    /**
     * Fixed, so serialized instances keep matching while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public SimilarityException(String message) {
        super(message);
    }
}
