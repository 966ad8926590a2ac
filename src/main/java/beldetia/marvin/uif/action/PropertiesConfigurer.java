package beldetia.marvin.uif.action;

/**
 * Fills the properties (face) of an action for a context, e.g. from a
 * resource bundle.
 */
public interface PropertiesConfigurer {

    /**
     * Configures a face.
     *
     * @param id the action ID
     * @param context the context, {@code null} for the default face
     * @param face the face to fill
     */
    void configure(String id, String context, ActionProperties face);
}
