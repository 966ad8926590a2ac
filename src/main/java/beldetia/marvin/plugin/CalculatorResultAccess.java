package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

/**
 * The results of a calculator plugin for a molecule, either computed by a
 * plugin output ({@link CalculatorPluginOutput}) or kept after the plugin ran
 * ({@link CalculatorPluginCachedResults}).
 */
public interface CalculatorResultAccess {

    /**
     * @return the header (the names of the result columns)
     */
    String getHeader();

    /**
     * @param mol the input molecule
     * @return the results as a string
     * @throws PluginException on error
     */
    String getResult(Molecule mol) throws PluginException;

    /**
     * @param mol the input molecule
     * @return the result molecules, or null
     * @throws PluginException on error
     */
    Molecule[] getResultMolecules(Molecule mol) throws PluginException;

    /**
     * @param mol the input molecule
     * @return the result molecule, or null
     * @throws PluginException on error
     */
    Molecule getResultMolecule(Molecule mol) throws PluginException;

    /**
     * @return the warning or error message of the calculation, or null
     */
    String getResultMessage();

    /**
     * @return the remark of the calculation, or null
     */
    String getRemark();

    /**
     * @return the error of the calculation, or null
     */
    Throwable getThrowable();

    /**
     * @return false if the calculation failed
     */
    boolean isOK();
}
