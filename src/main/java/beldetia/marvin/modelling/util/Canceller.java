package beldetia.marvin.modelling.util;

/**
 * A canceller that can be set (the calculation is cancelled from then on) and reset.
 */
public interface Canceller extends SimpleCanceller {

    /**
     * Cancels the calculation: later calls of isCancelled return true.
     */
    void set();

    /**
     * Prepares the canceller for a new calculation.
     */
    void reset();
}
