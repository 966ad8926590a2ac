package beldetia.marvin.modelling.util;

/**
 * A canceller that holds one flag. It is set by set(); reset() clears it again only if the
 * canceller was made resettable.
 */
public class CancellerImpl implements Canceller {

    /**
     * Volatile, so a cancel set on one thread is seen by a calculation polling isCancelled on
     * another.
     */
    private volatile boolean cancelled = false;
    private final boolean resettable;

    /**
     * @param resettable whether reset() clears a cancel
     */
    public CancellerImpl(boolean resettable) {
        this.resettable = resettable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void set() {
        cancelled = true;
    }

    public void reset() {
        // A canceller that is not resettable stays cancelled for good once set.
        if (resettable) {
            cancelled = false;
        }
    }
}
