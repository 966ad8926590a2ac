package beldetia.marvin.sketch.swing.checker;

/**
 * An object whose settings can be checked before they are applied.
 */
public interface ValidationSupport {
    /**
     * Tells whether the current settings are valid.
     * @return true if valid
     */
    boolean isValid();
}
