/*
 * Adds two GaussianPotential terms: one built from the given arguments and one with both arguments
 * scaled by magic. Value and derivative are the plain sums of the two terms. Weight and tolerance
 * come from the first term, while isOk defers to the second.
 */
package beldetia.marvin.alignment;

/**
 * Overlapping potential functions: a big one and a small one
 */
class GaussianPotentialDouble implements PotentialFunction {

    GaussianPotential g1;
    GaussianPotential g2;
    /**
     * With magic 0.2, arguments 10 and 2 give a second term built from 2 and 0.4.
     */
    double magic = 0.2;

    public GaussianPotentialDouble(double fatm, double sigma_atm) {
        g1 = new GaussianPotential(fatm, sigma_atm);
        g2 = new GaussianPotential(fatm * magic, sigma_atm * magic);
    }

    public double functionValue(double dist) {
        return g1.functionValue(dist) + g2.functionValue(dist);
    }

    public double functionDerivateDividedByDist(double dist) {
        return g1.functionDerivateDividedByDist(dist) + g2.functionDerivateDividedByDist(dist);
    }

    public PotentialType getType() {
        return PotentialType.GAUSSIAN_DOUBLE;
    }

    public double getWeight() {
        return g1.getWeight();
    }

    public double getTolerance() {
        return g1.getTolerance();
    }


    public boolean isOk(double dist) {
        return g2.isOk(dist);
    }
}
