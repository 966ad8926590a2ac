package beldetia.descriptors;

/**
 * Compares fingerprints with a query fingerprint.
 * @param <T> the fingerprint type
 */
public interface SimilarityCalculator<T> {

    /**
     * Sets the fingerprint the others are compared with.
     * @param query the query fingerprint
     */
    void setQueryFingerprint(T query);

    /**
     * Gets the dissimilarity of a fingerprint from the query: 0 for equal, 1 for nothing in
     * common.
     * @param target the fingerprint
     * @return the dissimilarity
     * @throws SimilarityException if the fingerprints can't be compared
     */
    float getDissimilarity(T target) throws SimilarityException;
}
