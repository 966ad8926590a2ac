package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;

/**
 * Uniform cubic B-spline of four guide points, sampled for the ribbons: the curve runs from
 * near the second guide point to near the third.
 */
public class RibbonBSpline {

    /** Basis weights of the four guide points at each sample. */
    private static float[][] weights = new float[0][];

    private RibbonBSpline() {
    }

    /**
     * Computes the basis weights for a number of samples.
     * @param samples the number of segments; samples + 1 points are made
     */
    public static synchronized void bsSetup(int samples) {
        // Replaces the shared table, so a later setup with another count changes what bsLine
        // reads; both methods lock the class so a setup never runs in the middle of sampling.
        weights = new float[samples + 1][4];
        for (int i = 0; i <= samples; ++i) {
            // t runs from 0 to 1; with samples 0 the float division 0/0 gives NaN instead of
            // throwing.
            float t = (float) i / samples;
            float t2 = t * t;
            float t3 = t2 * t;
            // The four weights sum to 1 at every t: at t=0 they are 1/6, 4/6, 1/6, 0 and at t=1
            // they are 0, 1/6, 4/6, 1/6, which is why the curve runs near guide points two and
            // three.
            weights[i][0] = (1 - t) * (1 - t) * (1 - t) / 6;
            weights[i][1] = (3 * t3 - 6 * t2 + 4) / 6;
            weights[i][2] = (-3 * t3 + 3 * t2 + 3 * t + 1) / 6;
            weights[i][3] = t3 / 6;
        }
    }

    /**
     * Samples the spline of the first four guide points (set up first by
     * {@link #bsSetup(int)} for the same number of samples).
     * @param guide the guide point vectors (GeomCalc handles)
     * @param samples the number of segments
     * @param out receives samples + 1 new vector handles, owned by the caller
     */
    public static synchronized void bsLine(int[] guide, int samples, int[] out) {
        // samples must not exceed the count of the last bsSetup, and guide must hold at least four
        // handles.
        for (int i = 0; i <= samples; ++i) {
            float x = 0;
            float y = 0;
            float z = 0;
            for (int k = 0; k < 4; ++k) {
                x += weights[i][k] * GeomCalc.getX(guide[k]);
                y += weights[i][k] * GeomCalc.getY(guide[k]);
                z += weights[i][k] * GeomCalc.getZ(guide[k]);
            }
            out[i] = GeomCalc.newVector(x, y, z);
        }
    }
}
