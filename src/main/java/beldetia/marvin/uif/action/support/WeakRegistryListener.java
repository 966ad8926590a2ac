package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.util.listener.AbstractWeakListener;

/**
 * Passes registry events on to a registry listener that it holds weakly, so
 * the registry does not keep the listener alive.
 */
public class WeakRegistryListener extends AbstractWeakListener implements RegistryListener {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a listener; the caller registers it on the registry.
     *
     * @param target the listener the events are meant for
     * @param source the registry listened to
     */
    public WeakRegistryListener(RegistryListener target, ActionRegistry source) {
        super(target, source, RegistryListener.class);
    }

    /** {@inheritDoc} */
    public void actionRegistered(RegistryEvent e) {
        // A null target means the listener is gone, and the event is then dropped. The same holds
        // for actionRemoved.
        RegistryListener target = (RegistryListener) getTarget();
        if (target != null) {
            target.actionRegistered(e);
        }
    }

    /** {@inheritDoc} */
    public void actionRemoved(RegistryEvent e) {
        RegistryListener target = (RegistryListener) getTarget();
        if (target != null) {
            target.actionRemoved(e);
        }
    }
}
