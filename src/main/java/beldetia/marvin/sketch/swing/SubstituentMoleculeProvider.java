package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.struc.Molecule;

import javax.swing.JDialog;

/**
 * Brings the substituent drawn in the "new substituent" dialog to the sketcher it was opened
 * from: the dialog's sketcher starts empty, and the structure it transfers becomes a new
 * abbreviated group of the parent sketcher (named by the structure's name), in the next free
 * slot of its user groups.
 */
public class SubstituentMoleculeProvider implements MoleculeProvider {

    /**
     * Shared by all providers: the user group slot the next substituent goes to, running from 0 to
     * 127.
     */
    private static int nextSlot = 0;

    private final SketchPanel parent;
    private final SketchPanel dialogPanel;
    private final JDialog dialog;

    /**
     * Creates the provider of a substituent dialog.
     * @param parent the sketcher that gets the substituent
     * @param dialogPanel the sketcher of the dialog
     * @param dialog the dialog
     */
    public SubstituentMoleculeProvider(SketchPanel parent, SketchPanel dialogPanel, JDialog dialog) {
        this.parent = parent;
        this.dialogPanel = dialogPanel;
        this.dialog = dialog;
    }

    /**
     * The dialog starts with an empty drawing.
     * @param index not used
     * @return a new empty molecule
     */
    public Molecule getMolecule(int index) {
        return new Molecule();
    }

    /**
     * Takes the drawn substituent: a non-empty structure becomes an abbreviated group of the
     * parent sketcher; the dialog closes.
     * @param index not used
     * @param mol the drawn structure, or null if the transfer was cancelled
     * @param overwrite not used
     */
    public void setMolecule(int index, Molecule mol, boolean overwrite) {
        if (mol != null && !mol.isEmpty()) {
            Molecule m = mol.cloneMolecule();
            if (m.getName() == null || m.getName().length() == 0) {
                // An unnamed structure is named by its slot. For example, slot 0 gives "Subst1".
                m.setName("Subst" + (nextSlot + 1));
            }
            // The group is stored and the slot advanced together under the class lock. After slot
            // 127 the count wraps, so slot 0 is used again.
            synchronized (SubstituentMoleculeProvider.class) {
                parent.setUsrAbbrevGroups(nextSlot, new Molecule[] {m});
                nextSlot = (nextSlot + 1) % 128;
            }
        }
        // Reached whether or not a structure came, so a cancelled transfer also closes the dialog.
        dialogPanel.startstop(true);
        dialog.dispose();
    }
}
