package beldetia.marvin.uif.action.support;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.Action;

/**
 * Shows the values of an action as its default face: reads and writes go to
 * the action, and the action's property changes are passed on.
 */
public class ActionAdapter extends AbstractActionProperties {

    private Action action;
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private PropertyChangeListener handler;

    /**
     * Creates a face of an action.
     *
     * @param action the action
     */
    public ActionAdapter(Action action) {
        this.action = action;
    }

    /**
     * Gets the action whose face this is.
     *
     * @return the action, {@code null} once disposed
     */
    public Action getAction() {
        return action;
    }

    /** {@inheritDoc} */
    public Object getValue(String key) {
        // After dispose, reads return null and writes are dropped.
        return action != null ? action.getValue(key) : null;
    }

    @Override
    protected void putValue(String key, Object value) {
        if (action != null) {
            // the action fires the change, which the handler passes on
            action.putValue(key, value);
        }
    }

    /** {@inheritDoc} */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
        // The action is listened to only from the first listener on, and only once. It stays
        // attached after the last listener is removed, until dispose.
        if (handler == null && action != null) {
            handler = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // Events are fired again with this face as the source. PropertyChangeSupport
                    // drops an event whose old and new values are equal and non-null.
                    support.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
                }
            };
            action.addPropertyChangeListener(handler);
        }
    }

    /** {@inheritDoc} */
    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }

    /**
     * Detaches this face from its action.
     */
    public synchronized void dispose() {
        // A non-null handler means it was attached to a non-null action, so a second dispose skips
        // this step.
        if (handler != null) {
            action.removePropertyChangeListener(handler);
            handler = null;
        }
        action = null;
    }
}
