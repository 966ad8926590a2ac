/*
 * Shows stereoisomer results in a 3D view when the plugin's in3D flag is set and 2D otherwise,
 * with a progress dialog that pops up almost at once.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

public class StereoisomerPluginDisplay extends MultipleMoleculeDisplay {
    
    protected int getViewDim() {    
        // The cast expects the attached plugin to be a StereoisomerPlugin; any other plugin type
        // throws ClassCastException here.
        return ((StereoisomerPlugin)getPlugin()).isIn3D() ? 3 : 2;    
    }
    
    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor pm = new MDialogProgressMonitor(parent, getTitle());
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
    
    
}
