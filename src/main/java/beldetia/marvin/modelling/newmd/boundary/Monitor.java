package beldetia.marvin.modelling.newmd.boundary;

/**
 * Watches a repeated piece of work, for example the steps of a dynamics run: told when each one
 * starts and stops.
 */
public interface Monitor {

    /**
     * Called when each piece of work begins; stop() follows at its end.
     */
    void start();

    void stop();
}
