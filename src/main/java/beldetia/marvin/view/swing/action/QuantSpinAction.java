package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action that only forwards to the view panel's doQuantSpin and keeps no state.
 */
public class QuantSpinAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new QuantSpinAction object.
     *
     * @param rb        Resource bundle to read from
     * @param viewPanel viewpanel to run the action on.
     */
    public QuantSpinAction(ResourceBundle rb, ViewPanel viewPanel) {
        // The label key differs from the action name, so the bundle must define
        // animQuantSpinLabel; a missing key throws MissingResourceException.
        super("quantSpin", rb.getString("animQuantSpinLabel"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Runs the quant spin animation on the view panel.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doQuantSpin();
    }
}
