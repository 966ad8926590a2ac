package beldetia.calculations.training.logp;

import beldetia.calculations.training.DescriptorMatrix;
import beldetia.calculations.training.FittingAlgorithm;
import beldetia.calculations.training.FullMatrix;
import beldetia.calculations.training.SVDFitting;

import java.beans.PropertyChangeListener;

/**
 *	<p>
 *		Factory class which can be used to construct {@link LogPTrainer} instances.
 *		The LogPTrainer instances can learn optima parameter for LogP calculation of molecules.
 *	</p>
 *
 */
public class LogPTrainerFactory {

    /**
     * Creates a new instance of logp trainer with default fitting algorithm
     * and descriptor matrix and without progress listener.
     *
     * @return logp trainer object
     * @see LogPTrainerFactory#createLogPTrainer(FittingAlgorithm, DescriptorMatrix, PropertyChangeListener, int)
     * @see beldetia.calculations.training.SVDFitting
     * @see beldetia.calculations.training.FullMatrix
     */
    public static final LogPTrainer createLogPTrainer() {
        // The cast picks the listener overload; a bare null would match several overloads and not
        // compile.
        return createLogPTrainer((PropertyChangeListener) null);
    }
    
    /**
     * Creates a new logp trainer object with SVD fitting, the default descriptor matrix
     * and without property change listener.
     *
     * @param modelCount number of parallel models which will be used to learn the additive
     * increments; values less than 1 are treated as 1.
     * @return logp trainer object
     */
    public static final LogPTrainer createLogPTrainer(int modelCount) {
        // Differs from the no-argument factory only in taking the model count explicitly instead
        // of one per available processor.
        return createLogPTrainer(new SVDFitting(), new FullMatrix(300), null, modelCount);
    }

    /**
     * Creates a new logp trainer object using SVD fitting and the default
     * {@link beldetia.calculations.training.DescriptorMatrix}
     * and the property change listener which obtains the progress notification.
     *
     * @param propertyChangeListener propertyChangeListener which obtains the progress notification.
     * @return logp trainer object
     * @see #createLogPTrainer(FittingAlgorithm, PropertyChangeListener)
     * @see beldetia.calculations.training.SVDFitting
     * @see beldetia.calculations.training.FullMatrix
     * @see PropertyChangeListener
     */
    public static final LogPTrainer createLogPTrainer(PropertyChangeListener propertyChangeListener) {
        return createLogPTrainer(new SVDFitting(), propertyChangeListener);
    }

    /**
     * Constructs a new logp trainer with the given fitting algorithm with the
     * default {@link DescriptorMatrix}, without property change listener.
     *
     * @param fitting fitting algorithm which will be used to learn the parameters
     * @return logp trainer object
     * @see LogPTrainerFactory#createLogPTrainer(FittingAlgorithm, DescriptorMatrix, PropertyChangeListener, int)
     * @see beldetia.calculations.training.FullMatrix
     */
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm<double[]> fitting) {
        return createLogPTrainer(fitting, (PropertyChangeListener) null);
    }
    
    
    /**
     * Constructs a new logp trainer with the given fitting algorithm with the
     * default {@link DescriptorMatrix} and property change listener which obtains the progress notification.
     *
     * @param fitting fitting algorithm whom the logP model will be used as train set
     * @param listener the listener of the object used to notify the progress
     * @return logp trainer object
     * @see LogPTrainerFactory#createLogPTrainer(FittingAlgorithm, DescriptorMatrix, PropertyChangeListener, int)
     * @see beldetia.calculations.training.FullMatrix
     * @see PropertyChangeListener
     */
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm<double[]> fitting, PropertyChangeListener listener) {
        // 300 is the size given to the default FullMatrix here and in createLogPTrainer(int).
        return createLogPTrainer(fitting, new FullMatrix(300), listener);
    }

    
    public static final LogPTrainer createLogPTrainer(FittingAlgorithm<double[]> fitting, DescriptorMatrix matrix) {
        return createLogPTrainer(fitting, matrix, null);
    }
    
    
    /**
     * Constructs a new logp trainer with the given fitting algorithm and descriptor matrix.
     * The property change listener is can be used to obtain notifications from the trainer when
     * it makes progress.
     *
     * @param fitting fitting algorithm whom the logPmodel will be used as train set
     * @param matrix used matrix for solving the equation
     * @param listener the listener of the object used to notify the progress
     * @return logp trainer object
     * @see #createLogPTrainer(FittingAlgorithm, DescriptorMatrix, PropertyChangeListener, int)
     * @see PropertyChangeListener
     * @see FittingAlgorithm
     */
    public static final LogPTrainer createLogPTrainer(
    	FittingAlgorithm<double[]> fitting,
    	DescriptorMatrix matrix,
    	PropertyChangeListener listener)
    {
        // By default one model per available processor, so descriptor collection can use every
        // core.
        return createLogPTrainer(fitting, matrix, listener, Runtime.getRuntime().availableProcessors());
    }


    
    /**
     * Constructs a new logp trainer which has the given number of models
     * initialized with the given parameter objects.
     * The property change listener is can be used to obtain notifications from the trainer when
     * it makes progress.
     *
     * @param fitting fitting algorithm of which the model used in descriptor based training
     * @param matrix used matrix for solving the equation
     * @param listener the listener of the object used to notify the progress
     * @param modelCount the number of parallel models which will be used to collect
     * descriptor data. If the given value is less than 1, 1 will be assigned
     * @return logp trainer object
     * @see PropertyChangeListener
     * @see FittingAlgorithm
     */
    public static final LogPTrainer createLogPTrainer(
    	FittingAlgorithm<double[]> fitting,
    	DescriptorMatrix matrix,
    	PropertyChangeListener listener,
    	int modelCount)
    {
        // Counts below 1 become 1, so the trainer always has at least one model.
        LogPUserModel[] LogPUserModels = new LogPUserModel[Math.max(modelCount, 1)];
        for(int i = 0; i < LogPUserModels.length; i++){
            // Each model is a separate instance, so parallel workers do not share model state.
            LogPUserModels[i] = new LogPUserModel();
        }
        LogPTrainer trainer = new LogPTrainer(fitting, matrix, LogPUserModels);
        if(listener != null){
            // Only "Progress" events reach the listener; other property changes are not forwarded.
            trainer.addPropertyChangeListener("Progress", listener);
        }
        return trainer;
    }
    
}
