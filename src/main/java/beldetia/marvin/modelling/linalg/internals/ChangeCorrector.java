package beldetia.marvin.modelling.linalg.internals;

/**
 * Corrects a change of the variables before the optimizer uses it, for example by wrapping
 * angle differences into the range minus pi to pi.
 */
public interface ChangeCorrector {

    /**
     * Corrects the given change vector.
     * @param change the change of the variables; it may be changed in place
     * @return the corrected change
     */
    double[] correct(double[] change);
}
