package beldetia.marvin.plugin;

import beldetia.marvin.Calculator;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A generic plugin result formatter class.
 */
public class CalculatorPluginOutput implements CalculatorResultAccess {
    protected CalculatorPlugin plugin = null;
    protected Properties params = null;
    /**
     * Tab by default, so header and result rows line up as columns.
     */
    protected String separator = "\t";
    private Throwable throwable = null;

    public CalculatorPluginOutput() {}

    public CalculatorPluginOutput(CalculatorPlugin plugin) {
        setPlugin(plugin);
    }

    public final void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public final CalculatorPlugin getPlugin() {
        return plugin;
    }

    public final void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public final Throwable getThrowable() {
        return throwable;
    }

    /**
     * Sets a String that will separate the multiple entries in the output.
     */
    public void setSeparator(String sep) {
        separator = sep;
    }

    public void setParameters(Properties p) throws PluginException {
        params = p;
    }

    /**
     * Returns the parameters that have been set for this output object.
     */
    public Properties getPluginParameters() throws PluginException {
        return params;
    }

    /**
     * Sets any parameters that influence the output formats.
     * @param outputParams requested output parameters, may be null.
     */
    public void setOutputParameters(Object[] outputParams) throws PluginException {
    }

    public boolean isMolecular() {
        return false;
    }

    /**
     * Returns true if the output is written to a stream.
     */
    public boolean isStreamOutput() {
        return false;
    }

    public void setOutputStream(OutputStream ostream) throws IOException {
    }

    public void close() throws IOException {
        close(1);
    }

    public void close(int cmd) throws IOException {
    }

    /**
     * Returns the result representation depending on the type of the
     * requested output.
     * @param mol the input molecule the plugin is to operate on
     * @param multiMol true for header, string result and result molecules,
     *        false for the single result molecule
     */
    public final CalculatorPluginCachedResults getCachedResults(Molecule mol, boolean multiMol) throws PluginException {
        // Only the parts for the requested mode are computed; the rest stay null. Message, remark,
        // throwable and status are always included.
        return new CalculatorPluginCachedResults(
            multiMol ? getHeader() : null,
            multiMol ? getResult(mol) : null,
            multiMol ?  getResultMolecules(mol) : null,
            multiMol ? null : getResultMolecule(mol),
            getResultMessage(), getRemark(), getThrowable(), isOK()
        );
    }

    public final String getResultMessage() {
        return plugin.getResultMessage();
    }

    public String getRemark() {
        return plugin.getRemark();
    }

    public final boolean isOK() {
        return plugin.isOK();
    }

    public String getHeader() {
        StringBuffer out = new StringBuffer();
        Object[] typeArr = plugin.getResultTypes();
        for (int i = 0; i < typeArr.length; i++) {
            if (i > 0) {
                out.append(separator);
            }
            out.append(plugin.getTypeString(typeArr[i]));
        }
        return new String(out);
    }

    public String getResult(Molecule mol) throws PluginException {
        StringBuffer out = new StringBuffer();
        Object[] typeArr = plugin.getResultTypes();
        for (int i = 0; i < typeArr.length; i++) {
            if (i > 0) {
                out.append(separator);
            }
            out.append(getResults(typeArr[i]));
        }
        // The row is trimmed only if the separator is not whitespace, so empty fields keep their separators.
        return separator.trim().length() == 0 ? new String(out) : new String(out).trim();
    }

    /**
     * @param type type of the results that are to be formatted
     */
    protected String getResults(Object type) throws PluginException {
        StringBuffer out = new StringBuffer();
        int count = plugin.getResultCount(type);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                // Several values of one type are joined by semicolons inside one separator field,
                // for example "1.2;3.4".
                out.append(";");
            }
            out.append(plugin.getResultAsString(type, i, plugin.getResult(type, i)));
        }
        return new String(out);
    }

    public Molecule getResultMolecule(Molecule mol) throws PluginException {
        return plugin.getResultMolecule();
    }

    /**
       @param mol the input molecule the plugin is to operate on
     */
    public Molecule[] getResultMolecules(Molecule mol) throws PluginException {
        // Null means no result molecules by default; subclasses override this.
        return null;
    }

    public int getResultDomain() {
        return plugin.getResultDomain();
    }

    /**
     * Calculates the result for the atom given by inputString in the argument
     * molecule. If the plugin works on fragments and does not handle
     * multi-fragment molecules, the plugin is run on the fragment containing
     * the given atom.
     * NOTE: the molecule is not reset for the operation!
     * @param mol molecule to operate on
     * @param inputString the atom index as string, may be null
     * @return the plugin value for the specified atom
     */
    public double getSpecResult(Molecule mol, String inputString) throws PluginException {
        // A null atom index means atom 0.
        int atomIndex = 0;
        try {
            if (inputString != null) {
                atomIndex = Integer.parseInt(inputString);
            }
        } catch (NumberFormatException e) {
            throw new PluginException("Argument string format error: " + inputString);
        }
        // Bit 1 of the result domain marks an atom-based result; only then is the fragment holding
        // the atom cut out, so the plugin runs on a single fragment.
        if (((getResultDomain() & CalculatorPlugin.ATOM) != 0) && (! plugin.handlesMultiFragmentMolecules()) && (mol.getFragCount() > 1)) {
            // The caller's molecule is not split; the work is done on a clone.
            Molecule molClone = mol.cloneMoleculeWithDocument();
            MolAtom ma = molClone.getAtom(atomIndex);
            Molecule fragClone = new Molecule();
            molClone.findFrag(atomIndex, fragClone);
            mol = fragClone;
            // The atom index is mapped from the whole molecule to the fragment by looking up the
            // same atom object.
            atomIndex = mol.indexOf(ma);
        }
        Calculator.runPlugin(plugin, mol);
        Object result = plugin.getResult(atomIndex);
        try {
            // Results that are not numbers are reported as PluginException, not
            // ClassCastException.
            return ((Number)result).doubleValue();
        } catch (ClassCastException ex) {
            throw new PluginException("Result is not a number: " + result);
        }
    }
}
