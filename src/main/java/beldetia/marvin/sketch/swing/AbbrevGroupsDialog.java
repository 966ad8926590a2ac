package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Window;

/**
 * The dialog listing the abbreviated groups; choosing one puts it in the sketch.
 */
public abstract class AbbrevGroupsDialog extends AbstractDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the dialog.
     * @param owner the window of the sketcher
     * @param title the title
     */
    protected AbbrevGroupsDialog(Window owner, String title) {
        super(owner, title, false);
    }

    /**
     * Sets the names of the groups listed.
     * @param names the names
     */
    public abstract void setNames(String[] names);
}
