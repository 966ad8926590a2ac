/*
 * Computes a molecule's polar surface area by passing all work to one TPSA calculator kept in a
 * field. setParameters and the two exclude setters configure that calculator, and setInputMolecule
 * hands it the molecule. run starts the calculation, and the result methods then read the stored
 * value back. Parameters and the molecule must be set before run, and results read after it.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.TPSA;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class TPSAPlugin extends MajorMicrospeciesAccessorPlugin {

    private static String[] TYPE_RANGE = {"psa"};

    /**
     * Only result type this plugin reports; it yields one value for the whole molecule.
     */
    private Object[] types = {"psa"};

    private TPSA tpsa = null;

    public TPSAPlugin() {
        super();
        tpsa = new TPSA();
    }

    public String getProductName() {
        return "Free Plugin";
    }

    public void setParameters(Properties props) throws PluginException {
        super.setParameters(props);
        setDoublePrecision(props.getProperty("precision"));
        // The default is "true", so a missing key keeps sulfur excluded; any value other than
        // "true", ignoring case, turns exclusion off.
        setExcludeSulfur("true".equalsIgnoreCase(props.getProperty("excludesulfur", "true")));
        setExcludePhosphorus("true".equalsIgnoreCase(props.getProperty("excludephosphorus", "true")));
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        // Reactions are rejected only after the superclass checks pass.
        if (mol.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        tpsa.setMolecule(mol);
    }

    public void setExcludeSulfur(boolean excSulfur) {
        tpsa.excludeSulfur(excSulfur);
    }

    public void setExcludePhosphorus(boolean excPhosphorus) {
        tpsa.excludePhosphorus(excPhosphorus);
    }

    public boolean run() throws PluginException {
        tpsa.calcTPSA();
        // Success is reported as the absence of the calculator's critical error flag;
        // getErrorMessage reads the same flag.
        return !tpsa.getCriticalErrorFlag();
    }

    public String getErrorMessage() {
        return tpsa.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
    }

    public Object[] getResultTypes() {
        return types;
    }

    public int getResultDomain(Object type) {
        return MOLECULE;
    }

    public int getResultCount(Object type) {
        return 1;
    }

    public double getTPSA() { // same as getSurfaceArea
        return getSurfaceArea();
    }

    public double getSurfaceArea() {
        return tpsa.getTPSA();
    }

    public Object getResult(Object type, int index) throws PluginException {
        // Type and index are ignored, so every request returns the same area.
        return new Double(getSurfaceArea());
    }

    public String getResultAsString(Object type, int index, Object res) throws PluginException {
        if (!(res instanceof Double)) {
            throw new PluginException("Result is not a Double object: " + res);
        }
        return format(((Double)res).doubleValue());
    }

    public String getTypeString(Object type) {
        return "Polar surface area";
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule disp = getDisplayMolecule();
        // The formatted area is stored on the display molecule under the key "psa".
        disp.setProperty("psa", format(getSurfaceArea()));
        return disp;
    }

}
