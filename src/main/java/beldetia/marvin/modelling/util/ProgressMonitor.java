package beldetia.marvin.modelling.util;

/**
 * Receives the progress of a modelling calculation: its range, its current value, its end.
 */
public interface ProgressMonitor {

    /** Starts a new range of progress from 0 to max. */
    void init(int max);

    /** Sets the current progress. */
    void set(int progress);

    /** Ends the progress. */
    void close();
}
