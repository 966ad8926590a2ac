/*
 * Provides a proximity potential built on a BowlFunction, whose reference distance r0 is the
 * radius sum passed to setVanDerWaalsRadius. The value and the derivative are both evaluated
 * against r0, and a distance is accepted only when it is greater than r0.
 */
package beldetia.marvin.alignment;

class ProximityPotentialComplex implements ProximityPotential {

    BowlFunction bowl;
    double r0;

    public ProximityPotentialComplex() {
        double hh = 1.0;
        // The bowl is created with parameters 1.0 and half of it.
        bowl = new BowlFunction(hh, 0.5 * hh);
    }

    public double functionValue(double distance) {
        return bowl.function(distance, this.r0, false);
    }

    public PotentialType getType() {
        return PotentialType.PROX_COMPLEX;
    }

    public double getWeight() {
        return 1.0;
    }

    public double getTolerance() {
        return r0;
    }

    /**
     * The comparison is strict; with r0 = 3.2, for example, a distance of 3.3 is accepted and
     * exactly 3.2 is not.
     */
    public boolean isOk(double distance) {
        return distance > r0;
    }

    public double functionDerivateDividedByDist(double distance) {
        // The derivative is divided by the distance itself.
        return bowl.functionDeriv(distance, this.r0, false) / distance;
    }

    public double getVanDerWaalsRadius() {
        return this.r0;
    }

    public void setVanDerWaalsRadius(double rsum) {
        this.r0 = rsum;
    }
}
