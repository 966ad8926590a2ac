package beldetia.marvin.uif.action.manager;

import java.util.EventListener;

/**
 * Listens to the lazy creation of actions registered as {@link ActionStub}s.
 */
public interface InitializationListener extends EventListener {

    /**
     * Called after the real action of a stub was created.
     *
     * @param e the event
     */
    void actionInitialized(InitializationEvent e);
}
