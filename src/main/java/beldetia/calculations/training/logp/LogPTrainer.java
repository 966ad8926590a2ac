package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.TrainerUtils;
import beldetia.calculations.training.TrainingModel;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.DesEncrypter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * LogPTrainer is used to add molecule descriptor data of logP model to the {@link FittingAlgorithm}
 * so the LogPTrainer work as a train-set for the fitting algorithm. The FittingAlgoritm can be {@link beldetia.calculations.training.SVDFitting}
 * for example.
 * <p>
 * 	The saveResults method save the results of the parametes learned by the FittingAlgorithm
 *  for the used models. The number of learnable models can be set in the {@link LogPTrainerFactory}.
 *  A built-in training set can also be added with {@link #addPrimerData()}.
 */
public class LogPTrainer extends AtomicContributionBasedTrainer {
	/**
	 * Set only by addPrimerData after every built-in molecule was read, so a failed load can be
	 * retried.
	 */
	private boolean primerDataAdded = false;

    /**
     * Constructor which creates a new logp trainer with the
     * specified fitting algorithm, {@link DescriptorMatrix} and {@link TrainingModel}.
     *
     * @param fitting used fitting algorithm for creating the parameters of the models
     * @param matrix used matrix for solving the linear equation
     * @param models used models for extracting descriptor data from molecules
     * 
     * @see AtomicContributionBasedTrainer#AtomicContributionBasedTrainer(FittingAlgorithm, DescriptorMatrix, TrainingModel[])
     */
    public LogPTrainer(FittingAlgorithm<double[]> fitting, DescriptorMatrix matrix, TrainingModel<Molecule>... models) {
        super(fitting, matrix, models);
        // Both constructors install the same preprocessor, so every molecule added is neutralized
        // and standardized before descriptors are taken.
        setPreprocessor(new LogPTrainingPreProcessor());
    }
    
    /**
     * Constructor which creates a new logp trainer with the
     * specified fitting algorithm, {@link DescriptorMatrix} and {@link TrainingModel}.
     *
     * @param fitting used fitting algorithm for creating the parameters of the models
     * @param matrix used matrix for solving the linear equation
     * @param model used model for extracting descriptor data from molecules
     * 
     * @see AtomicContributionBasedTrainer#AtomicContributionBasedTrainer(FittingAlgorithm, DescriptorMatrix, TrainingModel)
     */
    public LogPTrainer(FittingAlgorithm<double[]> fitting, DescriptorMatrix matrix, TrainingModel<Molecule> model) {
        super(fitting, matrix, model);
        setPreprocessor(new LogPTrainingPreProcessor());
    }


    /**
     * Adds a new molecule to the fitting algorithm for parameter training. The logP
     * value of the molecule is fetched from the property {@code propertyName}.
     *
     * @param molecule molecule which will be added to the fitting algorithm
     * @param propertyName name of the property of the molecule which
     * specifies the logP value of the molecule.
     * @throws IllegalArgumentException if an invalid logP is found for the molecule
     */
    @Override
	public void add(Molecule molecule, String propertyName) {
        try {
            // A missing property or non-numeric text both end here; the parse failure is rethrown
            // as IllegalArgumentException and the original cause is not kept.
            add(molecule, Double.parseDouble(molecule.getProperty(propertyName)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid logP value");
        }
    }


    /**
     * Adds the molecules of the built-in training set with their logP values to train on.
     * The data is added only once.
     *
     * @return <code>true</code> if the primerdata has been added successfully,
     * <code>false</code> otherwise
     */
    public boolean addPrimerData() {
		// A second call returns false without reloading, so the built-in set is never added twice.
		if(!primerDataAdded){
			MolImporter mi = null;
			try{
				// The resource is read from the classpath; if it is absent the stream is null and
				// the failure below returns false.
				InputStream is = getClass().getResourceAsStream("/beldetia/calculations/builtInLogPTrainingSet");
				mi = new MolImporter(DesEncrypter.decrypt(is, "DECRYPTION_KEY_PLACEHOLDER"));
				Molecule b = mi.read();
				// Molecules read before a failure have already been added, yet the flag stays
				// false, so a retry adds them again.
				while(b != null){
					add(b, "logP");
					b = mi.read();
				}
				primerDataAdded = true;
			}catch(Exception e){
				return false;
	        } finally {
	        	// The importer is closed on every path, and errors from close are ignored so they
	        	// cannot hide the result.
	        	if(mi!=null){
	        		try {
	        			mi.close();
	        		} catch (Exception e) {}
	        	}
	        }
	        // Reached only when loading finished, because the catch block has already returned
	        // false.
	        return true;
		}
		return false;
    }
    
    
    /**
     * @return <code>true</code> if the primer data has been added to the trainer, <code>false</code> otherwise
     */
    public boolean isPrimerDataAdded() {
    	return primerDataAdded;
    }


    /**
     * Saves the parameters of the trained models of this trainer
     * to the file {@code prefix} in the directory {@code parentDirName}.
     *
     * @param parentDirName name of the parent directory where the result files will be written (must exist)
     * @param prefix prefix of the result files
     * @throws IOException if any problem occurred during file opening
     */
    @Override
	public void saveResults(String parentDirName, String prefix) throws IOException {
        // The file path is built as parentDirName, the platform separator, then prefix, e.g. "out"
        // and "run1" give "out/run1" on Unix.
        saveParameters(parentDirName, prefix, this);
    }

    /**
     * Saves the parameters of the trained models of this trainer
     * using the given prefix.
     *
     * @param prefix prefix of the result file
     * @throws IOException if any problem occurred during file opening
     */
    public void saveResults(String prefix) throws IOException{
        saveParameters(prefix, this);
    }

    /**
     * Returns the logP parameter files.
     *
     * @return logp parameter files
     */
    public static final File[] getParameterFiles(){
        // Every logP file lookup and save passes the type key "logp" to TrainerUtils, which keeps
        // the files of this model apart.
        return TrainerUtils.getParameterFiles("logp");
    }

    /**
     * Returns the IJC compatible logP parameter files.
     *
     * @return IJC compatible logp parameter files
     */
    public static final File[] getIJCParameterFiles(){
        // A null prefix asks TrainerUtils to locate the files automatically.
        return getIJCParameterFiles(null);
    }

    /**
     * Returns the IJC compatible logP parameter files specified by the given prefix.
     * To obtain the files automatically, use prefix <code>null</code>.
     *
     * @param prefix prefix of the parameter files
     * @return IJC compatible logp parameter files specified by the given prefix
     */
    public static final File[] getIJCParameterFiles(String prefix){
        return TrainerUtils.getIJCParameterFiles("logp", prefix);
    }

    /**
     * Returns the non IJC compatible logP parameter files.
     *
     * @return non IJC compatible logp parameter files
     */
    public static final File[] getNonIJCParameterFiles() {
        return TrainerUtils.getNonIJCParameterFiles("logp");
    }


    /**
     * Saves the parameters of trained models of a logP trainer to the file
     * given by the parent directory and the prefix.
     *
     * @param parentDirectory parent directory of the parameter file
     * @param prefix name of the parameter file without .par extension
     * @param trainer trainer which contains trained models and increments for the parameter saving
     * @throws java.io.IOException if any problem occurred during file opening
     */
    public static final void saveParameters(
    	String parentDirectory,
    	String prefix, 
    	LogPTrainer trainer
    ) throws IOException{
    	// The directory is not created here; it must already exist.
    	saveParameters(parentDirectory + File.separator + prefix, trainer);
    }

    /**
     * Saves the parameters of trained models of a logP trainer to the file
     * given by the prefix.
     *
     * @param prefix name of the parameter file without .par extension
     * @param trainer trainer which contains trained models and increments for the parameter saving
     * @throws java.io.IOException if any problem occurred during file opening
     */
    public static final void saveParameters(
    	String prefix,
    	LogPTrainer trainer
    ) throws IOException
    {
    	// Saves whatever getResults returns at call time, so the fitting should have run first.
    	saveParameters(prefix, trainer.getResults());
    }
    
    /**
     * Same path joining as the other saveParameters overloads, for an already computed parameter
     * array.
     */
    public static final void saveParameters(
    	String parentDirectory,
    	String prefix,
    	double[] parameters
    ) throws IOException
    {
    	saveParameters(parentDirectory + File.separator + prefix, parameters);
    }
    
    
    /**
     * Loads the parameters of the trained models of a LogP trainer from the file
     * given by the prefix.
     *
     * @param prefix prefix of the parameter file
     * @return set of parameter values of the trained model built from models of the trainer
     * @throws IOException if any problem occurred during file opening
     */
    public static final double[] loadParameters(String prefix) throws IOException {
        return TrainerUtils.loadParameters("logp", prefix);
    }


    /**
     * Loads the parameters of the trained models of a LogP trainer from the file
     * given by the parent directory and the prefix.
     *
     * @param basedir parent directory name where parameter file made by the given prefix is located
     * @param prefix prefix of the parameter file
     * @return set of parameter values of the trained model built from models of the trainer
     * @throws IOException if any problem occurred during file opening
     */
    public static final double[] loadParameters(String basedir, String prefix) throws IOException {
        // Same joining as saving, so a file saved with a directory and prefix can be loaded with
        // the same pair.
        return loadParameters(basedir + File.separator + prefix);
    }
    
    /**
     * Saves the parameters of trained models of a logP trainer to the file
     * defined by <code>adress</code>.
     *
     * @param adress the adress where the parameter file will be saved
     * @param parameters the table to store the increments with which every atom is characterized
     * @throws java.io.IOException if any problem occurred during file opening
     */
    public static final void saveParameters(
    	String adress,
    	double[] parameters
    ) throws IOException
    {
    	// The "logp" key must match the one used by loadParameters or saved files will not be
    	// found.
    	TrainerUtils.saveParameters("logp", adress, parameters);
    }

}
