package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A property change listener that holds its target and source weakly and
 * hands each event to {@link #propertyChanged} while the target lives.
 */
public abstract class WeakPropertyChangeListener extends AbstractWeakListener
        implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a listener; the caller registers it on the source.
     *
     * @param target the object the events are meant for
     * @param source the object listened to
     */
    public WeakPropertyChangeListener(Object target, Object source) {
        super(target, source, PropertyChangeListener.class);
    }

    /** {@inheritDoc} */
    public void propertyChange(PropertyChangeEvent event) {
        // The target is read once into a local, so it cannot be collected between the check and
        // the call. Events that come after the target is gone reach no subclass code.
        Object target = getTarget();
        if (target != null) {
            propertyChanged(target, getSource(), event);
        }
    }

    /**
     * Handles an event for a live target.
     *
     * @param target the target
     * @param source the source listened to
     * @param event the event
     */
    protected abstract void propertyChanged(Object target, Object source,
            PropertyChangeEvent event);
}
