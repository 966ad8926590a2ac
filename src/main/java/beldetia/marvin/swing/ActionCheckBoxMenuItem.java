package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that shows and runs an action; the check mark follows
 * the action's <code>Action.SELECTED_KEY</code> value.
 */
public class ActionCheckBoxMenuItem extends JCheckBoxMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the item of an action.
     * @param a the action
     */
    public ActionCheckBoxMenuItem(Action a) {
        super(a);
    }

    /**
     * Clearing the action also stops the check mark from following SELECTED_KEY and lets the
     * action drop this item.
     */
    public void removeFromAction() {
        setAction(null);
    }
}
