package beldetia.marvin.modelling.debug;

/**
 * Traces a 3D cleaning run: hands out IDs for printers and saved files, records the current
 * task and reports exceptions.
 */
public class Tracer {

    private static int lastID = 0;

    private int taskID = 1;
    private boolean showStackTraces = false;
    private boolean closed = false;

    /**
     * @return a new ID, unique in this run, made of a counter and the time
     */
    public static synchronized String getNewID() {
        lastID++;
        return "T" + lastID + "_" + System.currentTimeMillis();
    }

    /**
     * @param showStackTraces whether debug output shows where each line was printed
     */
    public Tracer(boolean showStackTraces) {
        this.showStackTraces = showStackTraces;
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
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
