package beldetia.marvin.uif.model;

/**
 * The default tool bar model. Its buttons show icons only until the style is
 * changed.
 */
public class DefaultToolbarGroup extends DefaultItemGroup implements ToolBarGroup {

    private static final long serialVersionUID = 1L;

    /** The name of the button style property. */
    public static final String PROPERTY_STYLE = "style";

    /**
     * New tool bars show icons only.
     */
    private int buttonStyle = ICON_ONLY;

    /**
     * Creates an empty tool bar.
     *
     * @param id the ID of the tool bar
     * @param name the (encoded) display name of the tool bar
     */
    public DefaultToolbarGroup(String id, String name) {
        super(id, new DisplayProperties(name));
    }

    /** {@inheritDoc} */
    public int getButtonStyle() {
        return buttonStyle;
    }

    /** {@inheritDoc} */
    public void setButtonStyle(int style) {
        int old = buttonStyle;
        buttonStyle = style;
        // Fires only once a listener exists, and not when the style stays the same.
        firePropertyChange(PROPERTY_STYLE, old, style);
    }

    /** {@inheritDoc} */
    @Override
    public DefaultToolbarGroup clone() {
        // The cast holds because Object.clone keeps the runtime class. The button style is copied
        // with the fields, and the items are deep-copied by the group.
        return (DefaultToolbarGroup) super.clone();
    }
}
