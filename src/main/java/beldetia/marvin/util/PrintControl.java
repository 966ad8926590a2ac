package beldetia.marvin.util;

/**
 * A print job of a viewer: printing to a device, to PDF, or a preview.
 * The viewer creates it by class name, hands it the content, lets it ask its
 * settings and then prints.
 */
public interface PrintControl {
    /**
     * Sets what is printed.
     * @param content the viewer panel
     * @throws ClassCastException if the content is not of the kind printed
     */
    void setContent(Object content) throws ClassCastException;

    /**
     * Asks the settings of the job.
     * @param type 0 the selected cell, 1 the visible cells, 2 all records
     * @throws CancelPrintException if the job is canceled
     */
    void initSettings(int type) throws CancelPrintException;

    /**
     * Prints.
     */
    void doPrint();
}
