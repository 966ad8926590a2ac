package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action that only forwards to the view panel's doPrintCell and keeps no state of its own.
 */
public class PrintCellAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new PrintCellAction object.
     *
     * @param rb        resource bundle to read the tooltip from
     * @param viewPanel viewPanel to execute the stuff action on
     */
    public PrintCellAction(ResourceBundle rb, ViewPanel viewPanel) {
        // getString throws MissingResourceException when the bundle lacks the printCell key.
        super("printCell", rb.getString("printCell"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Prints cell.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doPrintCell();
    }
}
