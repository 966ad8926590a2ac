package beldetia.calculations;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

abstract class FunctionArea implements GradientOptimization.FunctionToMinimize {

    /**
     * A value of -1 makes the minimiser maximise; setMax switches the sign.
     */
    double sign = 1.0; //Ha maximum a célunk, akkor -1
    double[] variables = new double[3];
    double[] gradient = new double[3];

    /**
     * the piecewise cubic scale function:
     * s(x) = 1 ; x < 0
     * s(x) = 0 ; r <= x
     * three cubic pieces on [0, r/4), [r/4, 3r/4) and [3r/4, r)
     *
     * @param x
     * @param r
     * @return s(x)
     */
    static double scale(double x, double r) {
        if (x < 0) {
            return 1.0;
        }
        double ret = 0.0;

        // The factor 16/(3r^3) makes the first piece fall from 1 at x=0 to 11/12 at x=r/4.
        double cubic = x * x * x * 16.0 / (3.0 * r * r * r);

        // r is assumed to be positive. For x >= r no branch runs, so the result is 0.
        if (x >= 0 && x < r / 4.0) {
            ret = 1.0 - cubic;
        } else if (x >= r / 4.0 && x < 3.00 / 4.00 * r) {
            ret = cubic + 8.0 / (r * r) * x * x * (-1.0) + 2.0 / r * x + 2.0 / (2.4);
        } else if (x >= 3.0 / 4.0 * r && x < r) {
            ret = (-1.0) * cubic + 16.0 / (r * r) * x * x * (1.0) + 16.0 / r * (-1.0) * x + 16.0 / 3.0;
        }


        // Small negative values from rounding are clamped to 0. Only larger ones are reported, and
        // the function never returns a negative value.
        if (ret < 0) {
            if (ret < -0.000000000001) {
                System.err.println("[INFO] scale < 0 scale=");
            }
            ret = 0;
        }
        return ret;
    }

    /**
     * the derivative of the scale function by x, with c = 16/r^3:
     * 0 ; x < 0
     * -c*x*x ; 0 <= x && x < r/4
     * c*x*x - c*x*r + 2/r ; r/4 <= x && x < 3*r/4
     * -c*x*x + 2*c*x*r - 16/r ; 3*r/4 <= x && x < r
     * 0 ; r <= x
     *
     * @param x
     * @param r
     * @return s'(x), never positive
     */
    static double scaleGrad(double x, double r) {
        double ret = 0.0;

        // This is 16x^2/r^3; the middle and last branches turn it into the formulas listed above
        // by using r/x.
        double cubic = 16.0 / (r * r * r) * x * x;

        if (x < 0) {
            ret = 0.0;
        } else if (x >= 0 && x < r / 4.0) {
            ret = (-1.0) * cubic;
        } else if (x >= r / 4.0 && x < 3.00 / 4.00 * r) {
            ret = cubic + (-1.0) * cubic * r / (x) + 2.0 / (r);
        } else if (x >= 3.0 / 4.0 * r && x < r) {
            ret = (-1.0) * cubic + (1.0) * 2.0 * cubic * r / (x) + (-1.0) * 16.0 / (r);
        }


        // Any positive value is clamped to 0 so the slope is never positive, as documented.
        if (ret > 0.0) {
            ret = 0.0;
        }

        return ret;
    }

    /**
     * is the method called during the minimization
     *
     * @return time to exit if the minimization is chanceless
     */
    public boolean isCancelled() {
        return false;
    }

    public double[] getVariables() {
        return variables;
    }

    public double[] getNumericDerivate(double[] ret) {
        // central difference approximation
        double h = 1e-5;
        for (int i = 0; i < ret.length; ++i) {
            double param = variables[i];
            variables[i] = param + h;
            setVariables(variables);
            double fph = getFunctionValue();
            variables[i] = param - h;
            setVariables(variables);
            double fmh = getFunctionValue();
            variables[i] = param;
            ret[i] = (fph - fmh) / (2 * h);
            setVariables(variables);
        }
        return ret;
    }

    /**
     * create the output representation of the whole set of the molecules
     * with the minimum energy solution
     * @return the output molecule
     */
    public abstract Molecule outputAsMol();


    public void print(String name) {
    }

    public void print() {
    }

    void setMax(boolean isMax) {
        if (isMax) {
            sign = -1.0;
        } else {
            sign = 1.0;
        }
    }

    public double getSign() {
        return sign;
    }

}
