package beldetia.marvin.uif.model;

import java.beans.PropertyChangeListener;

/**
 * An element of a menu, pop-up or tool bar model. The ID names the action the
 * item stands for; groups and separators are items too.
 */
public interface Item {

    /**
     * Returns the ID of this item, which is also the ID of its action.
     *
     * @return the ID
     */
    String getID();

    /**
     * Returns the display properties of this item.
     *
     * @return the display properties, may be {@code null}
     */
    DisplayProperties getDisplayProperties();

    /**
     * Returns the group holding this item.
     *
     * @return the parent group or {@code null}
     */
    ItemGroup getParent();

    /**
     * Sets the group holding this item; called by the group itself.
     *
     * @param parent the parent group
     */
    void setParent(ItemGroup parent);

    /**
     * Returns whether this item is a separator.
     *
     * @return {@code true} for separators
     */
    boolean isSeparator();

    /**
     * Returns whether this item is shown.
     *
     * @return {@code true} if shown
     */
    boolean isVisible();

    /**
     * Sets whether this item is shown; fires a "visible" property change.
     *
     * @param visible the new visibility
     */
    void setVisible(boolean visible);

    /**
     * Adds a property change listener.
     *
     * @param l the listener
     */
    void addPropertyChangeListener(PropertyChangeListener l);

    /**
     * Removes a property change listener.
     *
     * @param l the listener
     */
    void removePropertyChangeListener(PropertyChangeListener l);

    /**
     * Returns a deep copy of this item, without parent and listeners.
     *
     * @return the copy
     */
    Item clone();
}
