package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.Molecule;

import java.awt.Window;

/**
 * The periodic system dialog of the sketcher: its element buttons choose the atom that the
 * sketcher puts in.
 */
public abstract class PeriodicSystemDialog extends AbstractDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the dialog.
     * @param owner the window of the sketcher
     * @param title the title
     */
    protected PeriodicSystemDialog(Window owner, String title) {
        super(owner, title, false);
    }

    /**
     * Shows the atom the sketcher puts in now: its button is pressed.
     * @param mol the molecule of the current mode, or null
     */
    public abstract void setMolecule(Molecule mol);

    /**
     * Releases every button: the sketcher puts in no element of the dialog.
     */
    public abstract void releaseAll();
}
