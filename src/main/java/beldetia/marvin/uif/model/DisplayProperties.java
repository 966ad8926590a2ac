package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.swing.Icon;

/**
 * The display settings of an {@link Item}: name, icon, description, help ID and
 * visibility. A {@code null} value means that the value of the action bound to
 * the item is used. Every change fires a property change event.
 */
public class DisplayProperties implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The name of the display name property. */
    public static final String PROPERTY_DISPLAY_NAME = "displayName";
    /** The name of the icon property. */
    public static final String PROPERTY_ICON = "icon";
    /** The name of the description property. */
    public static final String PROPERTY_DESCRIPTION = "description";
    /** The name of the help ID property. */
    public static final String PROPERTY_HELP_ID = "helpID";
    /** The name of the visibility property. */
    public static final String PROPERTY_VISIBLE = "visible";

    private String displayName;
    private Icon icon;
    private String description;
    private String helpID;
    /**
     * Visible by default. Unlike the other values, visibility has no null state, so it is never
     * taken from the action.
     */
    private boolean visible = true;
    /**
     * Not serialized and not shared by clones, so listeners must be added again to a copy or to
     * properties that were read back.
     */
    private transient PropertyChangeSupport support;

    /** Creates display properties with no values set. */
    public DisplayProperties() {
        this(null);
    }

    /**
     * Creates display properties with the given (encoded) display name.
     *
     * @param displayName the display name, may hold a mnemonic marked by '&amp;'
     */
    public DisplayProperties(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Also made by the setters, so every change goes through it even when no listener is added.
     */
    private PropertyChangeSupport getSupport() {
        if (support == null) {
            support = new PropertyChangeSupport(this);
        }
        return support;
    }

    /**
     * Returns the encoded display name.
     *
     * @return the display name or {@code null}
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Sets the encoded display name.
     *
     * @param displayName the new display name
     */
    public void setDisplayName(String displayName) {
        String old = this.displayName;
        this.displayName = displayName;
        // Nothing fires when old and new are equal and non-null; setting null over null still
        // fires.
        getSupport().firePropertyChange(PROPERTY_DISPLAY_NAME, old, displayName);
    }

    /**
     * Returns the icon.
     *
     * @return the icon or {@code null}
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the icon.
     *
     * @param icon the new icon
     */
    public void setIcon(Icon icon) {
        Icon old = this.icon;
        this.icon = icon;
        getSupport().firePropertyChange(PROPERTY_ICON, old, icon);
    }

    /**
     * Returns the description.
     *
     * @return the description or {@code null}
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description the new description
     */
    public void setDescription(String description) {
        String old = this.description;
        this.description = description;
        getSupport().firePropertyChange(PROPERTY_DESCRIPTION, old, description);
    }

    /**
     * Returns the help ID.
     *
     * @return the help ID or {@code null}
     */
    public String getHelpID() {
        return helpID;
    }

    /**
     * Sets the help ID.
     *
     * @param helpID the new help ID
     */
    public void setHelpID(String helpID) {
        String old = this.helpID;
        this.helpID = helpID;
        getSupport().firePropertyChange(PROPERTY_HELP_ID, old, helpID);
    }

    /**
     * Returns whether the item is shown.
     *
     * @return {@code true} if the item is shown
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets whether the item is shown.
     *
     * @param visible the new visibility
     */
    public void setVisible(boolean visible) {
        boolean old = this.visible;
        this.visible = visible;
        // With boolean values, an event fires only when the visibility really changes.
        getSupport().firePropertyChange(PROPERTY_VISIBLE, old, visible);
    }

    /**
     * Adds a listener notified of every property change.
     *
     * @param l the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        getSupport().addPropertyChangeListener(l);
    }

    /**
     * Removes a property change listener.
     *
     * @param l the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        getSupport().removePropertyChangeListener(l);
    }

    /**
     * Returns a copy of these properties without the listeners.
     *
     * @return the copy
     */
    @Override
    public DisplayProperties clone() {
        try {
            // A shallow copy: the icon object is shared by the copy and the original.
            DisplayProperties copy = (DisplayProperties) super.clone();
            // Without this the copy would share the original's listener list, and its changes
            // would reach the original's listeners with the original as source.
            copy.support = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
