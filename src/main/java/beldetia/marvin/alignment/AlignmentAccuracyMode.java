package beldetia.marvin.alignment;

/**
 * How thoroughly an alignment searches: the number of starting orientations and the
 * convergence limit of each optimization.
 */
public enum AlignmentAccuracyMode {
    /** One start per principal axis arrangement, loose convergence. */
    FAST(4, 1.0),
    /** Principal axis starts and random turns, normal convergence. */
    NORMAL(8, 0.3),
    /** Many starts, strict convergence. */
    ACCURATE(20, 0.05);

    /**
     * FAST's 4 are exactly the four axis-sign starts. Starts beyond the fourth use random turns,
     * and for flexible molecules random conformations.
     */
    private final int orientations;
    private final double convergenceLimit;

    AlignmentAccuracyMode(int orientations, double convergenceLimit) {
        // NORMAL tries the four axis starts plus four random turns.
        this.orientations = orientations;
        this.convergenceLimit = convergenceLimit;
    }

    /** @return the number of starting orientations tried */
    int getOrientationCount() {
        return orientations;
    }

    /** @return the gradient root mean square limit of each optimization */
    double getConvergenceLimit() {
        return convergenceLimit;
    }
}
