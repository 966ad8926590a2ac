package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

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
        // The target is ahead of the current position but was reached before, so a rewindable
        // source jumps straight to it instead of skipping again.
        if (n < index && isRewindable() && index <= getRecordCountMax()) {
            seekVisitedRecord(index);
            return index;
        }
        if (monitor != null) {
            // The monitor shows the range from min up to the target index.
            monitor.initProgressMonitor(text, min, index);
        }
        // The loop stops at the end of the source, or when the monitor returns true; the result is
        // then below index.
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
        // Only a Molecule carries a name here; any other graph kind gives "".
        String name = g instanceof beldetia.struc.Molecule ? ((beldetia.struc.Molecule) g).getName() : null;
        return name != null ? name : "";
    }

    /**
     * Reads the main molecule of the next document that has one.
     * @return the molecule, or null at the end of the source
     * @throws IOException if the source can't be read
     */
    protected Molecule nextMolecule() throws IOException {
        // Documents without a primary molecule are passed over; only the end of the source gives
        // null.
        for (MDocument doc; (doc = nextDoc()) != null;) {
            if (doc.getPrimaryMolecule() != null) {
                return doc.getPrimaryMolecule();
            }
        }
        return null;
    }

    /**
     * Gives an iterator over the main molecules of the documents left in this source. It shares
     * the reading position with the source and reads one document ahead; documents without a
     * molecule are skipped, and a read error ends the iteration and is kept.
     * @return the iterator
     */
    public MoleculeIterator getMoleculeIterator() {
        return new MoleculeIterator() {
            private Throwable error;
            // The first molecule is read as soon as the iterator is made, so making it already
            // takes a document from the source. error is declared first so that it is still null
            // during this read.
            private Molecule next = readNext();

            private Molecule readNext() {
                try {
                    // After an error nothing more is read, so the iteration stays ended.
                    return error == null ? nextMolecule() : null;
                } catch (IOException | RuntimeException e) {
                    error = e;
                    return null;
                }
            }

            public boolean hasNext() {
                return next != null;
            }

            public Molecule next() {
                Molecule m = next;
                // Past the end, next() returns null instead of throwing.
                if (m != null) {
                    next = readNext();
                }
                return m;
            }

            public double estimateProgress() {
                int n = estimateNumRecords();
                // Gives 1 when nothing is left and 0 when the estimate is -1 or 0; otherwise 50
                // read of 200 gives 0.25, capped at 1 when the estimate is too low.
                return next == null ? 1 : n > 0 ? Math.min(1, (double) getRecordCount() / n) : 0;
            }

            public Throwable getThrowable() {
                return error;
            }
        };
    }

    /**
     * Closes the source.
     */
    public void close() throws IOException {
    }
}
