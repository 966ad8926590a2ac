package beldetia.marvin.modules;

/**
 * Thrown when the atoms of a reaction cannot be mapped.
 */
public class AutoMapperException extends Exception {

    /**
     * Fixed so that serialized instances stay compatible while the class keeps its fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message why the mapping failed
     */
    public AutoMapperException(String message) {
        super(message);
    }
}
