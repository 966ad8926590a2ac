package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;

/**
 * Action properties kept in a map of their own.
 */
public class DefaultActionProperties extends AbstractActionProperties {

    /** The keys copied from another face. */
    private static final String[] KEYS = {
        Action.NAME, Action.MNEMONIC_KEY, Action.DISPLAYED_MNEMONIC_INDEX_KEY,
        Action.SMALL_ICON, Action.LARGE_ICON_KEY, Action.SHORT_DESCRIPTION,
        Action.ACCELERATOR_KEY, HELP_ID_KEY, NAME_PATTERN_KEY
    };

    private final Map<String, Object> values = new HashMap<String, Object>();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    /** Creates empty properties. */
    public DefaultActionProperties() {
    }

    /**
     * Creates a copy of the current values of another face.
     *
     * @param source the face to copy
     */
    public DefaultActionProperties(ActionProperties source) {
        // Only the keys in KEYS are copied, and a null value leaves its key unset, so
        // hasLocalValue stays false for it. This is a snapshot: no listener is added to the
        // source, so its later changes are not followed.
        for (String key : KEYS) {
            Object value = source.getValue(key);
            if (value != null) {
                values.put(key, value);
            }
        }
    }

    /**
     * Tells whether a value is stored here under a key.
     *
     * @param key the key
     * @return {@code true} if the key has a value of its own
     */
    protected boolean hasLocalValue(String key) {
        return values.containsKey(key);
    }

    /** {@inheritDoc} */
    public Object getValue(String key) {
        return values.get(key);
    }

    @Override
    protected void putValue(String key, Object value) {
        // The old value is read through getValue, so in a subclass that reads through to other
        // values the event carries the value the face showed, not only the local one.
        Object old = getValue(key);
        // A null value removes the key instead of storing null, so hasLocalValue turns false again
        // and a subclass can read through once more.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        // The new value is read back the same way as the old one. PropertyChangeSupport fires
        // nothing when both are equal and non-null.
        firePropertyChange(key, old, getValue(key));
    }

    /**
     * Notifies the listeners.
     *
     * @param key the key
     * @param oldValue the old value
     * @param newValue the new value
     */
    protected void firePropertyChange(String key, Object oldValue, Object newValue) {
        support.firePropertyChange(key, oldValue, newValue);
    }

    /** {@inheritDoc} */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    /** {@inheritDoc} */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
