package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.Window;

/**
 * The dialog that attaches data (a data S-group) to the molecule, the selection or a group, or
 * edits attached data.
 */
public abstract class AttachDataDialog extends AbstractDialog {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the dialog.
     * @param owner the window of the sketcher
     * @param title the title
     */
    protected AttachDataDialog(Window owner, String title) {
        super(owner, title, true);
    }

    /**
     * Sets the data S-group edited, or null for new data.
     * @param sg the data S-group
     */
    public abstract void setDataSgroup(DataSgroup sg);

    /**
     * Sets what the data is attached to: an S-group, or null for the molecule or selection.
     * @param sel the target
     */
    public abstract void setSelection(Object sel);

    /**
     * Sets how the data is stored: 13 editing the data S-group, 12 replacing the value of data of
     * the same name on the same atoms (else as 32), 32 as a new data S-group.
     * @param action the editor action
     */
    public abstract void setEditorAction(int action);
}
