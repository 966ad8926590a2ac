/*
 * Builds cross validators for the atomic contribution based model: each thread gets its own SVD
 * fitter, training model and prediction algorithm, and the three lists go to the CrossValidator
 * with one shared FullMatrix indexer.
 */
package beldetia.calculations.training;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory of Crossvalidator creation.
 */
public class ValidatorFactory {
	
	public static <TT, CT> CrossValidator<Molecule, double[]> createAtomicContributionBasedCrossValidator() {
		// Uses the processor count the JVM reports as the thread count.
		return createAtomicContributionBasedCrossValidator(Runtime.getRuntime().availableProcessors());
	}
	
	public static CrossValidator<Molecule, double[]> createAtomicContributionBasedCrossValidator(int threads) {
		List fzrList = new ArrayList();
		List tmList = new ArrayList();
		List pzrList = new ArrayList();
		// Each pass adds one object to each list, so the three lists stay the same length; zero or
		// fewer threads leaves them empty.
		for (int count = 0; count < threads; count++) {
			fzrList.add(new SVDFitting());
			tmList.add(new AtomicContributionBasedTrainingModel());
			pzrList.add(new AtomicContributionBasedPredictionAlgorithm());
		}
		FullMatrix indexer = new FullMatrix(300);
		return new CrossValidator<>(fzrList, tmList, indexer, pzrList);
	}
}
