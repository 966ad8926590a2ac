/*
 * Runs cross-validation of the logP training on preprocessed molecules. add preprocesses each
 * structure and stores it next to its experimental value, and call takes a snapshot of the
 * experimental values. getPredictedValue then holds out one row, trains a fresh trainer on the
 * remaining rows and predicts the held-out molecule. moleculeSet must stay index-aligned with the
 * rows the base class stores, because predictions look molecules up by row index.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.CrossValidator;
import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.MatrixWrapper;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class LogPCrossValidator extends CrossValidator<Molecule, double[]> {

	protected LogPCrossValidator(int threadCount) {
		super(new LogPCrossValidationTask(threadCount));
	}

	/**
	 * The molecule is appended only when the base class accepts the pair, which keeps moleculeSet
	 * at the same positions as the descriptor rows and experimental values.
	 */
	@Override
	public boolean add(Molecule structure, double clogP) {
		Molecule preProcessedMol = ((LogPCrossValidationTask) crossValidation
				.getTask()).preProcessor.preprocess(structure);
		if (super.add(preProcessedMol, clogP)) {
			((LogPCrossValidationTask) crossValidation.getTask()).moleculeSet
					.add(preProcessedMol);
			return true;
		}
		return false;
	}

	protected static class LogPCrossValidationTask extends
			CrossValidationTask<Molecule, double[]> {

		protected ArrayList<Molecule> moleculeSet = new ArrayList<Molecule>();
		private LogPPredictionPreProcessor preProcessor = new LogPPredictionPreProcessor();
		private ArrayList<Double> postProcessedExpValues = new ArrayList<Double>();

		public LogPCrossValidationTask(int threadCount) {
			super(new ArrayList<>(),
					new ArrayList<>(), new FullMatrix(300),
					new ArrayList<>());
			this.threadCount = threadCount;
			trainingModels.add(new LogPUserModel());
		}

		/**
		 * Copies the experimental values before the base run, so every getPredictedValue call
		 * starts from the current full list.
		 */
		@Override
		public double[] call() throws Exception {
			postProcessedExpValues.clear();
			for (int i = 0; i < experimentalValues.size(); i++) {
				postProcessedExpValues.add(experimentalValues.get(i));
			}
			return super.call();
		}

		@Override
		protected double getPredictedValue(int index, int modelIndex) {
			LogPTrainer OS = LogPTrainerFactory.createLogPTrainer();
			// Assigned from the prediction below; a failure in training or prediction is kept
			// and rethrown by call().
			double predValue = -1;
			MatrixWrapper osWappedData = new MatrixWrapper(descriptorMatrix);
			List<Double> expVals = new ArrayList<Double>();
			expVals.addAll(postProcessedExpValues);
			osWappedData.setState(index, false);
			// Because index is an int, List.remove removes by position, so the loop below can pair
			// entry i with wrapper row i.
			expVals.remove(index);
			try {
				for (int i = 0; i < osWappedData.getRowCount(); i++) {
					OS.add(osWappedData.getRow(i),
							expVals.get(i).doubleValue());
				}
				double[] results = OS.getResults();

				// Only the fourth weight is non-zero and the IONIC method is set before the
				// trained coefficients are applied to the held-out molecule.
				LogPPredictor pred = LogPPredictorFactory.createLogPPredictor(1);
				pred.setWeightOfMethods(0, 0, 0, 1);
				pred.setLogPMethod(LogPPredictor.MethodType.IONIC);
				pred.setTrainingResults(results);
				predValue = pred.predict(moleculeSet.get(index));
			} catch (Exception e) {
				failure = e;
			}

			return predValue;
		}
	}

}
