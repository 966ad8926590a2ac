/*
 * Serves in-memory documents in array order through a cursor, pos, which nextDoc and skipRecord
 * advance by one and the seek methods set directly. The cursor also serves as the count of records
 * read so far, and because nothing is streamed, any index can be revisited.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * A document source of documents held in memory.
 */
public class ArrayMDocSource extends MDocSource {

    private final MDocument[] docs;
    private int pos;

    /**
     * @param docs the documents
     */
    public ArrayMDocSource(MDocument[] docs) {
        // The array is copied, so later changes to the caller's array do not change the sequence;
        // the documents themselves are shared.
        this.docs = docs.clone();
    }

    public MDocument nextDoc() {
        return pos < docs.length ? docs[pos++] : null;
    }

    public boolean skipRecord() {
        if (pos < docs.length) {
            ++pos;
            return true;
        }
        return false;
    }

    public boolean isRewindable() {
        return true;
    }

    public void seekRecord(int index, MProgressMonitor monitor) throws EOFException {
        // An index equal to the length is allowed and puts the cursor at the end, so nextDoc then
        // returns null.
        if (index > docs.length) {
            throw new EOFException("There are " + docs.length + " documents, not " + index);
        }
        pos = index;
    }

    protected void seekVisitedRecord(int index) {
        pos = index;
    }

    public boolean isEndReached() {
        return pos >= docs.length;
    }

    public int getRecordCount() {
        return pos;
    }

    public int getRecordCountMax() {
        return docs.length;
    }

    public int estimateNumRecords() {
        return docs.length;
    }
}
