package beldetia.marvin.alignment;

/**
 * A potential that keeps two points at least the sum of their van der Waals radii apart.
 */
interface ProximityPotential extends PotentialFunction {

    double getVanDerWaalsRadius();

    /**
     * Takes the sum of the two radii, not one radius.
     */
    void setVanDerWaalsRadius(double radiusSum);
}
