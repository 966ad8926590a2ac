package beldetia.marvin.modelling.interfacing;

/**
 * Thrown when a modelling calculation fails.
 */
public class CalculationFailedException extends Exception {

    /**
     * Unlike a cancel, this marks a calculation that ran but gave no usable result.
     */
    public CalculationFailedException(String message) {
        super(message);
    }
}
