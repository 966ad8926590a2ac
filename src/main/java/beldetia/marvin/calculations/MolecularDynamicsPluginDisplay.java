/*
 * Adapts the generic multiple-molecule display to dynamics results. Views are always 3D. When the
 * "display" parameter is "animation", which is the default, frames are animated and a progress
 * dialog is offered. Any other value turns both off and makes results selectable.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;
import java.util.Properties;

/**
 * Default display for the molecular dynamics plugin.
 */
public class MolecularDynamicsPluginDisplay extends MultipleMoleculeDisplay {

    private String display = "animation";

    protected boolean isAnimated() {
        return display.equals("animation");
    }

    protected int getViewDim() {
        return 3;
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        if (!isAnimated()) {
            return null;
        }
        MDialogProgressMonitor progressMonitor = new MDialogProgressMonitor(parent, getTitle());
        // Very short delays make the dialog appear almost at once instead of waiting before it
        // decides to pop up.
        progressMonitor.setMillisToDecideToPopup(5);
        progressMonitor.setMillisToPopup(5);
        return progressMonitor;
    }

    public void setParameters(Properties p) {
        this.display = p.getProperty("display", display);
    }
}
