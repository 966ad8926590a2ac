package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action that only forwards to the view panel's doRewind and keeps no state.
 */
public class RewindAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new RewindAction object.
     *
     * @param rb        Resource Bundle to read from
     * @param viewPanel to execute Rewind on.
     */
    public RewindAction(ResourceBundle rb, ViewPanel viewPanel) {
        // The label key is animRewind, not rewind; a missing key throws MissingResourceException.
        super("rewind", rb.getString("animRewind"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Rewinds the animation.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        viewPanel.doRewind();
    }
}
