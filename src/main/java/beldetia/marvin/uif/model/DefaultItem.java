package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * An item that stands for the action of the same ID.
 */
public class DefaultItem implements Item, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private DisplayProperties displayProperties;
    /**
     * Not serialized. A DefaultItemGroup sets the parent of its items again when it is read, and
     * listeners must be added again.
     */
    private transient ItemGroup parent;
    private transient PropertyChangeSupport support;

    /**
     * Creates an item with empty display properties.
     *
     * @param id the ID of the item and its action
     */
    public DefaultItem(String id) {
        this(id, new DisplayProperties());
    }

    /**
     * Creates an item.
     *
     * @param id the ID of the item and its action
     * @param displayProperties the display properties
     */
    public DefaultItem(String id, DisplayProperties displayProperties) {
        this.id = id;
        this.displayProperties = displayProperties;
    }

    /**
     * Fires a property change to the listeners of this item.
     *
     * @param name the property name
     * @param oldValue the old value
     * @param newValue the new value
     */
    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        // The support only exists once a listener has been added; before that nothing is fired.
        if (support != null) {
            support.firePropertyChange(name, oldValue, newValue);
        }
    }

    /** {@inheritDoc} */
    public String getID() {
        return id;
    }

    /** {@inheritDoc} */
    public DisplayProperties getDisplayProperties() {
        return displayProperties;
    }

    /** {@inheritDoc} */
    public ItemGroup getParent() {
        return parent;
    }

    /** {@inheritDoc} */
    public void setParent(ItemGroup parent) {
        this.parent = parent;
    }

    /** {@inheritDoc} */
    public boolean isSeparator() {
        return false;
    }

    /** {@inheritDoc} */
    public boolean isVisible() {
        // Without display properties an item counts as visible.
        return displayProperties == null || displayProperties.isVisible();
    }

    /** {@inheritDoc} */
    public void setVisible(boolean visible) {
        // Read before the properties may be made, so an item that had none reports true as the old
        // value.
        boolean old = isVisible();
        if (displayProperties == null) {
            displayProperties = new DisplayProperties();
        }
        displayProperties.setVisible(visible);
        // Fired on the item's own listeners as well; those of the display properties are notified
        // by the line above.
        firePropertyChange(DisplayProperties.PROPERTY_VISIBLE, old, visible);
    }

    /** {@inheritDoc} */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        if (support == null) {
            support = new PropertyChangeSupport(this);
        }
        support.addPropertyChangeListener(l);
    }

    /** {@inheritDoc} */
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        if (support != null) {
            support.removePropertyChangeListener(l);
        }
    }

    /** {@inheritDoc} */
    @Override
    public DefaultItem clone() {
        try {
            DefaultItem copy = (DefaultItem) super.clone();
            // The copy belongs to no group and has no listeners. DefaultItemGroup.clone sets the
            // parent of the copies it makes.
            copy.parent = null;
            copy.support = null;
            if (displayProperties != null) {
                // Copied so that edits to the copy's name, icon or visibility leave the original
                // unchanged.
                copy.displayProperties = displayProperties.clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
