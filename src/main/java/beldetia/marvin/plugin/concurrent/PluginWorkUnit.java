/*
 * A WorkUnit base that runs one CalculatorPlugin on one Molecule. setPlugin, or the constructor,
 * must come before setInput, because setInput hands the molecule to the plugin at once. call then
 * runs the plugin and asks the subclass for getResult. Every failure in call, including a stored
 * input error, comes back as a CalculatorPluginCachedResults value rather than as a thrown
 * exception.
 */
package beldetia.marvin.plugin.concurrent;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginCachedResults;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.ExecutionException;

public abstract class PluginWorkUnit implements WorkUnit {
    protected CalculatorPlugin plugin = null;
    protected Molecule target = null;
    private Exception inputError = null;

    public PluginWorkUnit() {
    }

    public PluginWorkUnit(CalculatorPlugin plugin) {
        setPlugin(plugin);
    }

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Sets the input molecule; a check error is stored and reported by {@link #call()}.
     */
    public void setInput(Object input) throws ExecutionException {
        // Cleared first so that an error from a previous input does not carry over into this run.
        inputError = null;
        // The cast sits outside the try, so a non-Molecule input throws ClassCastException here
        // instead of being stored.
        target = (Molecule) input;
        try {
            plugin.checkMolecule(target);
            plugin.setMolecule(target);
        } catch(Exception ex) {
            inputError = ex;
        }
    }

    public Object call() throws Exception {
        try {
            if (inputError != null) {
                // Rethrowing the stored error lets the catch below wrap it the same way as a run
                // failure or a getResult failure.
                throw inputError;
            }

            if (plugin.run()) {
                return getResult();
            } else {
                throw new PluginException(plugin.getResultMessage());
            }
        } catch(Exception ex) {
            // do not rethrow the exception, return it wrapped
            // in the result instead
            return new CalculatorPluginCachedResults(getHeader(), null, null, null, null, null, getWrapperException(ex), false);
        }
    }

    protected String getHeader() {
        return null;
    }

    /**
     * Subclasses can override this to replace ex with another exception; the default passes ex
     * through unchanged.
     */
    public Exception getWrapperException(Exception ex) {
        return ex;
    }

    public abstract Object getResult() throws Exception;
}
