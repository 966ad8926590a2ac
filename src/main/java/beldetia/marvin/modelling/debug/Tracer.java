package beldetia.marvin.modelling.debug;

/**
 * Traces a 3D cleaning run: hands out IDs for printers and saved files, records the current
 * task and reports exceptions.
 */
public class Tracer {

    /**
     * Shared by all tracers. Only getNewID changes it, under the class lock, so two threads never
     * get the same counter value.
     */
    private static int lastID = 0;

    private int taskID = 1;
    private boolean showStackTraces = false;
    private boolean closed = false;
    private debugPrintout debug = null;
    private boolean extensiveDebug = false;

    /**
     * @return a new ID, unique in this run, made of a counter and the time
     */
    public static synchronized String getNewID() {
        lastID++;
        // The counter keeps IDs apart within one millisecond, and the time keeps them apart across
        // runs. The third call gives "T3_" followed by the milliseconds.
        return "T" + lastID + "_" + System.currentTimeMillis();
    }

    /**
     * @param showStackTraces whether debug output shows where each line was printed
     */
    public Tracer(boolean showStackTraces) {
        this.showStackTraces = showStackTraces;
    }

    /**
     * @param showStackTraces whether debug output shows where each line was printed
     * @param debug the debug printer of the run, or null
     * @param extensiveDebug whether the detailed steps (each bond angle asked) are printed too
     */
    public Tracer(boolean showStackTraces, debugPrintout debug, boolean extensiveDebug) {
        this(showStackTraces);
        this.debug = debug;
        this.extensiveDebug = extensiveDebug;
    }

    /** @return the debug printer of the run, or null */
    public debugPrintout getDebug() {
        return debug;
    }

    /** @return whether the detailed steps are printed too */
    public boolean getExtensiveDebug() {
        // False whenever there is no printer, so a caller that checks this can print the detailed
        // steps without a null check.
        return extensiveDebug && debug != null;
    }

    public boolean isShowStackStraces() {
        return showStackTraces;
    }

    /**
     * Marks that the run went on to another task.
     */
    public void changeTaskID(int taskID) {
        this.taskID = taskID;
    }

    /**
     * Prints the exception with the task it happened in.
     */
    public void reportException(Throwable t) {
        System.err.println("Exception in task " + taskID + ": " + t);
        if (showStackTraces) {
            t.printStackTrace();
        }
    }

    /**
     * Ends the trace; further reports still print.
     */
    public void close() {
        // Only sets the flag. reportException never reads it, so reports made after close still
        // print.
        closed = true;
        if (debug != null) {
            debug.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
