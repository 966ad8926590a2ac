package beldetia.marvin.alignment;

/**
 * A potential of the distance of two points in an alignment.
 */
interface PotentialFunction {

    /** @return the potential at the distance */
    double functionValue(double x);

    /** @return the derivative of the potential by the distance, divided by the distance */
    double functionDerivateDividedByDist(double x);

    PotentialType getType();

    /**
     * The strength of the potential; QuadraticPotential multiplies its whole value by it.
     */
    double getWeight();

    /** @return the distance range in which the two points count as matched */
    double getTolerance();

    /** @return whether the two points count as matched at the distance */
    boolean isOk(double x);
}
