package beldetia.calculations.training;

import beldetia.calculations.Ionizer;
import beldetia.struc.Molecule;

/**
 *
 * A Predictor class for the prediction of values related to the atoms
 * of molecules (inc. molecular values).
 *
 */
public class AtomicContributionBasedPredictor implements Predictor<Molecule, double[]> {
	/**
	 * pre and post processor objects to process a molecule and
	 * its prediction
	 */
	protected Preprocessor<Molecule> preprocessor = null;
	/**
	 * pre and post processor objects to process a molecule and
	 * its prediction
	 */
	protected  AtomicContributionBasedPostProcessor postprocessor = null;
	/**
	 * stores temporary data and processes on it.
	 */
	protected final AtomicContributionBasedPrediction prediction;

	/**
	 * Construct a Predictor object with an AtomicContributionBasedPredictionAlgorithm,
	 * an AtomicContributionBasedTrainingModel and an AtomicContributionBasedPreProcessor.
	 */
	public AtomicContributionBasedPredictor() {
		// Default wiring: the linear algorithm with the atomic contribution model.
		this(new AtomicContributionBasedPrediction(new AtomicContributionBasedPredictionAlgorithm(), new AtomicContributionBasedTrainingModel()));
	}

	/**
	 * Construct a Predictor object with the given prediction implementation. The default
	 * preprocessor is the chemical preprocessor (hydrogens are put to the implicit form).
	 * @param predictionImplementation the prediction implementation to use
	 */
	protected AtomicContributionBasedPredictor(AtomicContributionBasedPrediction predictionImplementation) {
		this.prediction = predictionImplementation;
		setPreprocessor(new AtomicContributionBasedPreProcessor());
	}


	/**
	 * Predict a property values of atoms of molecule parameter.
        * @param molecule : source molecule
        * @param parentTitration ionizer object for better inputs
        * @param atomIndex : atom index
        * @param descriptorFlag : recreate the descriptors (true : yes / false : no)
        * @return the predicted increment of the atom
        */
	protected double predictAtomicIncrement(Molecule molecule, Ionizer parentTitration, int atomIndex,boolean descriptorFlag) {
		// Preprocessing clones the molecule, so atomIndex must refer to the same atom order in the
		// copy.
		Molecule pm = (preprocessor == null)
				? molecule
				: preprocessor.preprocess(molecule);
		// With descriptorFlag false, the descriptors cached from the previous molecule are reused;
		// only pass false for the same molecule.
		if(descriptorFlag == true)
			prediction.createDescriptors(pm, parentTitration);
		double result = prediction.getIncrementOf(atomIndex);
		if (postprocessor != null) 
			result = postprocessor.postprocess(pm, atomIndex, result);

		return result;
	}
	
	/**
	 * Predict the atomic increments of molecule's atoms
	 * @param molecule : source molecle
	 * @return the atom increments value of source molecule
	 */
	public double[] predictAtomicIncrements(Molecule molecule){
		Molecule pm = (preprocessor == null)
				? molecule
				: preprocessor.preprocess(molecule);
		this.prediction.createDescriptors(pm,null); //the descriptors are created and put to this prediction object
		// Sized from the preprocessed molecule, whose atoms the descriptors cover.
		double[] result = new double[pm.getAtomCount()];
		for(int i=0 ; i < pm.getAtomCount() ; i++){
			result[i] = prediction.getIncrementOf(i);
			if (postprocessor != null) 
				result[i] = postprocessor.postprocess(pm, i, result[i]);
		}
		return result;
	}
	
	
	/**
	 * Set a new training result to the model. (No more need for calculation)
	 * @param trainingresults 
	 */	
	@Override
	public void setTrainingResults(double[] trainingresults) {
		prediction.trainingResults = trainingresults;
	}

	@Override
	public double predict(Molecule model) {
		Molecule pm = (preprocessor != null)
				? preprocessor.preprocess(model)
				: model;
		prediction.item = pm;

		double result = Double.NaN;

		// Any failure in prediction or postprocessing yields NaN instead of an exception.
		try {
			result = prediction.call();

			if (postprocessor != null) {
				result = postprocessor.postprocess(pm, result);
			}
		} catch (Exception ex) {
		}

		return result;
	}
	
	/**
	 * Set custom preprocessor object to this Predictor object.
	 * <a href="Preprocessor.html">Preprocessor interface documentation</a>.
	 * @param prep is custom Preproccessor object, example 
	 *    my.modelingpackage.training.preprocessor.CustomPreprocessor
	 */
	public void setPreprocessor(Preprocessor<Molecule> prep) {
		this.preprocessor = prep;
	}

	public Preprocessor<Molecule> getPreprocessor() {
		return preprocessor;
	}

	/**
	 * Set custom postprocessor object.
	 * <a href="Postprocessor.html">Postprocessor interface documentation</a>.
	 * @param postp is custom postprocessor object
	 */
	public void setPosprocessor(AtomicContributionBasedPostProcessor postp) {
		this.postprocessor = postp;
	}

	public Postprocessor<Molecule> getPostprocessor() {
		return postprocessor;
	}

	/**
	 * Obtain the used prediction algorithm of this Predictor.
     	* @return PredictionAlgorithm : prediction algorithm
	 */
	public PredictionAlgorithm<double[]> getPredictionAlgorithm() {
		return prediction.algorithm;
	}


	/**
	 * Defines that only the trainable site should predict.
	 * <a href="PredictionAlgorithm.html">PredictionAlgorithm interface documentation</a>.
	 * @param predictOnlyPreMarkedForTrainingSites isMarkedForTraining if true else all site
	 */
	@Override
	public void setPredictOnlyTrainables(boolean predictOnlyPreMarkedForTrainingSites) {
		this.prediction.predictOnlytrainables = predictOnlyPreMarkedForTrainingSites;
	}

	/**
	 * Tells is this Predictor object configured to predict only the trainable site or all.
	 * Returns true if only the trainable sites are predicted, else false.
	 */
	@Override
	public boolean isPredictOnlyTrainables() {
		return prediction.predictOnlytrainables;
	}
	
	/*
	 * Implementation objects
	 */

	public static class AtomicContributionBasedPrediction extends FuturePredictor.Prediction<Molecule, double[]> {

		protected double[][] atomicDescriptors;

		public AtomicContributionBasedPrediction(PredictionAlgorithm<double[]> predictionAlgorithm, TrainingModel<Molecule> trainingModel) {
			super(predictionAlgorithm, trainingModel);
		}

		protected void createDescriptors(Molecule molecule, Ionizer parentTitration) {
			
			// Descriptors are requested for all atoms unless only trainable sites are predicted.
			atomicDescriptors = ((AtomicContributionBasedTrainingModel) model).getDescriptorsByAtomId(molecule, !predictOnlytrainables, parentTitration);
		}

		protected double getIncrementOf(int atomIndex) {
			// NaN until createDescriptors has run.
			if (atomicDescriptors == null) {
				return Double.NaN;
			}
			// Coefficients are reapplied on every call, so a later setTrainingResults takes
			// effect.
			algorithm.setCoefficients(trainingResults);

			return algorithm.predict(atomicDescriptors[atomIndex]);
		}
	}//class AtomicContributionBasedPrediction

}//CLASS
