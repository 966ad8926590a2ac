package beldetia.marvin.modules;

import beldetia.marvin.modelling.debug.debugPrintout;

import java.util.BitSet;

/**
 * Function minimization by conjugate gradients (Polak-Ribiere directions, line search by
 * bracketing and golden section) for the 3D optimizers: a subclass gives the function
 * {@link #f(double[])} and its gradient {@link #df(double[])}.
 */
public abstract class Optimization {

    /** The debug printer, or null. */
    debugPrintout debug = null;
    /** Maximum number of conjugate gradient iterations. */
    int ITMAX_frprmin = 200;
    /** Whether the analytic gradient is used; otherwise a numeric one. */
    boolean Use_Derivatives = true;

    /**
     * Keeps the tolerance test meaningful when both function values are near zero.
     */
    private static final double EPS = 1.0e-10;
    /**
     * The golden section fraction (3 - sqrt 5) / 2.
     */
    private static final double GOLD = 0.3819660;

    /** The function to minimize. */
    abstract double f(double[] x);

    /** The gradient of the function. */
    abstract double[] df(double[] x);

    private double[] gradient(double[] x) {
        if (Use_Derivatives) {
            return df(x);
        }
        double[] g = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double xi = x[i];
            // Central difference with step 1e-6. x is changed only during f and restored before
            // the next coordinate.
            x[i] = xi + 1e-6;
            double fp = f(x);
            x[i] = xi - 1e-6;
            double fm = f(x);
            x[i] = xi;
            g[i] = (fp - fm) / 2e-6;
        }
        return g;
    }

    /**
     * Minimizes the function from p, which gets the minimum.
     * @param p the start point, overwritten with the minimum
     * @param ftol relative tolerance of the function value
     * @param iter gets the number of iterations in its first element
     * @param timeLimitSec time limit in seconds, 0 or less for none
     * @return the function value at the minimum
     */
    double frprmin(double[] p, double ftol, int[] iter, long timeLimitSec) {
        // Seconds are converted to milliseconds; without a limit the deadline is never reached.
        long end = timeLimitSec > 0 ? System.currentTimeMillis() + timeLimitSec * 1000 : Long.MAX_VALUE;
        int n = p.length;
        double fp = f(p);
        double[] xi = gradient(p);
        double[] g = new double[n];
        double[] h = new double[n];
        for (int j = 0; j < n; j++) {
            // The first direction is steepest descent.
            g[j] = -xi[j];
            xi[j] = h[j] = g[j];
        }
        for (int its = 1; its <= ITMAX_frprmin; its++) {
            iter[0] = its;
            double fret = lineMinimize(p, xi, fp);
            // Stops on a small relative decrease: with ftol 1e-6 and values near 100, a change of
            // at most 1e-4.
            if (2.0 * Math.abs(fret - fp) <= ftol * (Math.abs(fret) + Math.abs(fp) + EPS)
                || System.currentTimeMillis() > end) {
                return fret;
            }
            fp = fret;
            xi = gradient(p);
            double gg = 0, dgg = 0;
            for (int j = 0; j < n; j++) {
                gg += g[j] * g[j];
                // Polak-Ribiere numerator: g holds the negated old gradient, so this is (new -
                // old)·new.
                dgg += (xi[j] + g[j]) * xi[j];
            }
            // A zero old gradient means the last point was already stationary.
            if (gg == 0.0) {
                return fp;
            }
            // A negative ratio is clamped to 0, which restarts along steepest descent.
            double gam = Math.max(0, dgg / gg);
            for (int j = 0; j < n; j++) {
                g[j] = -xi[j];
                xi[j] = h[j] = g[j] + gam * h[j];
            }
        }
        return fp;
    }

    /** Minimizes along the direction d from p; p moves to the minimum, d becomes the step. */
    private double lineMinimize(double[] p, double[] d, double fp) {
        double norm = 0;
        for (double v : d) {
            norm += v * v;
        }
        norm = Math.sqrt(norm);
        if (norm == 0) {
            return fp;
        }
        double a = 0, fa = fp;
        // The first trial step is at most the whole direction and moves the point by at most 0.5 *
        // sqrt(n).
        double b = Math.min(1.0, 0.5 / norm * Math.sqrt(p.length)), fb = along(p, d, b);
        // Halved until the function decreases or the step becomes negligible.
        while (fb > fa && b > 1e-12) {
            b *= 0.5;
            fb = along(p, d, b);
        }
        double c = 2 * b, fc = along(p, d, c);
        // Doubled, up to 50 times, while the function keeps falling, to bracket the minimum.
        for (int k = 0; k < 50 && fc < fb; k++) {
            a = b;
            fa = fb;
            b = c;
            fb = fc;
            c = 2 * c;
            fc = along(p, d, c);
        }
        double lo = fb <= fa ? a : 0, hi = c;
        double x1 = lo + GOLD * (hi - lo), x2 = hi - GOLD * (hi - lo);
        double f1 = along(p, d, x1), f2 = along(p, d, x2);
        for (int k = 0; k < 40 && hi - lo > 1e-7 * (Math.abs(lo) + Math.abs(hi) + 1e-10); k++) {
            if (f1 < f2) {
                hi = x2;
                x2 = x1;
                f2 = f1;
                x1 = lo + GOLD * (hi - lo);
                f1 = along(p, d, x1);
            } else {
                lo = x1;
                x1 = x2;
                f1 = f2;
                x2 = hi - GOLD * (hi - lo);
                f2 = along(p, d, x2);
            }
        }
        double t = f1 < f2 ? x1 : x2, ft = Math.min(f1, f2);
        // Without improvement p and d stay unchanged; the returned fp makes frprmin see no change
        // and stop.
        if (ft > fp) {
            return fp;
        }
        for (int j = 0; j < p.length; j++) {
            // d becomes the step actually taken.
            d[j] *= t;
            p[j] += d[j];
        }
        return ft;
    }

    private double along(double[] p, double[] d, double t) {
        // Trial points go into a new array so that p is untouched during the search.
        double[] x = new double[p.length];
        for (int j = 0; j < p.length; j++) {
            x[j] = p[j] + t * d[j];
        }
        return f(x);
    }

    /**
     * A function of coordinates that an optimizer minimizes through line functions.
     */
    public interface FunctionOptimization {
        /** Evaluates the function; the flags choose energy, gradient, numeric gradient. */
        double GetFunction(BitSet flags);

        /** @return the gradient array */
        double[] getGradientsScratch();

        /** @return the variables, filled with the current coordinates */
        double[] getVariablesScratch();

        /** @return the debug printer, or null */
        debugPrintout getDebug();

        /** @return the number of variables of one atom */
        int GetBlockSize();

        /** @return the function at the variables moved by x along the direction */
        double GetXFunction(double x, double[] direction);

        /** @return the derivative of the line function at x */
        double GetDFunction(double x, double[] direction);
    }
}
