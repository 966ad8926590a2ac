package beldetia.marvin.alignment;

/**
 * A potential between two nodes of an alignment (a distance constraint, a volume overlap, ...).
 */
interface Interaction {

    Node getNode1();

    Node getNode2();

    /** @return the energy at the current distance */
    double getEnergy();

    /** @return the derivative of the energy by the distance, divided by the distance */
    double derivateDividedByDist();

    /**
     * The current distance of the two nodes; update() makes it computed afresh.
     */
    double getDist();

    double getDistSQ();

    /** Forgets the cached distance after the nodes moved. */
    void update();
}
