package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;

/**
 * Action that saves every molecule through the view panel; its shortcut is the save-selected one
 * with Shift added.
 */
public class SaveAllAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new SaveAllAction object.
     *
     * @param rb        resource bundle to read the tooltip from
     * @param viewPanel viewPanel to execute the save on
     */
    public SaveAllAction(ResourceBundle rb, ViewPanel viewPanel) {
        // The menu shortcut key depends on the platform, e.g. Ctrl or Command; adding Shift keeps
        // this apart from SaveSelectedAction, which uses the same S key.
        super("saveAll", rb.getString("saveAll"),
            KeyStroke.getKeyStroke(KeyEvent.VK_S,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_MASK));
        //Shift+menu shortcut+s
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Saves all molecules.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doSaveAll();
    }
}
