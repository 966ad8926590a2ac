package beldetia.marvin.modelling.util;

/**
 * A stopwatch that sums the time between start and stop calls.
 */
public class Stopper {

    private final String name;
    private long elapsed = 0;
    /**
     * -1 marks a stopwatch that is not running.
     */
    private long startedAt = -1;

    /**
     * Creates a stopwatch that runs from now.
     */
    public Stopper() {
        this(true, "Stopper");
    }

    /**
     * @param started whether the stopwatch runs from now
     * @param name name used by toString
     */
    public Stopper(boolean started, String name) {
        this.name = name;
        if (started) {
            start();
        }
    }

    /**
     * Starts (or continues) measuring; does nothing if it already runs.
     */
    public void start() {
        // A second start keeps the running period, so no time is lost or counted twice.
        if (startedAt < 0) {
            startedAt = System.currentTimeMillis();
        }
    }

    /**
     * Stops measuring and adds the time since the last start.
     * @return the elapsed time in milliseconds
     */
    public long stop() {
        if (startedAt >= 0) {
            // For example, a start at 1000 ms and a stop at 1250 ms add 250 ms; stopping a stopped
            // watch adds nothing.
            elapsed += System.currentTimeMillis() - startedAt;
            startedAt = -1;
        }
        return elapsed;
    }

    /**
     * @return the time measured so far in milliseconds, the running period included
     */
    public long getElapsedTime() {
        // Reads a running watch without stopping it.
        return elapsed + (startedAt >= 0 ? System.currentTimeMillis() - startedAt : 0);
    }

    public String toString() {
        return name + ": " + getElapsedTime() + " ms";
    }
}
