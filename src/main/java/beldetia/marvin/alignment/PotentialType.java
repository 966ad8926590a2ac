package beldetia.marvin.alignment;

/**
 * The kinds of distance potentials of an alignment.
 */
enum PotentialType {
    /**
     * QUADRATIC is the type QuadraticPotential reports.
     */
    GAUSSIAN, GAUSSIAN_DOUBLE, EXPANDING, BOWL, HALF_BOWL, PROX_COMPLEX, PROX_SIMPLE, QUADRATIC
}
