package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action that only forwards to the view panel's doPrintVisible and keeps no state of its own.
 */
public class PrintVisibleAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new PrintVisibleAction object.
     *
     * @param rb        resource bundle to read the tooltip from
     * @param viewPanel viewPanel to execute the stuff action on
     */
    public PrintVisibleAction(ResourceBundle rb, ViewPanel viewPanel) {
        // getString throws MissingResourceException when the bundle lacks the printVisible key.
        super("printVisible", rb.getString("printVisible"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Prints visible.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doPrintVisible();
    }
}
