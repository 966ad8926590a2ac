package beldetia.marvin.sketch.swing.templates;

/**
 * The template sets of the sketcher. So far it holds only the key of the
 * user's own template set, which the settings name.
 */
public class TemplateHandler {
    /** Key (and settings file name) of the user's editable template set. */
    public static final String MYTEMPLATES_KEY = "marvin.mytemplates";
}
