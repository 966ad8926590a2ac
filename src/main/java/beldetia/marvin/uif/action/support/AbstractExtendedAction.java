package beldetia.marvin.uif.action.support;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Base of the framework's actions, with helpers for toggle actions. A toggle
 * action keeps its selection either under {@link Action#SELECTED_KEY}
 * (Swing style: a button click changes it) or under {@link #SELECTED} (custom:
 * only the action changes it, buttons follow).
 */
public abstract class AbstractExtendedAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    /** The key of the selection of custom toggle actions. */
    public static final String SELECTED = "Selected";

    /** Creates an action with no name. */
    protected AbstractExtendedAction() {
    }

    /**
     * Tells whether an action is a toggle action.
     *
     * @param action the action
     * @return {@code true} if it holds a selection
     */
    public static boolean isToggleAction(Action action) {
        // The action is a toggle if either key holds a Boolean. A plain action has neither.
        return action.getValue(SELECTED) instanceof Boolean
                || action.getValue(Action.SELECTED_KEY) instanceof Boolean;
    }

    /**
     * Tells whether an action keeps its selection under {@link Action#SELECTED_KEY}.
     *
     * @param action the action
     * @return {@code true} unless it is a custom toggle action
     */
    public static boolean isSwingStyleToggleAction(Action action) {
        // The custom key is checked first, so an action with Booleans under both keys is treated
        // as custom. A plain action also counts as Swing style here.
        return !(action.getValue(SELECTED) instanceof Boolean);
    }

    /**
     * Returns the key under which an action keeps its selection.
     *
     * @param action the action
     * @return {@link #SELECTED} or {@link Action#SELECTED_KEY}
     */
    public static String getSelectionKey(Action action) {
        return isSwingStyleToggleAction(action) ? Action.SELECTED_KEY : SELECTED;
    }

    /**
     * Tells whether an action is selected.
     *
     * @param action the action
     * @return {@code true} if selected
     */
    public static boolean isSelected(Action action) {
        // A missing value reads as not selected.
        return Boolean.TRUE.equals(action.getValue(getSelectionKey(action)));
    }

    /**
     * Selects or deselects an action.
     *
     * @param action the action
     * @param selected the new selection
     */
    public static void setSelected(Action action, boolean selected) {
        // On a plain action this writes SELECTED_KEY, which makes it a Swing-style toggle from
        // then on.
        action.putValue(getSelectionKey(action), Boolean.valueOf(selected));
    }
}
