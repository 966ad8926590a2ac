package beldetia.marvin.modelling.util;

/**
 * Told each time an optimization step updates the coordinates or evaluates the function.
 */
public interface Pinger {

    /** Called on each event. */
    void ping();
}
