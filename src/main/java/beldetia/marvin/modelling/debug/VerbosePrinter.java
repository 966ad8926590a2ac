package beldetia.marvin.modelling.debug;

/**
 * Prints the progress of a calculation in nested levels of detail.
 */
public interface VerbosePrinter {

    void print(String s);

    void print(String s, String s2);

    /**
     * Opens a more detailed level under this one.
     * @param title title of the new level
     * @return the printer of the new level
     */
    VerbosePrinter incDetail(String title);

    /**
     * As incDetail(String), with a flag that concerns the next print of the new level.
     */
    VerbosePrinter incDetail(String title, boolean suppressNextPrint);

    void close(String title, String s2);

    void close(String title);

    void close();

    boolean isClosed();
}
