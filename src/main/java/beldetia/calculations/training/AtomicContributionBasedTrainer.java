/*
 * Trains atomic-contribution models on molecules through ParallelTrainer; both constructors set
 * AtomicContributionBasedPreProcessor once the superclass is built. Values can be added by
 * molecule property name, and results are saved through TrainerUtils.
 */
package beldetia.calculations.training;

import beldetia.struc.Molecule;

import java.io.IOException;

public class AtomicContributionBasedTrainer extends ParallelTrainer<Molecule, double[]> {

	public AtomicContributionBasedTrainer(FittingAlgorithm<double[]> algorithm,	DescriptorMatrix matrix, TrainingModel<Molecule>... models) {
        super(algorithm, matrix, models);
        setPreprocessor(new AtomicContributionBasedPreProcessor());
    }

    public AtomicContributionBasedTrainer(FittingAlgorithm<double[]> algorithm, DescriptorMatrix matrix, TrainingModel<Molecule> model) {
        super(algorithm, matrix, model);
        setPreprocessor(new AtomicContributionBasedPreProcessor());
    }

    /**
     * Reads the named property and parses it as a double; a non-numeric value surfaces as
     * IllegalArgumentException rather than NumberFormatException.
     */
    public void add(Molecule item, String valName) {
		try {
			add(item, Double.parseDouble(item.getProperty(valName)));
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid molecular property value.");
		}
	}
   
	public void saveResults(String path, String filename) throws IOException {
		TrainerUtils.saveParameters(path, filename, this);
	}    
    
}//CLASS
