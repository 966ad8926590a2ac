package beldetia.marvin.view;

import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The records (documents) a viewer shows, read from a document source on
 * demand and kept in a cache of limited capacity. The records are numbered from
 * the offset of the source on, at most a given number of them. Listeners learn
 * when a record is read and when the known number of records changes.
 */
public class MDocStorage {

    /**
     * Told about the records of a storage.
     */
    public interface Listener {
        /**
         * A record was read.
         * @param storage the storage
         * @param mdoc its document
         * @param docIndex its index
         */
        void docProduced(MDocStorage storage, MDocument mdoc, int docIndex);

        /**
         * The number of known records changed.
         * @param storage the storage
         * @param newSize the new number
         * @param sizeFix the change
         */
        void storageSizeChanged(MDocStorage storage, int newSize, int sizeFix);

        /**
         * All records of the source are known.
         * @param storage the storage
         */
        void storageSizeFinalized(MDocStorage storage);
    }

    /**
     * Thrown when a record is not there or cannot be read.
     */
    public static class RecordUnavailableException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param message what record and why
         * @param cause the read error, or null
         */
        public RecordUnavailableException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown when the user cancels reading a record.
     */
    public static class CancellationException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * @param message what was canceled
         */
        public CancellationException(String message) {
            super(message);
        }
    }

    private MDocSource source;
    private int offset;
    private int maxRecords;
    private int size;
    private final StoredRecordArray records = new StoredRecordArray(0);
    /** The cached record indexes, least recently used first. */
    private final LinkedHashMap<Integer, Boolean> used = new LinkedHashMap<Integer, Boolean>(16, 0.75f, true);
    private int cacheCapacity;
    private int fixed = -1;
    private Listener[] listeners = new Listener[0];
    private MFieldAccessor fieldAccessor;
    private final MolPainterCommon painterCommon = new MolPainterCommon();

    /**
     * Creates an empty storage with unlimited cache.
     */
    public MDocStorage() {
    }

    /**
     * Sets the source of the records; the cached ones are dropped.
     * @param src the source, or null
     * @param offset the number of the source's first record that is record 0 here
     * @param maxrec the most records taken, 0 or less for all
     */
    public synchronized void setDocSource(MDocSource src, int offset, int maxrec) {
        source = src;
        this.offset = offset;
        maxRecords = maxrec;
        records.unsetElements(0, records.size());
        used.clear();
        setSize(0);
    }

    /** @return the source of the records, or null */
    public MDocSource getDocSource() {
        return source;
    }

    /** @return the number of the source's record that is record 0 here */
    public int getOffset() {
        return offset;
    }

    /** @return the number of records known */
    public int getSize() {
        return size;
    }

    /**
     * Sets the number of records known; records beyond it are dropped from the cache.
     * @param n the number
     */
    public void setSize(int n) {
        int old;
        synchronized (this) {
            old = size;
            size = n;
            records.setSize(n);
            for (Iterator<Integer> it = used.keySet().iterator(); it.hasNext();) {
                if (it.next() >= n) {
                    it.remove();
                }
            }
        }
        if (old != n) {
            for (Listener l : listeners) {
                l.storageSizeChanged(this, n, n - old);
            }
        }
    }

    /** @return the most records kept in memory, 0 for no limit */
    public int getCacheCapacity() {
        return cacheCapacity;
    }

    /**
     * Sets the most records kept in memory; the least recently used go first.
     * @param n the capacity, 0 for no limit
     */
    public synchronized void setCacheCapacity(int n) {
        cacheCapacity = n;
        evict();
    }

    /**
     * Keeps a record in memory whatever the cache capacity (the record being edited).
     * @param index the record, -1 for none
     */
    public synchronized void setFixed(int index) {
        fixed = index;
    }

    /** @return the field accessor of the records' data fields, or null */
    public MFieldAccessor getFieldAccessor() {
        return fieldAccessor;
    }

    /** @param acc the field accessor of the records' data fields */
    public void setFieldAccessor(MFieldAccessor acc) {
        fieldAccessor = acc;
    }

    /** @return the listeners */
    public Listener[] getListeners() {
        return listeners.clone();
    }

    /** @param ls the listeners, replacing the earlier ones */
    public void setListeners(Listener[] ls) {
        listeners = ls != null ? ls.clone() : new Listener[0];
    }

    /**
     * Returns the main document of a record, reading it if it is not in memory.
     * @param index the record
     * @return the document
     * @throws RecordUnavailableException if there is no such record or it cannot be read
     */
    public MDocument getMainDoc(int index) throws RecordUnavailableException {
        try {
            return getDoc(index, null, null);
        } catch (CancellationException e) {
            throw new RecordUnavailableException("Reading record " + index + " was canceled", e);
        }
    }

    /**
     * Returns a document of a record, reading the record if it is not in memory.
     * @param index the record
     * @param field the structure field of the record, null for its main document (the only one
     *        kept here)
     * @param pm the progress monitor of the reading, or null
     * @return the document
     * @throws RecordUnavailableException if there is no such record or it cannot be read
     * @throws CancellationException if the user cancels the reading
     */
    public MDocument getDoc(int index, String field, MProgressMonitor pm)
            throws RecordUnavailableException, CancellationException {
        if (field != null) {
            throw new RecordUnavailableException("Record " + index + " has no structure field " + field, null);
        }
        MDocument doc;
        synchronized (this) {
            StoredRecord sr = cached(index);
            if (sr != null) {
                return sr.doc;
            }
            if (source == null || index < 0 || (maxRecords > 0 && index >= maxRecords)) {
                throw new RecordUnavailableException("Record " + index + " is not available", null);
            }
            try {
                if (source.getRecordCount() != offset + index) {
                    source.seekRecord(offset + index, pm);
                }
                if (pm != null && pm.isCanceled()) {
                    throw new CancellationException("Reading record " + index + " was canceled");
                }
                doc = source.nextDoc();
            } catch (EOFException e) {
                throw new RecordUnavailableException("Record " + index + " is beyond the end", e);
            } catch (IOException e) {
                throw new RecordUnavailableException("Cannot read record " + index, e);
            }
            if (doc == null) {
                throw new RecordUnavailableException("Record " + index + " is beyond the end", null);
            }
            if (index >= records.size()) {
                records.setSize(index + 1);
            }
            records.set(index, new StoredRecord(doc));
            used.put(index, Boolean.TRUE);
            evict();
        }
        for (Listener l : listeners) {
            l.docProduced(this, doc, index);
        }
        if (index >= size) {
            setSize(index + 1);
        }
        return doc;
    }

    /**
     * Returns a document if its record is in memory.
     * @param index the record
     * @param field the structure field, null for the main document
     * @return the document, or null if the record is not in memory
     */
    public synchronized MDocument getCachedDoc(int index, String field) {
        StoredRecord sr = field == null ? cached(index) : null;
        return sr != null ? sr.doc : null;
    }

    /**
     * Returns the indexes of the records in memory.
     * @return the indexes, ascending
     */
    public synchronized int[] getCachedDocIndices() {
        List<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < records.size(); ++i) {
            if (records.get(i) != null) {
                l.add(i);
            }
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; ++i) {
            r[i] = l.get(i);
        }
        return r;
    }

    /**
     * Returns the painter of a record in memory, made on first use.
     * @param index the record
     * @param field the structure field, null for the main document
     * @return the painter, or null if the record is not in memory
     */
    public synchronized MolPainter getMolPainter(int index, String field) {
        StoredRecord sr = field == null ? cached(index) : null;
        if (sr == null) {
            return null;
        }
        if (sr.painter == null) {
            sr.painter = new MolPainter(painterCommon);
        }
        return sr.painter;
    }

    /**
     * Counts the records of the source by reading through it, growing the size as it goes.
     * @param pm the progress monitor, or null; canceling it stops the count
     * @param step how many records are counted between two size changes
     * @param updater run after each step (e.g. to update a scroll bar), or null
     * @param endIndex stop when this many records are known, 0 or less for all
     * @throws IOException if reading fails
     */
    public void countRecords(MProgressMonitor pm, int step, Runnable updater, int endIndex)
            throws IOException {
        MDocSource src = source;
        if (src == null || !src.isRewindable()) {
            return;
        }
        synchronized (this) {
            if (src.getRecordCount() < src.getRecordCountMax()) {
                src.seekRecord(src.getRecordCountMax(), pm);
            }
        }
        int n = size;
        boolean more = true;
        while (more && (endIndex <= 0 || n < endIndex) && (maxRecords <= 0 || n < maxRecords)) {
            if (pm != null && pm.isCanceled()) {
                return;
            }
            synchronized (this) {
                for (int k = 0; k < Math.max(1, step) && (more = src.skipRecord()); ++k) {
                }
                n = src.getRecordCountMax() - offset;
            }
            if (maxRecords > 0) {
                n = Math.min(n, maxRecords);
            }
            if (n > size) {
                setSize(n);
            }
            if (updater != null) {
                updater.run();
            }
        }
        if (!more) {
            for (Listener l : listeners) {
                l.storageSizeFinalized(this);
            }
        }
    }

    private StoredRecord cached(int index) {
        if (index < 0 || index >= records.size()) {
            return null;
        }
        StoredRecord sr = records.get(index);
        if (sr != null) {
            used.get(index);
        }
        return sr;
    }

    private void evict() {
        if (cacheCapacity <= 0) {
            return;
        }
        for (Iterator<Integer> it = used.keySet().iterator(); used.size() > cacheCapacity && it.hasNext();) {
            int i = it.next();
            if (i != fixed) {
                records.set(i, null);
                it.remove();
            }
        }
    }
}
