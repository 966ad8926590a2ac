/*
 * Exports tautomer results with result-structure cleaning switched on first. getResult gives the
 * count when the first configured result type is "count", and the structures otherwise.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class TautomerizationPluginOutput extends MultipleMoleculeOutput {

    protected void exportMolecules(MDocSource source) throws PluginException {
        ((TautomerizationPlugin)getPlugin()).setCleanResultStructures(true);
        super.exportMolecules(source);
    }

    public String getResult(Molecule mol) throws PluginException {
        return getResult(mol, "count".equalsIgnoreCase(((String)plugin.getResultTypes()[0]))? TYPE_COUNT: TYPE_STRUCTURES);
    }

}
