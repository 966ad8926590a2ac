package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionRegistry;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;

/**
 * An action standing for a group of actions, such as the tools of a drop-down
 * tool bar button. It performs its default action, which is the member last
 * selected, and shows that member's name and icon.
 */
public class DefaultActionGroup extends AbstractExtendedAction {

    private static final long serialVersionUID = 1L;

    private ActionRegistry registry;
    private String id;
    /**
     * Starts empty, so contains and getActions work before init.
     */
    private List<String> actionIDs = new ArrayList<String>();
    /**
     * The members already followed, in the order they were first met.
     */
    private final List<Action> actions = new ArrayList<Action>();
    private Action defaultAction;
    private final PropertyChangeListener selectionHandler = new SelectionHandler();

    /** Creates an empty group; {@link #init} fills it. */
    public DefaultActionGroup() {
    }

    /**
     * Creates a group.
     *
     * @param registry the registry of the member actions
     * @param id the ID of this group
     * @param actionIDs the IDs of the members
     */
    public DefaultActionGroup(ActionRegistry registry, String id, String[] actionIDs) {
        init(registry, id, actionIDs);
    }

    /**
     * Sets the registry, ID and member IDs. Members are fetched from the
     * registry only when {@link #getActions()} is called.
     *
     * @param registry the registry of the member actions
     * @param id the ID of this group
     * @param actionIDs the IDs of the members
     */
    public void init(ActionRegistry registry, String id, String[] actionIDs) {
        this.registry = registry;
        this.id = id;
        // The IDs are copied, so later changes to the caller's array leave membership unchanged. A
        // null array throws NullPointerException.
        this.actionIDs = new ArrayList<String>(Arrays.asList(actionIDs));
    }

    /**
     * Returns the registry of the members.
     *
     * @return the registry
     */
    public ActionRegistry getRegistry() {
        return registry;
    }

    /**
     * Returns the ID of this group.
     *
     * @return the ID
     */
    public String getID() {
        return id;
    }

    /**
     * Tells whether an action ID is a member.
     *
     * @param actionID the action ID
     * @return {@code true} for a member
     */
    public boolean contains(String actionID) {
        return actionIDs.contains(actionID);
    }

    /**
     * Starts following a member: when it is selected it becomes the default.
     *
     * @param action the member action
     */
    protected void addHandler(Action action) {
        // getActions runs this for every call, so the guard keeps each member from getting a
        // second listener.
        if (action == null || actions.contains(action)) {
            return;
        }
        actions.add(action);
        action.addPropertyChangeListener(selectionHandler);
        // The first member met becomes the default, and a selected member met later replaces it.
        // With {pen, brush} and brush selected, the default ends as brush.
        if (defaultAction == null || isSelected(action)) {
            setDefaultAction(action);
        }
    }

    /**
     * Returns the members in the order of their IDs.
     *
     * @return the member actions
     */
    public Action[] getActions() {
        List<Action> result = new ArrayList<Action>();
        for (String actionID : actionIDs) {
            // IDs with no registered action are skipped; with no registry the result is empty.
            Action action = registry != null ? registry.getAction(actionID) : null;
            if (action != null) {
                addHandler(action);
                result.add(action);
            }
        }
        return result.toArray(new Action[result.size()]);
    }

    /**
     * Sets the member that this group performs and shows.
     *
     * @param action the member action
     */
    public void setDefaultAction(Action action) {
        defaultAction = action;
        // The icons and tip are copied on each change, nulls included. The name is set only while
        // the group has none.
        putValue(SMALL_ICON, action.getValue(SMALL_ICON));
        putValue(LARGE_ICON_KEY, action.getValue(LARGE_ICON_KEY));
        putValue(SHORT_DESCRIPTION, action.getValue(SHORT_DESCRIPTION));
        if (getValue(NAME) == null) {
            putValue(NAME, action.getValue(NAME));
        }
    }

    /**
     * Performs the default action.
     *
     * @param e the event
     */
    public void actionPerformed(ActionEvent e) {
        // There is no default until getActions or setDefaultAction has run, so before that this
        // does nothing.
        if (defaultAction != null) {
            defaultAction.actionPerformed(e);
        }
    }

    /** Makes a member the default when it gets selected. */
    private class SelectionHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            Action source = (Action) e.getSource();
            // Only the member's own selection key counts, and only when it becomes selected; a
            // deselection keeps the current default.
            if (getSelectionKey(source).equals(e.getPropertyName()) && isSelected(source)) {
                setDefaultAction(source);
            }
        }
    }
}
