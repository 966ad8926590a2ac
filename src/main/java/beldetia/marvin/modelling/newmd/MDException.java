package beldetia.marvin.modelling.newmd;

/**
 * Thrown when a molecular dynamics run can't be set up or continued.
 */
public class MDException extends Exception {

    /**
     * This is a checked exception, so callers of setup and stepping must catch or declare it.
     */
    public MDException(String message) {
        super(message);
    }
}
