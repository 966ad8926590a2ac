/*
 * Turns the plugin's results for one molecule into output, with the first requested result type
 * deciding how. "count" and "hasvalidconformer" return their value as a string. In molecular mode
 * after a successful run, conformers are exported and an empty string is returned, and any other
 * case falls through to the superclass. The "saveconfdesc" property keeps the descriptor property
 * on what is exported; without it every conformer is exported with that property cleared.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Output filter for generating conformers from molecules using Clean3D algorithm.
 * @see ConformerPlugin
 */
public class ConformerPluginOutput extends MultipleMoleculeOutput {

    private boolean saveConformerInfoInProperty = false;

    public void setParameters(Properties pr) throws PluginException {
        super.setParameters(pr);
        saveConformerInfoInProperty = "true".equalsIgnoreCase(pr.getProperty("saveconfdesc"));
    }

    public String getResult(Molecule mol) throws PluginException {
        ConformerPlugin plugin = (ConformerPlugin)getPlugin();
        int count = plugin.getStructureCount();

        // The cast relies on setParameters having stored the types as Strings.
        if ("count".equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return ""+count;
        }
        if ("hasvalidconformer".equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return ""+plugin.hasValidConformer();
        }

        if (isMolecular()) {
            if (isOK()) {
                if (saveConformerInfoInProperty) {
                    // Only the first conformer is exported; nothing is exported when there is none.
                    if (count > 0) {
                        exportMolecule(plugin.getStructure(0));
                    }
                } else {
                    for (int i=0; i < count; i++) {
                        Molecule conf =  plugin.getStructure(i);
                        // This clears the property on the plugin's stored conformer, not on a
                        // copy.
                        conf.setProperty("Clean3DConformersDescriptor", null);
                        exportMolecule(conf);
                    }
                }
            }
            return "";
        }


        return super.getResult(mol);
    }
}
