package beldetia.marvin.modelling.util;

/**
 * Something that a long calculation asks, now and then, whether it should stop.
 */
public interface SimpleCanceller {

    /**
     * @return true if the calculation should stop
     */
    boolean isCancelled();
}
