package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action that only forwards to the view panel's doPrintAll and keeps no state of its own.
 */
public class PrintAllAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new PrintAllAction object.
     *
     * @param rb        resource bundle to read the tooltip from
     * @param viewPanel viewPanel to execute the stuff action on
     */
    public PrintAllAction(ResourceBundle rb, ViewPanel viewPanel) {
        // getString throws MissingResourceException when the bundle lacks the printAll key.
        super("printAll", rb.getString("printAll"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Prints all.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doPrintAll();
    }
}
