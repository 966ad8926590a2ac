/*
 * Provides a base for objective functions minimised by GradientOptimization. It keeps the shared
 * current variable and gradient arrays, and decides cancellation from a step limit, an optional
 * wall-clock limit and a progress monitor, recording the outcome in statusOpt. It also offers a
 * central-difference numeric derivative and a debug check that compares it with the analytic
 * gradient. An identity change corrector and an angle-wrapping helper are included.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.util.MProgressMonitor;

abstract class Function implements GradientOptimization.FunctionToMinimize {

    double[] gradient;
    double[] variables;
    private int stepLimit;
    /**
     * A value of -1 means the clock has not started; the first isCancelled call with a time limit
     * records the start time.
     */
    private long startTime = -1;
    private long timeLimit;
    //progress bar
    public MProgressMonitor progressMonitor;
    private int progressBarCounter = 0;
    private int progressBarCounterStart;
    int stepCount = 0;
    Visualizer vis;
    Status statusOpt;
    /**
     * Stays true while numericDerivate perturbs the variables, and is reset to false when it
     * finishes.
     */
    boolean isInsideNumericGradient = false;

    public abstract void setGr(GradientOptimization gr);

    public Function(int stepLimit, int timeLimit) {
        this.stepLimit = stepLimit;
        this.timeLimit = timeLimit;

        this.statusOpt = new Status();
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    public void setProgressBarCounterStart(int progressBarCounterStart) {
        this.progressBarCounterStart = progressBarCounterStart;
    }

    public void setProgressBarCounter(int progressBarCounter) {
        this.progressBarCounter = progressBarCounter;
    }

    public int getProgressBarCounter() {
        return progressBarCounter;
    }

    @Override
    public boolean isCancelled() {
        // The step count is copied into the status on every call, even when the call then cancels.
        statusOpt.setStepCount(stepCount);
        if (progressMonitor != null) {
            // The progress value advances by one per call only while it stays within the default
            // progress-bar step budget counted from progressBarCounterStart, so long runs stop
            // moving the bar rather than overflow it.
            if ((progressBarCounter - progressBarCounterStart) <= Alignment.STEPCOUNT_DEFAULT_FOR_PROGRESS_BAR) {
                progressBarCounter++;
                progressMonitor.setProgressValue(progressBarCounter);
            }
            if (progressMonitor.isCanceled()) {
                return true;
            }
        }
        // Exact equality is used, so the limit must be reached step by step; a negative limit
        // never triggers.
        if (stepCount == stepLimit) {
            statusOpt.setStepLimitReached(true);
            return true;
        }
        // A time limit of -1 disables timing. The first call only starts the clock and never
        // cancels on time.
        if (timeLimit > -1) {
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {
                long time = System.currentTimeMillis() - startTime;
                statusOpt.setTime(time);
                if (time > timeLimit) {
                    statusOpt.setTimeLimitReached(true);
                    return true;
                }
            }
        }
        return false;
    }

    void reset() {
        // State is refreshed before the variables are read, so the variables reflect the current
        // geometry.
        update();
        getVariables();
    }

    void resetStepCount() {
        stepCount = 0;
        // Clears both limit flags so a fresh run does not report the previous run's stop reason.
        statusOpt.setStepLimitReached(false);
        statusOpt.setTimeLimitReached(false);
    }

    abstract void update();

    public void print() {
    }

    public Status getStatusOpt() {
        return statusOpt;
    }

    public void print(String message) {
    }

    void setVis(Visualizer vis) {
        this.vis = vis;
    }

    public int getStepCount() {
        return stepCount;
    }

    public double[] numericDerivate(double[] output) {
        isInsideNumericGradient = true;
        // Uses the central difference (f(x+d) - f(x-d)) / 2d for each variable. For f = x² at x =
        // 3, (9.0000600001 - 8.9999400001) / 0.00002 = 6.
        double d = 0.00001;
        for (int i = 0; i < output.length; i++) {
            double beforeRise = variables[i];
            //1. rise of value
            variables[i] = beforeRise + 1 * d;
            setVariables(variables);
            double e1 = getFunctionValue();
            //2.fall of value
            variables[i] = beforeRise - 1 * d;
            setVariables(variables);
            double e2 = getFunctionValue();

            output[i] = (e1 - e2) / (2 * d);
            // The original value is restored and reapplied so the next variable is perturbed from
            // the unchanged state.
            variables[i] = beforeRise;//restore the original value
            setVariables(variables);
        }
        isInsideNumericGradient = false;
        return output;
    }

    void checkGradient() {
        if (Alignment.DEBUG) {
            double[] gr = numericDerivate(new double[gradient.length]);
            boolean not = false;
            for (int i = 0; i < gr.length; i++) {
                // NaN or infinity in either gradient throws immediately with the offending index.
                if (Double.isNaN(gradient[i]) || Double.isNaN(gr[i])) {
                    throw new UnsupportedOperationException(i + "th position of gradient is NAN!!");
                }
                if (Double.isInfinite(gradient[i]) || Double.isInfinite(gr[i])) {
                    throw new UnsupportedOperationException(i + "th position of gradient is Inf!!");
                }
                double eq = MolGeom.doubleEquals(gr[i], gradient[i]);
                double absdiff = Math.max(gr[i], gradient[i]) - Math.min(gr[i], gradient[i]);
                // A component counts as a mismatch only if MolGeom.doubleEquals returns more than
                // 0.001 and the absolute difference also exceeds 1e-6, so tiny values near zero
                // are not flagged. Any mismatch prints every component and then throws.
                if (eq > 0.001 && absdiff > 1e-06) {
                    not = true;
                }
            }
            if (not) {
                System.err.println("pos num    anal    diff");
                for (int i = 0; i < gr.length; i++) {
                    double eq = MolGeom.doubleEquals(gradient[i], gr[i]);
                    System.err.println(i + " " + gr[i] + " " + gradient[i] + " " + eq + " " + gradient[i] / gr[i] + " " + (gradient[i] - gr[i]));
                }
                throw new UnsupportedOperationException("Gradient error!!");
            }
        }

    }

    public abstract void fillStatus();

    public ChangeCorrector getChangeCorrector() {
        // Returns the proposed change unaltered.
        return new ChangeCorrector() {

            @Override
            public double[] correct(double[] change) {
                return change;
            }
        };
    }

    /**
     * Wraps an angle difference into [-π, π] by whole turns. For example, 4 becomes 4 - 2π ≈
     * -2.283.
     */
    static double angleDiff(double d) {
        while (d > Math.PI) {
            d -= 2 * Math.PI;
        }
        while (d < -Math.PI) {
            d += 2 * Math.PI;
        }
        if (Math.abs(d) > Math.PI) {
            throw new UnsupportedOperationException("d: " + MolGeom.forHumans(d));
        }
        return d;
    }
}
