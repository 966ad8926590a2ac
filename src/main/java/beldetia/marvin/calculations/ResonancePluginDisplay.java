/*
 * Shows resonance results in a GUI: storing first turns on 2D cleaning of result structures, and
 * progress appears in a dialog carrying the display's title.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;

import java.awt.Component;

public class ResonancePluginDisplay extends MultipleMoleculeDisplay {
	
	public void store() throws PluginException {
		((ResonancePlugin)getPlugin()).setCleanResultStructures(true);
		super.store();
	}
	public MProgressMonitor getProgressMonitor(Component parent) {
		MDialogProgressMonitor prm = new MDialogProgressMonitor(parent, this.getTitle());
		// Both 5 ms delays make the dialog appear almost at once.
		prm.setMillisToDecideToPopup(5);
		prm.setMillisToPopup(5);
		return prm;
	}
}
