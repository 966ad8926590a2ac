package beldetia.marvin.modelling.interfacing;

/**
 * Thrown when a modelling calculation is cancelled before it ends.
 */
public class CalculationAbortedException extends Exception {

    /**
     * Checked, so callers must handle a cancel apart from a failure.
     */
    public CalculationAbortedException(String message) {
        super(message);
    }
}
