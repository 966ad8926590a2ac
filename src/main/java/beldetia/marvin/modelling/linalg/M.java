package beldetia.marvin.modelling.linalg;

/**
 * Scalar helpers.
 */
public class M {

    /**
     * @param x a number
     * @return its square
     */
    public static double sqr(double x) {
        // For doubles this gives Infinity once |x| exceeds about 1.3e154.
        return x * x;
    }
}
