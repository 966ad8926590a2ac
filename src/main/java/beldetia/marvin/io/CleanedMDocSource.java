package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.io.IOException;

/**
 * A document source whose molecules get new coordinates (are cleaned) in a dimension as they
 * are read.
 */
public class CleanedMDocSource extends MDocSource {

    private final MDocSource source;
    private final int dim;
    private final String opts;

    /**
     * @param source the source of the documents
     * @param dim the dimension of the coordinates, 2 or 3
     * @param opts the clean options
     */
    public CleanedMDocSource(MDocSource source, int dim, String opts) {
        this.source = source;
        this.dim = dim;
        this.opts = opts;
    }

    public MDocument nextDoc() throws IOException {
        MDocument d = source.nextDoc();
        // A null document marks the end and is passed on as it is; a document without a primary
        // molecule is returned uncleaned.
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        if (m != null) {
            // The molecule is cleaned in place, so the document returned already holds the new
            // coordinates.
            m.clean(dim, opts, null);
        }
        return d;
    }

    /**
     * Skipped and sought records are not read here, so nothing is cleaned for them.
     */
    public boolean skipRecord() throws IOException {
        return source.skipRecord();
    }

    public boolean isRewindable() {
        return source.isRewindable();
    }

    public void seekRecord(int index, MProgressMonitor monitor) throws EOFException, IOException {
        source.seekRecord(index, monitor);
    }

    protected void seekVisitedRecord(int index) throws IOException {
        source.seekVisitedRecord(index);
    }

    public boolean isEndReached() {
        return source.isEndReached();
    }

    public int getRecordCount() {
        return source.getRecordCount();
    }

    public int getRecordCountMax() {
        return source.getRecordCountMax();
    }

    public int estimateNumRecords() {
        return source.estimateNumRecords();
    }

    public String getDocLabel(int index, MDocument doc) {
        return source.getDocLabel(index, doc);
    }

    public void close() throws IOException {
        source.close();
    }
}
