package beldetia.marvin.uif.action;

import java.util.EventObject;

/**
 * Tells which action ID was registered or removed.
 */
public class RegistryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionID;

    /**
     * Creates an event.
     *
     * @param source the registry
     * @param actionID the action ID
     */
    public RegistryEvent(Object source, String actionID) {
        super(source);
        // For a removal the ID no longer resolves in the registry, since listeners are called
        // after the action is removed.
        this.actionID = actionID;
    }

    /**
     * Returns the action ID.
     *
     * @return the action ID
     */
    public String getActionID() {
        return actionID;
    }
}
