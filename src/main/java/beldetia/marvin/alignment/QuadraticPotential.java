/*
 * Gives a quadratic pull of a distance toward r0, its derivative over the distance for gradient
 * sums, and a strict match test within the cut.
 */
package beldetia.marvin.alignment;

/**
 * weight (x - r0)^2: pulls a distance to r0; the points count as matched within the cut.
 */
class QuadraticPotential implements PotentialFunction {

    private final double weight;
    private final double r0;
    private final double cut;

    QuadraticPotential(double weight, double r0, double cut) {
        this.weight = weight;
        this.r0 = r0;
        this.cut = cut;
    }

    public double getR0() {
        return r0;
    }

    public double functionValue(double x) {
        return weight * (x - r0) * (x - r0);
    }

    /**
     * With weight 2, r0 1.5 and x 2 this is 2 * 2 * 0.5 / 2 = 1.
     */
    public double functionDerivateDividedByDist(double x) {
        return 2 * weight * (x - r0) / x;
    }

    public PotentialType getType() {
        return PotentialType.QUADRATIC;
    }

    public double getWeight() {
        return weight;
    }

    public double getTolerance() {
        return cut;
    }

    /**
     * The test is strict, so a distance exactly cut away from r0 does not match.
     */
    public boolean isOk(double x) {
        return Math.abs(x - r0) < cut;
    }
}
