package beldetia.core.calculations;

/**
 * Tells which atoms and bonds of a molecular graph are in rings; the ring classifier type of
 * the search and Markush code, the same contract as {@link beldetia.util.RingClassifier}.
 */
public interface RingClassifier extends beldetia.util.RingClassifier {
}
