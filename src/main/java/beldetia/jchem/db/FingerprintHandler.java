package beldetia.jchem.db;

/**
 * Screening with fingerprints.
 */
public class FingerprintHandler {

    /**
     * Tells whether a target may contain a query: every bit of the query fingerprint is set in
     * the target fingerprint.
     * @param query the query fingerprint
     * @param target the target fingerprint
     * @return true if no query bit is missing from the target
     */
    public static boolean targetContainsQuery(int[] query, int[] target) {
        for (int i = 0; i < query.length; i++) {
            // A shorter target counts as zero bits, so any set query bit beyond it fails. An empty
            // query always passes.
            int t = i < target.length ? target[i] : 0;
            if ((query[i] & t) != query[i]) {
                return false;
            }
        }
        return true;
    }
}
