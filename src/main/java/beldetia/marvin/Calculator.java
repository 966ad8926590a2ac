package beldetia.marvin;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Runs calculator plugins on molecules.
 */
public class Calculator {

    /**
     * Sets the molecule of a plugin and runs it.
     * @param plugin the plugin, with its parameters set
     * @param mol the input molecule
     * @throws PluginException if the molecule is refused or the calculation fails; the message is
     *         the plugin's error message
     */
    public static void runPlugin(CalculatorPlugin plugin, Molecule mol) throws PluginException {
        plugin.setMolecule(mol);
        if (!plugin.run()) {
            String msg = plugin.getErrorMessage();
            // A null or empty plugin message is replaced, so the exception always carries text.
            throw new PluginException(msg != null && msg.length() > 0 ? msg : "Calculation failed.");
        }
    }
}
