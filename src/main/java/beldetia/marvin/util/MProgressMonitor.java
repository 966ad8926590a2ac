package beldetia.marvin.util;

/**
 * Progress display of a long task.
 */
public interface MProgressMonitor {

    /**
     * Starts a task.
     * @param text message shown
     * @param min lowest value
     * @param max highest value
     */
    void initProgressMonitor(String text, int min, int max);

    /**
     * @param value the current value
     * @return true if the user cancelled the task
     */
    boolean setProgressValue(int value);

    /** @return the highest value */
    int getMaximum();

    /** @param maximum the highest value */
    void setMaximum(int maximum);

    /** @return true if the user cancelled the task */
    boolean isCanceled();

    /** @return the monitor of a sub-task, or null */
    MProgressMonitor getChild();

    /** @return nesting level of this monitor */
    int getLevel();

    /** @return true if the progress dialog is shown */
    boolean isDialogVisible();

    /** @return a new monitor of the same kind, or null */
    MProgressMonitor newInstance();
}
