package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button that shows and runs an action.
 */
public class ActionButton extends JButton implements MActionComponent {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the button of an action.
     * @param a the action
     */
    public ActionButton(Action a) {
        super(a);
    }

    /**
     * A null action removes the button's listener from the action, so the action no longer holds
     * the button.
     */
    public void removeFromAction() {
        setAction(null);
    }
}
