package beldetia.marvin.calculations;

import beldetia.calculations.training.AtomicContributionBasedPredictor;
import beldetia.calculations.training.TrainerUtils;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Parameterized prediction plugin.
 */
public class PredictorPlugin extends CalculatorPlugin {

	/**
	 * Only trainings whose id carries this prefix are offered. The prefix is hidden from users and
	 * added back when loading.
	 */
	private static final String GENERAL_TRAINING_ID_PREFIX = "general:";
	
	private static final String TRAINING_NOT_FOUND_ERROR_MSG = "Training not found. Predictions have to be trained before use.";

	// Module objects
	private AtomicContributionBasedPredictor predictor = null;

	private Molecule mol = null;

	private String trainingId = null;
	
	// Result fields
	private double result = Double.NaN;


	/**
	 * Set when the training cannot be loaded. run() and getErrorMessage() report it instead of the
	 * exception.
	 */
	private boolean predictionNotFoundError = false;

	/**
	 * Constructor.
	 * 
	 */
	public PredictorPlugin() {
		predictor = new AtomicContributionBasedPredictor();
	}


	public String getProductName() {
		return "Predictor Plugin"; 
	}
	

	@Override
	protected void setInputMolecule(Molecule mol) throws PluginException {
		this.mol = mol;
	}



	@Override
	public void setParameters(Properties p) throws PluginException {
		// Reset on every call, so a later valid training clears an earlier failure.
		predictionNotFoundError = false;
		// Two decimal places when no precision is given.
		setDoublePrecision(p.getProperty("precision", "2"));

		// "trainingid" takes priority; "type" is the fallback key for the training id.
		String t = p.getProperty("trainingid");
		if (t == null) {
			t = p.getProperty("type");
		}
		
		try {
			if(t != null)
				setTraining(t);
		}
		// the failure is reported by run() and getErrorMessage()
		catch (PluginException pe){
			predictionNotFoundError = true;
		}
	}


		
	/**
	 * Returns an array of the available parameterized prediction names.
	 * 
	 * @return the array of the available parameterized prediction names.
	 */
	public static String[] getTrainingIds(){
		List<String> allTrainingIds = Arrays.asList(TrainerUtils.getTrainingIds());
		List<String> generalTrainingIds = new ArrayList<String>();
		// Ids without the prefix are dropped, and the rest lose it: e.g. "general:abc" gives
		// "abc".
		for (String id : allTrainingIds) {
			if (id.startsWith(GENERAL_TRAINING_ID_PREFIX)){
				generalTrainingIds.add(id.substring(GENERAL_TRAINING_ID_PREFIX.length()));
			}
		}
		String[] ret = new String[generalTrainingIds.size()];
		generalTrainingIds.toArray(ret);
		return ret;
	}
	
	
	/**
	 * Sets the training that identifies the parameter file of the prediction.
	 * See {@link beldetia.marvin.calculations.PredictorPlugin#getTrainingIds()}
	 * @param trainingId the training id to be set.
	 */
	public void setTraining(String trainingId) throws PluginException {
		if (trainingId == null || trainingId.length() == 0){
			throw new PluginException("Training ID is not set.");
		}

		// The id is stored as given, with or without the prefix. It is used as the result type
		// name and the property key.
		this.trainingId = trainingId;
		String trId = trainingId;
		// Both "abc" and "general:abc" load the parameters of "general:abc".
		if (!trainingId.startsWith(GENERAL_TRAINING_ID_PREFIX)){
			trId = GENERAL_TRAINING_ID_PREFIX + trainingId;
		}

		try{
			predictor.setTrainingResults(TrainerUtils.loadParameters(trId));
		}
		catch (IOException pe){
			throw new PluginException("Cannot load parameter file for " + "training '" + trainingId + "'.", pe);
		}
	}

	/**
	 * Starts prediction.
	 * @return false if the training could not be loaded.
	 */
	public boolean run() throws PluginException {
		checkLicense();
		// No prediction is made. result keeps its previous value, NaN if none ran.
		if (predictionNotFoundError){
			return false;
		}
		result = predictor.predict(mol);
		return true;
	}

	
	/**
	 * Returns results of the prediction.
	 * @return the prediction result.
	 */
	public double getPredictedValue() {
		return result;
	}

	// ResultsProvider methods

	public Object[] getResultTypes() {
		return new Object[] {trainingId != null ? trainingId : "prediciton"};
	}

	public Object getResult(Object type, int atomIndex) throws PluginException {
		// The single molecular prediction is returned whatever type or index is asked for.
		return result;
	}

	public Object getResult(Object type, String property) throws PluginException {
		return getResult(type, 0);
	}

	public String getResultAsString(Object type, int atomIndex, Object result) throws PluginException {
		if(!(result instanceof Double)) {
			throw new PluginException("Result is not a Double object: " + result);
		}
		double d = ((Double)result).doubleValue();
		return Double.isNaN(d) ? "" : format(d);
	}

	/**
	 * Returns the input molecule with the result set as a property.
	 * @return the input molecule with the result as a property.
	 */
	public Molecule getResultMolecule() {
		mol.setProperty(trainingId, format(result));
		return mol;
	}


	@Override
	public String getErrorMessage() {
		if (predictionNotFoundError){
			return TRAINING_NOT_FOUND_ERROR_MSG;
		}
		return "";
	}

	@Override
	public void standardize(Molecule mol) {
		mol.aromatize();
	}
}
