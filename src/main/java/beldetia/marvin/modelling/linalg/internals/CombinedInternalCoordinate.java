package beldetia.marvin.modelling.linalg.internals;

/**
 * An internal coordinate that is a weighted sum of other internal coordinates.
 */
public interface CombinedInternalCoordinate {

    /**
     * Paired by index with getComponentInternals: one coefficient for each component.
     */
    double[] getComponentCoefficients();

    InternalCoordinate[] getComponentInternals();

    void setComponentCoefficients(double[] coefficients);

    void setComponentInternals(InternalCoordinate[] internals);
}
