package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action that only forwards to the view panel's doMsketch and keeps no state of its own.
 */
public class MsketchAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new MsketchAction object.
     *
     * @param rb        resource bundle to read the tooltip from
     * @param viewPanel viewPanel to execute the stuff action on
     */
    public MsketchAction(ResourceBundle rb, ViewPanel viewPanel) {
        // getString throws MissingResourceException when the bundle lacks the msketch key.
        super("msketch", rb.getString("msketch"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Launches Msketch.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doMsketch();
    }
}
