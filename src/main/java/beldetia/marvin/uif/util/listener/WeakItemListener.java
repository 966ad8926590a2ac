package beldetia.marvin.uif.util.listener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * An item listener that holds its target and source weakly.
 */
public abstract class WeakItemListener extends AbstractWeakListener implements ItemListener {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a listener; the caller registers it on the source.
     *
     * @param target the object the events are meant for
     * @param source the object listened to
     */
    public WeakItemListener(Object target, Object source) {
        super(target, source, ItemListener.class);
    }

    /** {@inheritDoc} */
    public void itemStateChanged(ItemEvent event) {
        // The target is read once into a local, which keeps it reachable for the whole call. An
        // event that comes after the target is collected is dropped.
        Object target = getTarget();
        if (target != null) {
            itemStateChanged(target, getSource(), event);
        }
    }

    /**
     * Handles an event for a live target.
     *
     * @param target the target
     * @param source the source listened to
     * @param event the event
     */
    protected abstract void itemStateChanged(Object target, Object source, ItemEvent event);
}
