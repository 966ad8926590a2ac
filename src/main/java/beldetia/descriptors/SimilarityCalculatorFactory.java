package beldetia.descriptors;

import beldetia.sss.screen.Similarity;
import java.text.ParseException;

/**
 * Makes the similarity calculators of binary fingerprints by metric name.
 */
public class SimilarityCalculatorFactory {

    /**
     * Makes a calculator.
     * @param metric the metric; "Tanimoto" (1 - common bits / bits of either)
     * @return the calculator
     * @throws ParseException if the metric is unknown
     */
    public static SimilarityCalculator<int[]> create(String metric) throws ParseException {
        // Trimmed and matched ignoring case, so " tanimoto " is accepted.
        if (!"Tanimoto".equalsIgnoreCase(metric.trim())) {
            throw new ParseException("Unknown similarity metric: " + metric, 0);
        }
        return new SimilarityCalculator<int[]>() {
            private int[] query;

            public void setQueryFingerprint(int[] q) {
                // The array is kept, not copied: changing it later changes the query.
                query = q;
            }

            public float getDissimilarity(int[] target) throws SimilarityException {
                if (query == null || target.length != query.length) {
                    throw new SimilarityException("Fingerprints of different lengths");
                }
                // E.g. 2 common bits out of 4 set in either give 0.5 similarity and so 0.5
                // dissimilarity.
                return (float) (1 - Similarity.getTanimoto(query, target, query.length));
            }
        };
    }
}
