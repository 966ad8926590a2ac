package beldetia.enumeration;

/**
 * The enumerator factory of the Markush features that search expands (see
 * {@link EnumeratorFactory} for the feature bits).
 */
public class MarkushEnumeratorFactory extends EnumeratorFactory {

    /**
     * @param features the Markush features to expand
     */
    public MarkushEnumeratorFactory(int features) {
        // The feature bits pass on unchanged; nothing is added to the parent factory.
        super(features);
    }
}
