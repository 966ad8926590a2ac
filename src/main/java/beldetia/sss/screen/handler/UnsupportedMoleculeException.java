package beldetia.sss.screen.handler;

/**
 * Thrown when a screening method can't describe a molecule.
 */
public class UnsupportedMoleculeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     * @param message the message
     */
    public UnsupportedMoleculeException(String message) {
        // A checked exception, so callers must handle or declare a molecule that cannot be
        // described.
        super(message);
    }
}
