package beldetia.marvin.uif.action.manager;

import java.util.EventObject;

/**
 * Tells which action was created from its stub.
 */
public class InitializationEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionID;

    /**
     * Creates an event.
     *
     * @param source the action manager
     * @param actionID the action ID
     */
    public InitializationEvent(Object source, String actionID) {
        super(source);
        // The source is the manager, and listeners get this event only after the real action
        // exists.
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
