/*
 * Shows tautomer results in a window. It switches on cleaning of result structures, and it opens a
 * progress dialog titled with the plugin's title that pops up after 5 milliseconds. The casts
 * require the attached plugin to be a TautomerizationPlugin.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;
import java.util.Properties;

public class TautomerizationPluginDisplay extends MultipleMoleculeDisplay {

    public void setParameters(Properties params) {
        super.setParameters(params);
        ((TautomerizationPlugin)getPlugin()).setCleanResultStructures(true);
    }

    public MProgressMonitor getProgressMonitor(Component parent) {
        MDialogProgressMonitor dpm = new MDialogProgressMonitor(parent, getTitle());
        dpm.setMillisToDecideToPopup(5);
        dpm.setMillisToPopup(5);
        return dpm;
    }

    public String getTitle() {
        return ((TautomerizationPlugin)getPlugin()).getTitle();
    }

}
