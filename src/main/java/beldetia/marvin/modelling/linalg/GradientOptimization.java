package beldetia.marvin.modelling.linalg;

import beldetia.marvin.modelling.linalg.internals.ChangeCorrector;

/**
 * Minimizes a function of many variables with its gradient: limited-memory BFGS directions and
 * a backtracking line search. A step is scaled down so that no component exceeds the maximal
 * step component; the run ends when the root mean square of the gradient falls below its limit,
 * when the function asks to stop, or after the iteration limit.
 */
public class GradientOptimization {

    /**
     * A function that the optimizer minimizes. Its variables are read and set as one array.
     */
    public interface FunctionToMinimize {

        /** @return the current variables; the optimizer does not change the returned array */
        double[] getVariables();

        /**
         * Sets the variables.
         * @return false if the function can't take them
         */
        boolean setVariables(double[] variables);

        /** @return the function value at the current variables */
        double getFunctionValue();

        /** @return the gradient at the current variables */
        double[] getFunctionGradient();

        /** @return true if the optimization should stop */
        boolean isCancelled();

        /** Prints the state of the function (debugging). */
        void print();

        /** Prints the state of the function with a title (debugging). */
        void print(String title);
    }

    /**
     * Thrown when the function gives a value or gradient that is not a finite number.
     */
    public static class GradientOptimizationException extends Exception {

        public GradientOptimizationException(String message) {
            super(message);
        }
    }

    /**
     * Only the newest seven pairs of step and gradient change are kept, and the oldest is dropped
     * first.
     */
    private static final int MEMORY = 7;
    /**
     * A retry after a failed line search also uses up one iteration.
     */
    private static final int MAX_ITERATIONS = 2000;
    private static final int MAX_LINE_SEARCH_STEPS = 40;
    /**
     * Sufficient decrease: with fx = 10, slope = -50 and alpha = 1, a point is accepted only when
     * its value is at most 9.995.
     */
    private static final double ARMIJO = 1e-4;

    private final FunctionToMinimize f;
    private double gradientRMSLimit = 1e-4;
    private double maxStepComponent = 1.0;
    private ChangeCorrector changeCorrector = null;
    private int verboseLevel = 0;
    private int innerSteps = 0;
    private boolean converged = false;

    /**
     * @param f the function to minimize
     */
    public GradientOptimization(FunctionToMinimize f) {
        this.f = f;
    }

    /** Sets the root mean square of the gradient below which the minimum counts as found. */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** Sets the largest change of one variable in one step. */
    public void setMaxStepComponent(double max) {
        maxStepComponent = max;
    }

    /** Sets the corrector that the change of the variables passes before it is learned from. */
    public void setChangeCorrector(ChangeCorrector corrector) {
        changeCorrector = corrector;
    }

    /** Sets how much is printed: 0 nothing, 1 the result, 2 every step. */
    public void setVerboseLevel(int level) {
        verboseLevel = level;
    }

    /**
     * @return the number of points tried so far in the current line search before the one being
     *         set: 0 at the first point of each line search
     */
    public int getNumberOfInnerSteps() {
        return innerSteps;
    }

    /** @return whether the last run found a point where the gradient is below the limit */
    public boolean isOptimizationConverged() {
        return converged;
    }

    /**
     * Runs the minimization from the function's current variables; the function is left at the
     * best point found.
     * @return false if it was cancelled or the function refused a point, true otherwise
     * @throws GradientOptimizationException if the function value or gradient is not finite
     */
    public boolean run() throws GradientOptimizationException {
        converged = false;
        innerSteps = 0;
        // Own copies, so that later sets on the function do not change them.
        double[] x = f.getVariables().clone();
        int n = x.length;
        double fx = f.getFunctionValue();
        double[] g = f.getFunctionGradient().clone();
        check(fx, g);
        double[][] s = new double[MEMORY][];
        double[][] y = new double[MEMORY][];
        double[] rho = new double[MEMORY];
        int stored = 0;
        for (int iter = 0; iter < MAX_ITERATIONS; iter++) {
            // Tested before the cancel check and before any step. A start already below the limit
            // converges without any change.
            if (rms(g) < gradientRMSLimit) {
                converged = true;
                break;
            }
            if (f.isCancelled()) {
                return false;
            }
            double[] d = direction(g, s, y, rho, stored);
            double slope = V.dot(d, g);
            // Written as !(slope < 0) so that a NaN slope also triggers the restart.
            if (!(slope < 0)) {
                // not a descent direction: start again along the negative gradient
                stored = 0;
                d = V.dot(-1, g);
                slope = V.dot(d, g);
            }
            double maxComp = 0;
            for (int i = 0; i < n; i++) {
                maxComp = Math.max(maxComp, Math.abs(d[i]));
            }
            // The whole direction is scaled, so it keeps its direction. A largest component of 4
            // with a maximum of 1.0 gives alpha 0.25.
            double alpha = maxComp > maxStepComponent ? maxStepComponent / maxComp : 1.0;
            double[] xNew = new double[n];
            double fNew = fx;
            boolean accepted = false;
            for (innerSteps = 0; innerSteps < MAX_LINE_SEARCH_STEPS; innerSteps++) {
                for (int i = 0; i < n; i++) {
                    xNew[i] = x[i] + alpha * d[i];
                }
                // A refused point ends the run at once, returning false.
                if (!f.setVariables(xNew)) {
                    return false;
                }
                fNew = f.getFunctionValue();
                // A NaN value counts as not lower. Each failure halves alpha, for at most 40
                // tries.
                if (!Double.isNaN(fNew) && fNew <= fx + ARMIJO * alpha * slope) {
                    accepted = true;
                    break;
                }
                alpha /= 2;
            }
            // Outside a line search the count reads 0.
            innerSteps = 0;
            if (!accepted) {
                // no lower point along the direction: go back to the best point
                f.setVariables(x);
                // Called for its effect on the function; the value at x is already known.
                f.getFunctionValue();
                // With no history, the failed step was already along the negative gradient, so the
                // run stops. Otherwise the history is dropped and the step is retried from x.
                if (stored == 0) {
                    break;
                }
                stored = 0;
                continue;
            }
            double[] gNew = f.getFunctionGradient().clone();
            check(fNew, gNew);
            // Read back rather than taken from xNew, so the step learned from is the one the
            // function actually took.
            double[] xRead = f.getVariables().clone();
            double[] sk = V.minus(xRead, x);
            if (changeCorrector != null) {
                // The corrector changes only the learned step, not the point reached.
                sk = changeCorrector.correct(sk);
            }
            double[] yk = V.minus(gNew, g);
            double sy = V.dot(sk, yk);
            // Pairs with too little curvature are not stored, which keeps rho positive and finite.
            if (sy > 1e-12) {
                if (stored == MEMORY) {
                    // Memory is full, so the pairs shift down by one to drop the oldest.
                    System.arraycopy(s, 1, s, 0, MEMORY - 1);
                    System.arraycopy(y, 1, y, 0, MEMORY - 1);
                    System.arraycopy(rho, 1, rho, 0, MEMORY - 1);
                    stored--;
                }
                s[stored] = sk;
                y[stored] = yk;
                rho[stored] = 1 / sy;
                stored++;
            }
            if (verboseLevel > 1) {
                System.err.println("step " + iter + " f=" + fNew + " gradRMS=" + rms(gNew));
            }
            // The next line search starts from the read-back variables.
            x = xRead;
            fx = fNew;
            g = gNew;
        }
        if (verboseLevel > 0) {
            System.err.println("Optimization " + (converged ? "converged" : "not converged")
                    + ", f=" + fx + " gradRMS=" + rms(g));
        }
        // Returns true even without convergence; isOptimizationConverged tells the two cases
        // apart.
        return true;
    }

    /** The two-loop recursion of L-BFGS: the approximate inverse Hessian times minus g. */
    private static double[] direction(double[] g, double[][] s, double[][] y, double[] rho,
                                      int stored) {
        // With no stored pairs both loops are empty, and the direction is minus g.
        double[] q = V.dot(-1, g);
        double[] a = new double[stored];
        for (int i = stored - 1; i >= 0; i--) {
            a[i] = rho[i] * V.dot(s[i], q);
            V.minusWriteBackToa(q, V.dot(a[i], y[i]));
        }
        // Scaled by the newest pair only, and only when a pair is stored.
        if (stored > 0) {
            V.dotWriteBackToA(V.dot(s[stored - 1], y[stored - 1]) / V.dot(y[stored - 1]), q);
        }
        for (int i = 0; i < stored; i++) {
            double b = rho[i] * V.dot(y[i], q);
            V.plusWriteBackToa(q, V.dot(a[i] - b, s[i]));
        }
        return q;
    }

    private static double rms(double[] g) {
        // An empty gradient counts as 0, so a problem with no variables converges at once.
        return g.length == 0 ? 0 : Math.sqrt(V.dot(g) / g.length);
    }

    private static void check(double fx, double[] g) throws GradientOptimizationException {
        // Infinite values throw just as NaN does.
        if (Double.isNaN(fx) || Double.isInfinite(fx)) {
            throw new GradientOptimizationException("Function value is not a number: " + fx);
        }
        for (int i = 0; i < g.length; i++) {
            if (Double.isNaN(g[i]) || Double.isInfinite(g[i])) {
                throw new GradientOptimizationException("Gradient component " + i + " is not a number");
            }
        }
    }
}
