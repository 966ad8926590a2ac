/*
 * Linear potential -weight*x that lowers energy as the distance grows; tolerance and isOk are not
 * supported and throw.
 */
package beldetia.marvin.alignment;

class ExpandingPotential implements PotentialFunction {

    double weight;

    public ExpandingPotential(double weight) {
        this.weight = weight;
    }

    @Override
    public double functionValue(double x) {
        return -x*this.weight;
    }

    @Override
    public PotentialType getType() {
        return PotentialType.EXPANDING;
    }

    @Override
    public double getWeight() {
        return weight;
    }

    @Override
    public double getTolerance() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isOk(double x) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public double functionDerivateDividedByDist(double dist) {
        // The derivative is the constant -weight, and dividing it by dist would blow up near zero,
        // so distances below 1e-6 are rejected.
        if (dist < 1e-06) {
            throw new UnsupportedOperationException("distance too small");
        }
        return -1.0*weight/dist;
    }
}
