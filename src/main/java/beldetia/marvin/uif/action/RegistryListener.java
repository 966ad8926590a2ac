package beldetia.marvin.uif.action;

import java.util.EventListener;

/**
 * Listens to the actions registered in and removed from an {@link ActionRegistry}.
 */
public interface RegistryListener extends EventListener {

    /**
     * Called after an action was registered.
     *
     * @param e the event
     */
    void actionRegistered(RegistryEvent e);

    /**
     * Called after an action was removed.
     *
     * @param e the event
     */
    void actionRemoved(RegistryEvent e);
}
