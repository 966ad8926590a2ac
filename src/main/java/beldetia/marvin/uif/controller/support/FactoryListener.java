package beldetia.marvin.uif.controller.support;

import java.util.EventListener;

/**
 * Listens to changes of the controllers an {@link ItemControllerFactory}
 * would make, e.g. because an action was registered or removed.
 */
public interface FactoryListener extends EventListener {

    /**
     * Called when the controller of an action ID changed.
     *
     * @param actionID the action ID
     */
    void controllerChanged(String actionID);
}
