package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.debug.VerbosePrinter;

/**
 * A modelling calculation (building 3D coordinates, optimizing them, an energy) run on a
 * calculation input.
 */
public abstract class InvokeCalculation {

    /** The printer of the calculation's progress, or null. */
    protected VerbosePrinter vp = null;

    /** The settings of the run, or null for the defaults. */
    protected CleanSettings cs = null;

    /** Sets the settings of the run. */
    public void setSettings(CleanSettings cs) {
        this.cs = cs;
    }

    /** @return the settings of the run, the defaults if none were set */
    protected CleanSettings settings() {
        // When no settings were set, a new default object is made on every call, so anything
        // changed on it is lost before the next call.
        return cs != null ? cs : new CleanSettings(null, null);
    }

    /** Sets the printer of the calculation's progress, or null. */
    public void setVerbosePrinter(VerbosePrinter vp) {
        // Null turns the progress output off, so every print must be guarded by a null check.
        this.vp = vp;
    }

    /** @return the printer of the calculation's progress, or null */
    public VerbosePrinter getVerbosePrinter() {
        return vp;
    }

    /**
     * Runs the calculation on a whole input.
     * @param input the input
     * @return the result
     */
    public CalculationResult invoke(CalculationInput input)
            throws CalculationAbortedException, CalculationFailedException {
        // A whole input is never treated as a step of a larger calculation.
        return invoke(input, false);
    }

    /**
     * Runs the calculation.
     * @param input the input
     * @param withSteps true when the input is one step (a fragment) of a larger calculation
     * @return the result
     */
    public abstract CalculationResult invoke(CalculationInput input, boolean withSteps)
            throws CalculationAbortedException, CalculationFailedException;
}
