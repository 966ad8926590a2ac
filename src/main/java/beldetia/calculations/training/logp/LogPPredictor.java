package beldetia.calculations.training.logp;

import beldetia.calculations.training.Predictor;
import beldetia.struc.Molecule;

public interface LogPPredictor extends Predictor<Molecule, double[]> {

	/**
	 * IONIC keeps charges (but those of charge-separated nitro groups and N-oxides, which get their
	 * N=O form in every type). NEUTRAL, TRUE and AMPHOTER neutralize before aromatizing. NONE skips
	 * preprocessing.
	 */
	public static enum MethodType {
		IONIC, NEUTRAL, TRUE, AMPHOTER, NONE
	};

	/**
	 * Four weights in the order used by the postprocessor's methodWeights array.
	 */
	public void setWeightOfMethods(double atomicWeight, double molAbrahamWeight,
			double scaledAbrahamParWeight, double myMethodWeight);

	public void setCloridIonConcentration(double d);

	public void setNaKIonConcentration(double d);

	public void setLogPMethod(LogPPredictor.MethodType methodType);

	public double[] predictAtomicIncrements(Molecule structure);

	public double[][] predictAtomicIncrements(Molecule... molecules);

	public double[] predict(Molecule... molecules);

	public int getThreadCount();

	public double[] predictStructuralIncrement(Molecule... molecules);

}
