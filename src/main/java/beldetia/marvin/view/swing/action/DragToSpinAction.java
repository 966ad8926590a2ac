package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Toggle action that hands its current selected state to the view panel each time it fires, so the
 * panel setting follows the button.
 */
public class DragToSpinAction extends ToggleButtonAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new DragToSpinAction object.
     *
     * @param rb        resource bundle to read the tooltip from
     * @param viewPanel viewPanel to execute the stuff action on
     */
    public DragToSpinAction(ResourceBundle rb, ViewPanel viewPanel) {
        super("dragToSpin", rb.getString("dragToSpin"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Enables/Disables Drag to spin task.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        // Passes the selection state instead of flipping it, so the panel always ends up matching
        // the button.
        viewPanel.doSetDragToSpin(isSelected());
    }
}
