package beldetia.core.calculations;

/**
 * Depth first search ring classifier of atoms and bonds ({@link beldetia.util.BondClassifier})
 * as a {@link RingClassifier} of this package.
 */
public class BondClassifier extends beldetia.util.BondClassifier implements RingClassifier {

    /**
     * Creates a classifier; call {@code classify} before the queries.
     */
    public BondClassifier() {
        // No state is added; all classification comes from the superclass.
        super();
    }
}
