/*
 * Predicts with a fitted linear model, so setCoefficients must be called before predict.
 */
package beldetia.calculations.training.pls;

import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.marvin.modelling.linalg.JLinAlg;

public class PLSPredictionAlgorithm implements PredictionAlgorithm<double[]> {
    double[] coeff;

    public double predict(double[] descriptors) {
        // The last coefficient is the intercept, matching the weights-then-intercept array from
        // PLSFittingAlgorithm.
        return JLinAlg.VDot(coeff, descriptors) + coeff[coeff.length - 1];
    }

    public void setCoefficients(double[] coefficients) {
        coeff = new double[coefficients.length];
        System.arraycopy(coefficients, 0, coeff, 0, coeff.length);
    }

    public float getProgress() {
        return 0f;
    }
}
