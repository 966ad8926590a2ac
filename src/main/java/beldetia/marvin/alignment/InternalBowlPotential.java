package beldetia.marvin.alignment;

/**
 * Bowl potential between two internal parts of the same (rigid?) moleclule.
 * Can be used to apply a force between endpoints of an internal distance
 * between the two flat sides in a rigid-ring molecules.
 * <br>
 * If the "target value" of the distance is smaller than the distane between
 * the atoms, the potential applocs an attractive force; if it is larger,
 * a repulsive force.
 */
class InternalBowlPotential extends BowlFunction implements PotentialFunction {

    /**
     * R0 is moved 0.7 times the tolerance away from dist0, on the side where dist lies.
     */
    public static final double INTERNAL_RADIUS_SCALE = 0.7;
    double dist0;
    double tolerance;

    public InternalBowlPotential(double intWeight, double tolerance,
                                 double dist0) {
        // The second bowl parameter is always half of the weight.
        super(intWeight, intWeight / 2.0);
        this.dist0 = dist0;
        this.tolerance = tolerance;
    }

    // value of the function at a given distance
    public double functionValue(double dist) {
        boolean realDirection;
        double R0;
        // When dist equals dist0 exactly, the inner branch is used.
        if ((dist > dist0)) {
            R0 = dist0 + INTERNAL_RADIUS_SCALE * tolerance;
            realDirection = true;
        } else {
            R0 = dist0 - INTERNAL_RADIUS_SCALE * tolerance;
            realDirection = false;
        }

        return function(dist, R0, realDirection);

    }

    // value of the derivate of the function at a given distance
    private double getFunctionDerivate(double dist) {
        boolean realDirection;
        double R0;
        if ((dist > dist0)) {
            R0 = dist0 + INTERNAL_RADIUS_SCALE * tolerance;
            realDirection = true;
        } else {
            R0 = dist0 - INTERNAL_RADIUS_SCALE * tolerance;
            realDirection = false;
        }

        return functionDeriv(dist, R0, realDirection);
    }

    public double getDist0() {
        return dist0;
    }

    public double getTolerance() {
        return tolerance;
    }

    /**
     * The range is open at both ends, so a distance exactly tolerance away from dist0 is not ok.
     */
    public boolean isOk(double dist) {
        return Math.abs(dist - dist0) < tolerance;
    }

    public PotentialType getType() {
        return PotentialType.BOWL;
    }

    public double functionDerivateDividedByDist(double dist) {

        // Distances below 1e-6 are rejected so the division below cannot blow up.
        if (dist < 1e-6) {
            throw new UnsupportedOperationException("distance too small");
        }

        double deriv = getFunctionDerivate(dist);

        return ((deriv) / (dist));
    }

}
