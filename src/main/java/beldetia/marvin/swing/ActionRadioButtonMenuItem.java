package beldetia.marvin.swing;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * A radio button menu item of an action in a group of choices. The client value
 * is what the menu's owner stored with the item (for example the component the
 * menu belongs to).
 */
public class ActionRadioButtonMenuItem extends JRadioButtonMenuItem
        implements MActionComponent, java.beans.PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the item of an action.
     * @param a the action
     * @param clientValue the owner's value, or null
     */
    public ActionRadioButtonMenuItem(Action a, Object clientValue) {
        super(a);
        putClientProperty("clientValue", clientValue);
        // This extra listener follows the "selected" property; removeFromAction must take it off
        // again, or the action keeps the item.
        a.addPropertyChangeListener(this);
    }

    /**
     * Follows the selection of the action.
     * @param e a property change of the action
     */
    public void propertyChange(java.beans.PropertyChangeEvent e) {
        // Only Boolean values of "selected" are followed; any other property change is ignored
        // here.
        if ("selected".equals(e.getPropertyName()) && e.getNewValue() instanceof Boolean) {
            setSelected(((Boolean) e.getNewValue()).booleanValue());
        }
    }

    public void removeFromAction() {
        // The listener is removed while getAction() still returns the action, since
        // setAction(null) clears it.
        Action a = getAction();
        if (a != null) {
            a.removePropertyChangeListener(this);
        }
        setAction(null);
    }
}
