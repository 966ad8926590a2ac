package beldetia.calculations.training.logp;

/**
 * Creates logP predictors.
 */
public class LogPPredictorFactory {

    private LogPPredictorFactory() {
    }

    /**
     * Creates a logP predictor.
     * @param threadCount the number of threads: 1 (or less) gives a single predictor, more a
     *        {@link ParallelLogPPredictor} with that many predictors
     * @return the predictor
     */
    public static LogPPredictor createLogPPredictor(int threadCount) {
        // A threadCount of 0 or below also gives the single predictor. Only a count of 2 or more
        // builds the parallel one.
        return threadCount <= 1 ? new LogPPredictorImpl() : new ParallelLogPPredictor(threadCount);
    }
}
