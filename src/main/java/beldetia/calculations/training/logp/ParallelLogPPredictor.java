package beldetia.calculations.training.logp;

import beldetia.calculations.training.ParallelPredictor;
import beldetia.struc.Molecule;

/**
 *	<p>
 *		ParallelLogPPredictor multithreadedly estimates the logP values of molecule objects using logP model.
 *	</p>
 *
 *
 * @see LogPPredictor
 */
public class ParallelLogPPredictor extends ParallelPredictor<Molecule, double[]> implements LogPPredictor {

    /**
     * Creates a new instance of ParallelLogPPredictor with one thread per available processor.
     */
    public ParallelLogPPredictor() {
        this(Runtime.getRuntime().availableProcessors());
    }


    /**
     * Creates a new instance of ParallelLogPPredictor with multiple threads
     *
     * @param threads user defined number of used threads during logp prediction
     */
    public ParallelLogPPredictor(int threads) {
        this(MethodType.TRUE, threads);
    }
    
    
    /**
     * Creates a new instance of ParallelLogPPredictor with the given method type.
     *
     * @param type type of logP prediction {@link beldetia.calculations.training.logp.LogPPredictor.MethodType}
     * @param threads number of threads.
     */
    public ParallelLogPPredictor(MethodType type, int threads) {
        this(createPredictors(type, threads));
    }


    /**
     * Creates a new instance of ParallelLogPPredictor with the specified predictor objects.
     * The predictor objects are used with multiple threads without any further check of thread safety.
     *
     * @param predictors predictor objects which will be used during prediction
     */
    public ParallelLogPPredictor(LogPPredictor[] predictors) {
        super(predictors);
    }


    /**
     * Sets the weights of the methods used for logp prediction
     * in every predictor.
     *
     * @param alogpWeight weight of the AlogP values in the final logP value.
     * @param alogpsWeight weight of the AlogPS values in the final logP value
     * @param clogpWeight weight of the CLogP values in the final logP value
     * @param xlogpWeight weight of the XLogP values in the final logP value
     */
    public void setWeightOfMethods(double alogpWeight, double alogpsWeight, double clogpWeight, double xlogpWeight) {
    	// Each call is passed to every predictor so all threads compute with the same settings.
    	for (int index = 0; index < predictors.size(); index++) {
    	    ((LogPPredictor) predictors.get(index)).setWeightOfMethods(alogpWeight, alogpsWeight, clogpWeight, xlogpWeight);
    	}    	    	    	
    }
    
    public void setCloridIonConcentration(double concentration) {
    	for (int index = 0; index < predictors.size(); index++) {    		
    	    ((LogPPredictor)predictors.get(index)).setCloridIonConcentration(concentration);
    	}    	    	
    }
    
    public void setNaKIonConcentration(double concentration) {
    	for (int index = 0; index < predictors.size(); index++) {
    	    ((LogPPredictor)predictors.get(index)).setNaKIonConcentration(concentration);
    	}    	    	
    }
    
    public void setLogPMethod(LogPPredictor.MethodType logPMethod) {
    	for (int index = 0; index < predictors.size(); index++) {
    	    ((LogPPredictor)predictors.get(index)).setLogPMethod(logPMethod);
    	}    	    	
    }

    /**
     * Creates a logp predictor array of the given number with the given method type.
     *
     * @param type type of logP prediction
     * @param threads number of threads (logp predictors) in the returned array
     * @return an array of logp predictors
     */
    private static LogPPredictor[] createPredictors(MethodType type, int threads) {
        // Thread count is not clamped; zero gives an empty predictor list, which
        // predictAtomicIncrements(Molecule) cannot use.
        LogPPredictor[] predictors = new LogPPredictor[threads];
        for(int i = 0; i < predictors.length; i++){
            predictors[i] = new LogPPredictorImpl(type);
        }
        return predictors;
    }


    /**
     * Calculate atomic contributions of the logp value for a molecule
     * using the first predictor.
     *
     * @param mol molecule whose atomic contributions will be calculated
     * @return array of atomic contributions
     */
    public double[] predictAtomicIncrements(Molecule mol) {
        // Runs on the calling thread with predictor 0 only.
        return ((LogPPredictor)predictors.get(0)).predictAtomicIncrements(mol);
    }
    

    /**
     * Calculates the atomic increments of all atoms for the specified molecules.
     * The prediction is processed by multiple threads.
     *
     * @param molecules molecules whose atomic increments will be calculated
     * @return array of atomic increment arrays
     */
	public double[][] predictAtomicIncrements(final Molecule... molecules) {
	        final double[][] result = new double[molecules.length][];
	        for (int i = 0; i < result.length; ) {
	            // Molecules are processed in batches of at most one per predictor, e.g. 10
	            // molecules with 4 predictors run as 4, 4, 2.
	            Thread[] threads = new Thread[Math.min(predictors.size(), result.length - i)];
	            for (int j = 0; j < threads.length; j++, i++) {
	                final int k = i;
	                // Thread j always uses predictor j, so no predictor is shared within a batch.
	                final int l = j;
	                threads[j] = new Thread(new Runnable() {
	                    public void run() {
	                        result[k] = ((LogPPredictor)predictors.get(l)).predictAtomicIncrements(molecules[k]);
	                    }
	                });
	                threads[j].start();
	            }
	            // Every thread of a batch is joined before the next batch starts, so predictors
	            // are reused only after they finish.
	            for (int j = 0; j < threads.length; j++) {
	                try {
	                    // An interrupt is ignored and that thread is not joined again; its result
	                    // slot may still be null on return.
	                    threads[j].join();
	                } catch (InterruptedException ex) {
	                }
	            }
	        }
	        return result;
	}

    /**
     * Returns the number of predictors used as parallel threads.
     *
     * @return number of predictors
     */
    public int getThreadCount() {
    	return predictors.size();   	
    }
    

    /**
     * Estimates the structural increment for the specified molecules
     * using multiple threads.
     *
     * @param molecules molecules whose structural increments will be calculated
     * @return structural increments of the molecules
     */
	public double[] predictStructuralIncrement(final Molecule... molecules) {
        final double[] result = new double[molecules.length];
        for (int i = 0; i < result.length; ) {
            Thread[] threads = new Thread[Math.min(predictors.size(), result.length - i)];
            for (int j = 0; j < threads.length; j++, i++) {
                final int k = i;
                final int l = j;
                threads[j] = new Thread(new Runnable() {
                    public void run() {
                        // Casts to LogPPredictorImpl, so every predictor must be that class or
                        // this throws ClassCastException in the worker thread.
                        result[k] = ((LogPPredictorImpl)predictors.get(l)).predictStructuralIncrement(molecules[k]);
                    }
                });
                threads[j].start();
            }
            for (int j = 0; j < threads.length; j++) {
                try {
                    threads[j].join();
                } catch (InterruptedException ex) {
                }
            }
        }
        return result;
	}
    
}
