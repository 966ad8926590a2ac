package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Shows or hides the atom properties in the molecules of a panel.
 */
public class AtomPropertiesVisibleAction extends ToggleButtonAction implements DispOptConsts {
    private static final long serialVersionUID = 1L;

    private static final String ID = "atomPropertiesVisible";

    private final MolPanel molPanel;

    /**
     * Creates the action, selected as the panel shows them now.
     * @param rb the resources holding the label under the action ID
     * @param molPanel the panel
     */
    public AtomPropertiesVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super(ID, rb.getString(ID));
        this.molPanel = molPanel;
        // The state lives in painterCommon, not in the display option bits.
        setSelected(molPanel.painterCommon.isAtomPropertiesVisible());
    }

    protected void doAction(ActionEvent e) {
        // Set on painterCommon directly, so the panel is repainted right after to show the change
        // at once.
        molPanel.painterCommon.setAtomPropertiesVisible(isSelected());
        molPanel.repaint();
    }
}
