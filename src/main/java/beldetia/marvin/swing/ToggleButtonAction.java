package beldetia.marvin.swing;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * An action with an on/off state, shown as a check box or radio button menu item. The state is
 * kept under {@link javax.swing.Action#SELECTED_KEY}, so the buttons of the action follow it, and
 * every change is also reported as the property "selected".
 */
public class ToggleButtonAction extends MAction {
    private static final long serialVersionUID = 1L;

    /**
     * Not serialized; null after deserialization.
     */
    private transient JMenuItem menuItem;
    private int columnAlgorithm;

    public ToggleButtonAction(String name, String label) {
        super(name, label);
        // super.putValue sets the initial state without reporting a "selected" change.
        super.putValue(SELECTED_KEY, Boolean.FALSE);
    }

    public boolean isSelected() {
        // A missing or non-Boolean value counts as off.
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, Boolean.valueOf(selected));
    }

    /**
     * Stores the value; a change of the selection, also one made by a button of the action, is
     * reported as the property "selected" too.
     */
    public void putValue(String key, Object newValue) {
        boolean toggle = SELECTED_KEY.equals(key);
        // The old state is read before storing, so the event carries both values.
        boolean old = toggle && isSelected();
        super.putValue(key, newValue);
        if (toggle) {
            // Equal old and new values fire nothing, so setting the same state twice sends no
            // event.
            firePropertyChange("selected", Boolean.valueOf(old), Boolean.valueOf(isSelected()));
        }
    }

    /**
     * Sets the radio button menu item that shows this action in its group's menu.
     * @param item the menu item
     * @param columnAlgorithm the column layout of the menu
     */
    public void setMenuItem(JMenuItem item, int columnAlgorithm) {
        this.menuItem = item;
        this.columnAlgorithm = columnAlgorithm;
    }

    /**
     * Adds the action to a menu as a check box menu item, or to another container as
     * {@link MAction} does.
     */
    public JComponent addTo(Container c, int iconPolicy, Object clientValue) {
        if (c instanceof JMenu || c instanceof JPopupMenu) {
            // The check box item binds to SELECTED_KEY and shows the state.
            ActionCheckBoxMenuItem item = new ActionCheckBoxMenuItem(this);
            if ((iconPolicy & MENU_ICON) == 0) {
                item.setIcon(null);
            }
            item.putClientProperty("clientValue", clientValue);
            c.add(item);
            return item;
        }
        // Other containers get the plain button of MAction.
        return super.addTo(c, iconPolicy, clientValue);
    }
}
