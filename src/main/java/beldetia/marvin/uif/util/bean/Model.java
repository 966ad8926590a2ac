package beldetia.marvin.uif.util.bean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Base class of beans that report their property changes.
 */
public abstract class Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private transient PropertyChangeSupport support;

    private synchronized PropertyChangeSupport getSupport() {
        if (support == null) {
            support = new PropertyChangeSupport(this);
        }
        return support;
    }

    /**
     * Adds a listener of all properties.
     *
     * @param l the listener
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        getSupport().addPropertyChangeListener(l);
    }

    /**
     * Removes a listener of all properties.
     *
     * @param l the listener
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        getSupport().removePropertyChangeListener(l);
    }

    /**
     * Adds a listener of one property.
     *
     * @param name the property name
     * @param l the listener
     */
    public void addPropertyChangeListener(String name, PropertyChangeListener l) {
        getSupport().addPropertyChangeListener(name, l);
    }

    /**
     * Removes a listener of one property.
     *
     * @param name the property name
     * @param l the listener
     */
    public void removePropertyChangeListener(String name, PropertyChangeListener l) {
        getSupport().removePropertyChangeListener(name, l);
    }

    /**
     * Notifies the listeners of a changed property; equal values fire nothing.
     *
     * @param name the property name
     * @param oldValue the old value
     * @param newValue the new value
     */
    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        getSupport().firePropertyChange(name, oldValue, newValue);
    }

    /**
     * Notifies the listeners of a changed boolean property.
     *
     * @param name the property name
     * @param oldValue the old value
     * @param newValue the new value
     */
    protected void firePropertyChange(String name, boolean oldValue, boolean newValue) {
        getSupport().firePropertyChange(name, oldValue, newValue);
    }
}
