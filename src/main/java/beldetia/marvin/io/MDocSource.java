package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * A source of molecule documents read one after the other, such as a file.
 */
public abstract class MDocSource {

    /**
     * Reads the next document.
     * @return the document, or null at the end
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Skips the next document.
     * @return false at the end
     */
    public abstract boolean skipRecord() throws IOException;

    /** @return true if the source can go back to documents read before */
    public abstract boolean isRewindable();

    /**
     * Goes to a document.
     * @param index document number, from 0
     * @param monitor progress monitor, or null
     */
    public abstract void seekRecord(int index, MProgressMonitor monitor)
            throws EOFException, IOException;

    /**
     * Goes back to a document already read.
     * @param index document number, from 0
     */
    protected abstract void seekVisitedRecord(int index) throws IOException;

    /** @return true if the last document was read */
    public abstract boolean isEndReached();

    /** @return the number of the next document, from 0 */
    public abstract int getRecordCount();

    /** @return the highest document number reached */
    public abstract int getRecordCountMax();

    /** @return the estimated number of documents, or -1 if unknown */
    public abstract int estimateNumRecords();

    /**
     * Skips forward to a document.
     * @param index the document number to reach
     * @param monitor progress monitor, or null
     * @param min lowest value shown by the monitor
     * @param text message shown by the monitor, or null
     * @return the document number reached (less than index at the end)
     */
    protected int seekForward(int index, MProgressMonitor monitor, int min, String text)
            throws IOException {
        int n = getRecordCount();
        if (n < index && isRewindable() && index <= getRecordCountMax()) {
            seekVisitedRecord(index);
            return index;
        }
        if (monitor != null) {
            monitor.initProgressMonitor(text, min, index);
        }
        while (n < index && skipRecord()) {
            n = getRecordCount();
            if (monitor != null && monitor.setProgressValue(n)) {
                break;
            }
        }
        return getRecordCount();
    }

    /**
     * Gets the label a viewer shows with a document of this source.
     * @param index the document number
     * @param doc the document
     * @return the name of the document's molecule, or "" if it has none
     */
    public String getDocLabel(int index, MDocument doc) {
        beldetia.struc.MoleculeGraph g = doc != null ? doc.getMainMoleculeGraph() : null;
        String name = g instanceof beldetia.struc.Molecule ? ((beldetia.struc.Molecule) g).getName() : null;
        return name != null ? name : "";
    }

    /**
     * Closes the source.
     */
    public void close() throws IOException {
    }
}
