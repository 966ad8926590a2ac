/*
 * Extends an action group so that, on an ActionManager, handlers are added only for actions
 * already created. It listens for initialization events to add the rest as their stubs are
 * resolved. The first getActions call stops the listening, so actions initialized after that are
 * not added.
 */
package beldetia.marvin.uif.action.manager;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.DefaultActionGroup;

import javax.swing.Action;

/**
 * An action group which only appends actions to it after they are initialized
 * by the action manager.
 */
public class LazyActionGroup extends DefaultActionGroup implements InitializationListener {
    private ActionManager manager;

    public LazyActionGroup() {}

    public LazyActionGroup(ActionRegistry registry, String id, String[] actionIDs) {
        super(registry, id, actionIDs);
    }

    @Override
    public void init(ActionRegistry registry, String id, String[] actionIDs) {
        super.init(registry, id, actionIDs);
		// With any other registry the group stays as DefaultActionGroup sets it up, with no
		// listening.
		if (registry instanceof ActionManager) {
			manager = (ActionManager)registry;
			manager.addInitializationListener(this);
			for (String actionID : actionIDs) {
				// getActionOrStub does not force creation. Ids still holding a stub are left to
				// actionInitialized.
				Action action = manager.getActionOrStub(actionID);
				if (action != null && !(action instanceof ActionStub)) {
					addHandler(manager.getAction(actionID));
				}
			}
		}
    }

    private void handleInitialization(String actionID) {
        // Events for ids outside this group are ignored. An initialized action that is selected
        // becomes the group's default action.
        if (contains(actionID)) {
            Action action = getRegistry().getAction(actionID);
            addHandler(action);
            if (AbstractExtendedAction.isSelected(action)) {
                setDefaultAction(action);
            }
        }
    }

    @Override
    public Action[] getActions() {
        if (manager != null) {
            // Unregisters and clears the manager, so this stops listening on the first call.
            manager.removeInitializationListener(this);
            manager = null;
        }
        return super.getActions();
    }

	public void actionInitialized(InitializationEvent e) {
        handleInitialization(e.getActionID());
    }
}
