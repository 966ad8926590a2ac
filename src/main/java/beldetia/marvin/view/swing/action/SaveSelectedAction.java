package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Action that saves the molecules selected in the table through the view panel.
 */
public class SaveSelectedAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new SaveSelectedAction object.
     *
     * @param rb        resource bundle to read the tooltip from
     * @param viewPanel viewPanel to execute the save on
     */
    public SaveSelectedAction(ResourceBundle rb, ViewPanel viewPanel) {
        // Plain menu shortcut plus S. SaveAllAction binds the same key with Shift, so changing
        // either one can make the two collide.
        super("saveSelected", rb.getString("saveSelected"),
            KeyStroke.getKeyStroke(KeyEvent.VK_S,
                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Saves molecules selected in table.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doSaveSelected();
    }
}
