package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JMenuItem;

/**
 * A menu item that shows and runs an action.
 */
public class ActionMenuItem extends JMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the item of an action.
     * @param a the action
     */
    public ActionMenuItem(Action a) {
        super(a);
    }

    /**
     * A null action removes the item's listener from the action, so the action no longer holds the
     * item.
     */
    public void removeFromAction() {
        setAction(null);
    }
}
