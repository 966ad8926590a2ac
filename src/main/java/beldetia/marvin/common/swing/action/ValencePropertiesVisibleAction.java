/*
 * Checkbox-style action that shows or hides valence properties on the panel, labelled from the
 * bundle entry "valencePropertiesVisible".
 */
package beldetia.marvin.common.swing.action;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.ToggleButtonAction;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

public class ValencePropertiesVisibleAction extends ToggleButtonAction {

    private static final String ID = "valencePropertiesVisible";

    private final MolPanel molPanel;

    public ValencePropertiesVisibleAction(ResourceBundle rb, MolPanel molPanel) {
        super(ID, rb.getString(ID));
        this.molPanel = molPanel;
        // Starts from the panel's current state, so the action matches the panel when created.
        setSelected(this.molPanel.isValencePropertyVisible());
    }

    protected void doAction(ActionEvent e) {
        // Copies the new selected state to the panel on each toggle.
        molPanel.setValencePropertyVisible(isSelected());
    }
}
