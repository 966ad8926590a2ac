package beldetia.marvin.view.swing.action;

import beldetia.marvin.swing.MAction;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

/**
 * Action that starts the animation through the view panel.
 */
public class StartrotAction extends MAction {
    //~ Instance fields --------------------------------------------------------

    private ViewPanel viewPanel;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new StartrotAction object.
     *
     * @param rb        Resource Bundle to read from
     * @param viewPanel to execute start on.
     */
    public StartrotAction(ResourceBundle rb, ViewPanel viewPanel) {
        super("startrot", rb.getString("animPlay"));
        this.viewPanel = viewPanel;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Activates animation.
     *
     * @param e event
     */
    protected void doAction(ActionEvent e) {
        // The flag is true only when the fired command is exactly startrot; any other command
        // routed to this action passes false.
        viewPanel.doStartrot(getActionCommand().equals("startrot"));
    }
}
