/*
 * Predicts logP as the dot product of a descriptor vector with the trained coefficients. Element 0
 * is first zeroed in the caller's array, so its coefficient never contributes, and a NaN result is
 * flagged through isValidResult.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPredictionAlgorithm;
import beldetia.calculations.training.Stat;

public class LogPPredictionAlgorithm extends
		AtomicContributionBasedPredictionAlgorithm {

	protected boolean validResult = true;
	protected Ionizer ionizer;

	protected boolean isValidResult() {
		return validResult;
	}

	protected void setIonizer(Ionizer ionizer) {
		this.ionizer = ionizer;
	}

	@Override
	public double predict(double[] dependentVariableVector) {
		if (dependentVariableVector.length > 0 && dependentVariableVector[0] != 0.0) {
			dependentVariableVector[0] = 0.0;
		}
		double result = Stat.multiply(dependentVariableVector, coefficients);
		validResult = !Double.isNaN(result);
		return result;
	}

}
