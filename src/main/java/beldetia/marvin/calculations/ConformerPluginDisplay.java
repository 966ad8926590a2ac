/*
 * Shows conformer results in a three-dimensional multi-molecule view and supplies a dialog
 * progress monitor, titled after the display, that decides and pops up after 5 milliseconds.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

/**
   Display for <code>ConformerPlugin</code> objects.
 */
public class ConformerPluginDisplay extends MultipleMoleculeDisplay {

    protected int getViewDim() {
        return 3;
    }

    public MProgressMonitor getProgressMonitor(Component comp) {
        MDialogProgressMonitor monitor = new MDialogProgressMonitor(comp, getTitle());
        monitor.setMillisToDecideToPopup(5);
        monitor.setMillisToPopup(5);
        return monitor;
    }
}
