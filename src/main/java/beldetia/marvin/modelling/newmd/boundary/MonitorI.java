package beldetia.marvin.modelling.newmd.boundary;

/**
 * Watches an iterative piece of work: told when it starts and, at its stop, how many iterations
 * it took.
 */
public interface MonitorI {

    void start();

    /**
     * iterations is the count the finished work took.
     */
    void stop(int iterations);
}
