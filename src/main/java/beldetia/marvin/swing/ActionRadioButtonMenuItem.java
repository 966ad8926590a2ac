package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * A radio button menu item of an action in a group of choices. The client value
 * is what the menu's owner stored with the item (for example the component the
 * menu belongs to).
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the item of an action.
     * @param a the action
     * @param clientValue the owner's value, or null
     */
    public ActionRadioButtonMenuItem(Action a, Object clientValue) {
        super(a);
        putClientProperty("clientValue", clientValue);
    }

    public void removeFromAction() {
        setAction(null);
    }
}
