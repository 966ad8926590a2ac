/*
 * Wraps a forward-only document source so that it can be read again from an earlier index. Each
 * document pulled from the source is stored under its index in a map, and the map drops its oldest
 * entries once it holds more than the cache size. A read position replays stored documents until
 * it catches up with the count read so far. Seeking within the documents already read only moves
 * that position, while seeking further calls seekForward.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes a source that reads forward only rewindable: the documents read are kept, the most
 * recent ones up to a number, so that the source can go back to them.
 */
public class RewindableMDocSource extends MDocSource {

    private final MDocSource source;
    /**
     * Keyed by the index at which each document was read, so a position below read may point to an
     * entry that has already been dropped.
     */
    private final Map<Integer, MDocument> kept;
    /**
     * Number of documents pulled from source; pos is the index that nextDoc returns next and never
     * exceeds read.
     */
    private int read;
    private int pos;
    private boolean end;

    /**
     * @param source the source read forward
     * @param cacheSize the most documents kept for going back
     */
    public RewindableMDocSource(MDocSource source, final int cacheSize) {
        this.source = source;
        // Insertion order with removal after each put: with cacheSize 3 and documents 0 to 4 read,
        // only 2, 3 and 4 remain. A cacheSize of 0 drops each document as soon as it is stored.
        this.kept = new LinkedHashMap<Integer, MDocument>(16, 0.75f, false) {
            private static final long serialVersionUID = 1L;

            protected boolean removeEldestEntry(Map.Entry<Integer, MDocument> e) {
                return size() > cacheSize;
            }
        };
    }

    public MDocument nextDoc() throws IOException {
        // When pos is behind read, the document is replayed from the map and is not read from the
        // source.
        if (pos < read) {
            MDocument d = kept.get(pos);
            if (d == null) {
                throw new IOException("Document " + pos + " is no longer kept");
            }
            ++pos;
            return d;
        }
        if (end) {
            return null;
        }
        MDocument d = source.nextDoc();
        if (d == null) {
            end = true;
            return null;
        }
        kept.put(read++, d);
        pos = read;
        return d;
    }

    public boolean skipRecord() throws IOException {
        return nextDoc() != null;
    }

    public boolean isRewindable() {
        return true;
    }

    public void seekRecord(int index, MProgressMonitor monitor) throws EOFException, IOException {
        // An index equal to read only sets pos, so the next nextDoc reads from the source.
        if (index <= read) {
            seekVisitedRecord(index);
            return;
        }
        pos = read;
        if (seekForward(index, monitor, read, null) < index) {
            throw new EOFException("The source has " + read + " documents, not " + index);
        }
    }

    protected void seekVisitedRecord(int index) throws IOException {
        if (index < read && !kept.containsKey(index)) {
            throw new IOException("Document " + index + " is no longer kept");
        }
        pos = index;
    }

    public boolean isEndReached() {
        return end;
    }

    public int getRecordCount() {
        return pos;
    }

    public int getRecordCountMax() {
        return read;
    }

    public int estimateNumRecords() {
        return end ? read : source.estimateNumRecords();
    }

    public void close() throws IOException {
        source.close();
    }
}
