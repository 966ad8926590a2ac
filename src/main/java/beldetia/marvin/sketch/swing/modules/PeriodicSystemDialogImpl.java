package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.PeriodicSystemDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPanel;
import beldetia.struc.Molecule;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The periodic system dialog of the sketcher: the periodic system panel, whose element buttons
 * choose the atom the sketcher puts in.
 */
public class PeriodicSystemDialogImpl extends PeriodicSystemDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Told when a button of the periodic system is toggled, so the other buttons are released.
     */
    public interface ToggleListener extends beldetia.marvin.sketch.swing.modules.periodic.PeriodicSystemPM.ToggleListener {
    }

    private final SketchPanel panel;
    private PeriodicSystemPanel systemPanel;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public PeriodicSystemDialogImpl(SketchPanel panel) {
        // The owner is the window holding the sketcher panel; it is null while the panel is in no
        // window.
        super(SwingUtilities.getWindowAncestor(panel), "Periodic Table");
        this.panel = panel;
    }

    /**
     * Created once and shared, so setMolecule or releaseAll called before the dialog is built make
     * the same panel the dialog later shows.
     */
    private PeriodicSystemPanel getSystemPanel() {
        if (systemPanel == null) {
            systemPanel = new PeriodicSystemPanel(panel);
        }
        return systemPanel;
    }

    protected JComponent buildContentPanel() {
        return getSystemPanel();
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }

    /**
     * Presses the button of the atom the sketcher puts in.
     * @param mol the molecule of the current mode, or null
     */
    public void setMolecule(Molecule mol) {
        getSystemPanel().setMolecule(mol);
    }

    /**
     * Releases every element button.
     */
    public void releaseAll() {
        // Called with no toggled button, so no button stays pressed.
        getSystemPanel().toggleActionPerformed();
    }
}
