/*
 * Drives GradientOptimization through the Rosenbrock test function and checks the text form of
 * JLinAlg.Matrix. The optimizer works through the FunctionToMinimize calls, reading and setting
 * variables, asking for values and gradients and polling isCancelled. Rosenbrock counts its value
 * calls so that cancelAfter can stop a run after a set number of evaluations, and its nan flag
 * tests how a non-number is handled. After a run, the test reads f.x directly as the point the
 * optimizer last set.
 */
package beldetia.marvin.modelling.linalg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The minimizer that force fields, alignment and conformer searches run through, and the matrix
 * text form that stored models use.
 */
public class GradientOptimizationTest {

    /** Rosenbrock's function, its minimum at (1, 1); nan makes every value NaN. */
    static class Rosenbrock implements GradientOptimization.FunctionToMinimize {
        /**
         * The usual starting point (-1.2, 1), on the far side of the curved valley from the
         * minimum.
         */
        double[] x = {-1.2, 1.0};
        boolean nan = false;
        int cancelAfter = -1;
        int calls = 0;

        public double[] getVariables() {
            // Both getVariables and setVariables clone, so the optimizer and this object never
            // share an array.
            return x.clone();
        }

        public boolean setVariables(double[] v) {
            x = v.clone();
            return true;
        }

        public double getFunctionValue() {
            // Only value calls are counted, so cancelAfter limits function evaluations, not
            // gradient calls.
            calls++;
            double a = 1 - x[0];
            double b = x[1] - x[0] * x[0];
            return nan ? Double.NaN : a * a + 100 * b * b;
        }

        public double[] getFunctionGradient() {
            double b = x[1] - x[0] * x[0];
            // At (-1.2, 1): b = 1 - 1.44 = -0.44, so the gradient is (-4.4 - 211.2, -88) =
            // (-215.6, -88); at (1, 1) it is (0, 0).
            return new double[] {-2 * (1 - x[0]) - 400 * x[0] * b, 200 * b};
        }

        public boolean isCancelled() {
            // A negative cancelAfter disables cancelling; with 3, cancelling starts at the fourth
            // value call.
            return cancelAfter >= 0 && calls > cancelAfter;
        }

        public void print() {
        }

        public void print(String title) {
        }
    }

    @Test
    public void findsTheMinimumWithCappedSteps() throws Exception {
        Rosenbrock f = new Rosenbrock();
        GradientOptimization o = new GradientOptimization(f);
        o.setGradientRMSLimit(1e-6);
        // Caps each coordinate's change per step at 0.5, which keeps the steep gradient at the
        // start from throwing the point far away.
        o.setMaxStepComponent(0.5);
        assertTrue(o.run());
        assertTrue(o.isOptimizationConverged());
        assertArrayEquals(new double[] {1, 1}, f.x, 1e-4);
    }

    @Test
    public void stopsWhenCancelledAndRefusesNaN() throws Exception {
        Rosenbrock f = new Rosenbrock();
        f.cancelAfter = 3;
        GradientOptimization o = new GradientOptimization(f);
        // A cancelled run returns false and does not count as converged.
        assertFalse(o.run());
        assertFalse(o.isOptimizationConverged());

        Rosenbrock g = new Rosenbrock();
        g.nan = true;
        try {
            new GradientOptimization(g).run();
            fail("NaN accepted");
        } catch (GradientOptimization.GradientOptimizationException e) {
            // A NaN value must raise GradientOptimizationException whose message contains "not a
            // number".
            assertTrue(e.getMessage().contains("not a number"));
        }
    }

    @Test
    public void matrixSurvivesItsTextForm() {
        JLinAlg.Matrix m = new JLinAlg.Matrix(new double[][] {{1, 2.5}, {-3, 4}});
        // The string constructor must parse what toString writes, including a fraction and a
        // negative entry.
        JLinAlg.Matrix back = new JLinAlg.Matrix(m.toString());
        assertEquals(2.5, back.getElement(0, 1), 0);
        assertEquals(-3, back.getElement(1, 0), 0);
    }
}
