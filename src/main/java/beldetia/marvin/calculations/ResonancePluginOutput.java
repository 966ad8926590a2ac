/*
 * Exports resonance results with 2D cleaning switched on, and renders one molecule's result as
 * either a count or structures.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class ResonancePluginOutput extends MultipleMoleculeOutput {

	protected void exportMolecules(MDocSource mdocs) throws PluginException {
		((ResonancePlugin)getPlugin()).setCleanResultStructures(true);
		super.exportMolecules(mdocs);
	}
	
	public String getResult(Molecule mol) throws PluginException {
        // Only the first configured result type decides; anything but "count", in any letter case,
        // yields structures.
        return getResult(mol,
                "count".equalsIgnoreCase((String)plugin.getResultTypes()[0]) ? TYPE_COUNT : TYPE_STRUCTURES);
	}
}
