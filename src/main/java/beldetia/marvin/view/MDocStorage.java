package beldetia.marvin.view;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.io.fieldaccess.MoleculeFieldAccessor;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MProp;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MMoleculeProp;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    /**
     * A record may have a null document. It is then a placeholder holding selection and set
     * requests until its document arrives. Only records read from the source become keys of used,
     * so only they can be evicted. Records put by setDoc and placeholders stay.
     */
    private final StoredRecordArray records = new StoredRecordArray(0);
    /** The cached record indexes, least recently used first. */
    private final LinkedHashMap<Integer, Boolean> used = new LinkedHashMap<Integer, Boolean>(16, 0.75f, true);
    private int cacheCapacity;
    /**
     * -1 exempts no record from eviction.
     */
    private int fixed = -1;
    private Listener[] listeners = new Listener[0];
    private MFieldAccessor fieldAccessor = new MoleculeFieldAccessor();
    private final MolPainterCommon painterCommon = new MolPainterCommon();
    /**
     * This is true while there is no source. setDocSource clears it for a new source, and only
     * countRecords reaching the source's end sets it again.
     */
    private boolean sizeFinal = true;

    /**
     * Creates an empty storage with unlimited cache.
     */
    public MDocStorage() {
    }

    /**
     * Creates an empty storage.
     * @param cacheCapacity the most records kept in memory, 0 for no limit
     */
    public MDocStorage(int cacheCapacity) {
        this.cacheCapacity = cacheCapacity;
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
        // The old source's records are dropped before the new one is used. The size then goes to
        // 0, with a change event if it was not 0.
        records.unsetElements(0, records.size());
        used.clear();
        sizeFinal = src == null;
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
        // The lock covers the state only. Listeners are called after it is released, so they run
        // without holding the storage's lock.
        synchronized (this) {
            old = size;
            size = n;
            records.setSize(n);
            // Indexes at or past the new size leave the access order too, so eviction only meets
            // records that still exist.
            for (Iterator<Integer> it = used.keySet().iterator(); it.hasNext();) {
                if (it.next() >= n) {
                    it.remove();
                }
            }
        }
        // sizeFix is the signed change: going from 10 records to 7 reports -3.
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
        // Lowering the capacity drops the excess records at once, least recently used first.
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
        // A copy is returned, so changing it does not change the listeners.
        return listeners.clone();
    }

    /** @param l told about the records */
    public synchronized void addListener(Listener l) {
        // The array is replaced and never changed in place, so a loop that has already read the
        // field keeps a stable array while listeners are added or removed.
        Listener[] ls = new Listener[listeners.length + 1];
        System.arraycopy(listeners, 0, ls, 0, listeners.length);
        ls[listeners.length] = l;
        listeners = ls;
    }

    /** @param l the listener to forget */
    public synchronized void removeListener(Listener l) {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == l) {
                Listener[] ls = new Listener[listeners.length - 1];
                System.arraycopy(listeners, 0, ls, 0, i);
                // Only the first occurrence is removed; a listener added twice stays once.
                System.arraycopy(listeners, i + 1, ls, i, ls.length - i);
                listeners = ls;
                return;
            }
        }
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
    public MDocument getMainDoc(int index) throws RecordUnavailableException, IOException {
        try {
            return getDoc(index, null, null);
        } catch (CancellationException e) {
            // Callers of this overload see a cancellation as an unavailable record, with the
            // cancellation as its cause.
            throw new RecordUnavailableException("Reading record " + index + " was canceled", e);
        }
    }

    /**
     * Returns the main document of a record, reading it if it is not in memory.
     * @param index the record
     * @param pm the progress monitor of the reading, or null
     * @return the document
     * @throws RecordUnavailableException if there is no such record
     * @throws CancellationException if the user cancels the reading
     * @throws IOException if the record cannot be read
     */
    public MDocument getMainDoc(int index, MProgressMonitor pm)
            throws RecordUnavailableException, CancellationException, IOException {
        return getDoc(index, null, pm);
    }

    /**
     * Returns a document of a record, reading the record if it is not in memory.
     * @param index the record
     * @param field the structure field, null for the main document
     * @return the document
     * @throws RecordUnavailableException if there is no such record or field
     * @throws IOException if the record cannot be read
     */
    public MDocument getDoc(int index, String field) throws RecordUnavailableException, IOException {
        try {
            return getDoc(index, field, null);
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
            throws RecordUnavailableException, CancellationException, IOException {
        if (field != null) {
            // The main document is read and cached first, since a field's document is taken from
            // the main molecule's data fields.
            MDocument main = getDoc(index, null, pm);
            synchronized (this) {
                MDocument d = fieldDoc(cached(index), index, field);
                if (d == null) {
                    throw new RecordUnavailableException("Record " + index + " has no structure field " + field, null);
                }
                return d;
            }
        }
        MDocument doc;
        synchronized (this) {
            StoredRecord sr = cached(index);
            // A placeholder without a document counts as not in memory and is read.
            if (sr != null && sr.doc != null) {
                return sr.doc;
            }
            // The index counts from offset and is limited by maxRecords: with maxRecords 100,
            // index 100 is refused.
            if (source == null || index < 0 || (maxRecords > 0 && index >= maxRecords)) {
                throw new RecordUnavailableException("Record " + index + " is not available", null);
            }
            try {
                // With offset 10, reading record 5 seeks the source to its record 15 unless the
                // source's count is already 15, as when records are read one after another.
                if (source.getRecordCount() != offset + index) {
                    source.seekRecord(offset + index, pm);
                }
                // Cancellation is checked after seeking and before reading, so a canceled seek
                // does not go on to read a record.
                if (pm != null && pm.isCanceled()) {
                    throw new CancellationException("Reading record " + index + " was canceled");
                }
                doc = source.nextDoc();
            } catch (EOFException e) {
                throw new RecordUnavailableException("Record " + index + " is beyond the end", e);
            }
            if (doc == null) {
                throw new RecordUnavailableException("Record " + index + " is beyond the end", null);
            }
            // A record past the array's end needs a slot before set can store it.
            if (index >= records.size()) {
                records.setSize(index + 1);
            }
            // Coordinates are made before storing, so every cached molecule can be drawn.
            giveCoordinates(doc);
            // An existing placeholder keeps its pending requests, and applyRequests then applies
            // them to the new molecule.
            if (sr == null) {
                sr = new StoredRecord(doc);
                records.set(index, sr);
            } else {
                sr.doc = doc;
            }
            applyRequests(sr);
            // The index becomes the most recently used, so evict drops older records first.
            used.put(index, Boolean.TRUE);
            evict();
        }
        // Listeners run outside the lock; the document is returned even if a listener changes the
        // storage.
        for (Listener l : listeners) {
            l.docProduced(this, doc, index);
        }
        // The size grows to cover a record read past it: reading record 41 with size 30 makes the
        // size 42.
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
        StoredRecord sr = cached(index);
        if (sr == null) {
            return null;
        }
        return field == null ? sr.doc : fieldDoc(sr, index, field);
    }

    /**
     * Puts a document into a record, which stays in memory (a record without a source, or one
     * the user changed).
     * @param index the record
     * @param doc the document, or null to empty the record
     */
    public void setDoc(int index, MDocument doc) {
        // Coordinates are made before taking the lock.
        giveCoordinates(doc);
        synchronized (this) {
            if (index >= records.size()) {
                records.setSize(index + 1);
            }
            StoredRecord sr = records.get(index);
            if (sr == null) {
                records.set(index, sr = new StoredRecord(doc));
            } else {
                sr.doc = doc;
                // Painters and field documents were made for the old document, so they go with it.
                sr.painter = null;
                sr.fieldDocs.clear();
                sr.fieldPainters.clear();
            }
            applyRequests(sr);
            // Taking the index out of the access order means eviction never drops a record set
            // this way.
            used.remove(index);
        }
        if (index >= size) {
            setSize(index + 1);
        }
    }

    /**
     * Makes an empty record in memory for each record of the storage that has none, so that
     * documents can be put into them and the selections and sets asked for them are kept until
     * they arrive.
     */
    public synchronized void fillWithNulls() {
        // Placeholders have no document, so they are not in the access order and stay until a
        // document replaces them.
        for (int i = 0; i < size; ++i) {
            if (records.get(i) == null) {
                records.set(i, new StoredRecord(null));
            }
        }
    }

    /**
     * Returns the label of a record's cell: its number, from 1, in the source.
     * @param index the record
     * @param doc its document
     * @return the label
     */
    public String getDocLabel(int index, MDocument doc) {
        // With offset 10, record 0 is labelled "11".
        return String.valueOf(offset + index + 1);
    }

    /** @return the window settings saved in the source (an MRV file), or null */
    public MPropertyContainer getGlobalGUIProperties() {
        // Only a MolImporter source has window settings.
        return source instanceof MolImporter ? ((MolImporter) source).getGlobalProperties() : null;
    }

    /** @return the highest dimension (0, 2 or 3) of the molecules in memory */
    public synchronized int getMaxDimCached() {
        int max = 0;
        for (int i = 0; i < records.size(); ++i) {
            StoredRecord sr = records.get(i);
            if (sr != null && sr.doc != null && sr.doc.getMainMoleculeGraph() != null) {
                max = Math.max(max, sr.doc.getMainMoleculeGraph().getDim());
            }
        }
        return max;
    }

    /** @return whether all records of the source are known */
    public boolean isSizeFinal() {
        return sizeFinal;
    }

    /**
     * Returns the indexes of the records in memory.
     * @return the indexes, ascending
     */
    public synchronized int[] getCachedDocIndices() {
        List<Integer> l = new ArrayList<Integer>();
        // Records are read directly, not through cached, so listing them does not change the
        // eviction order. Placeholders without a document are left out.
        for (int i = 0; i < records.size(); ++i) {
            if (records.get(i) != null && records.get(i).doc != null) {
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
        StoredRecord sr = cached(index);
        if (sr == null) {
            return null;
        }
        if (field != null) {
            MolPainter p = sr.fieldPainters.get(field);
            if (p == null) {
                // One painter is kept per field and one for the main document. All of them share
                // painterCommon.
                sr.fieldPainters.put(field, p = new MolPainter(painterCommon));
            }
            return p;
        }
        if (sr.painter == null) {
            sr.painter = new MolPainter(painterCommon);
        }
        return sr.painter;
    }

    /** The document of a structure field of a record in memory, or null. */
    private MDocument fieldDoc(StoredRecord sr, int index, String field) {
        // Field documents exist only when the main graph is a Molecule.
        if (sr == null || sr.doc == null || !(sr.doc.getMainMoleculeGraph() instanceof Molecule)) {
            return null;
        }
        MDocument d = sr.fieldDocs.get(field);
        if (d == null) {
            Molecule main = (Molecule) sr.doc.getMainMoleculeGraph();
            MProp[] v = new MProp[1];
            // A plain MoleculeFieldAccessor is used when none is set.
            MFieldAccessor acc = fieldAccessor != null ? fieldAccessor : new MoleculeFieldAccessor();
            acc.getFields(index, main, new String[] {field}, v);
            if (v[0] instanceof MMoleculeProp && ((MMoleculeProp) v[0]).getMolecule() != null) {
                Molecule m = ((MMoleculeProp) v[0]).getMolecule();
                // A field molecule without a document is wrapped in a new one. Only a found
                // molecule is cached per field, so a field without one is looked up again on each
                // call.
                d = m.getDocument() != null ? m.getDocument() : new MDocument(m);
                sr.fieldDocs.put(field, d);
            }
        }
        return d;
    }

    // ------------------------------------------------------------ selections and sets

    /**
     * Selects atoms of a record's molecule, now or when the record's document arrives.
     * @param index the record
     * @param field the structure field, null for the main document
     * @param atoms the atom numbers, from 1, e.g. "1,3-5"
     */
    public synchronized void setSelectedAtoms(int index, String field, String atoms) {
        // The request is stored even for a record not yet read, on a placeholder made if needed. A
        // new selection replaces one not yet applied.
        StoredRecord sr = record(index);
        sr.selection = atoms;
        applyRequests(sr);
    }

    /**
     * Puts atoms of a record's molecule into an atom set, now or when the document arrives.
     * @param index the record
     * @param field the structure field, null for the main document
     * @param atoms the atom numbers, from 1, e.g. "1,3-5"
     * @param set the set
     */
    public synchronized void setAtomSetSeq(int index, String field, String atoms, int set) {
        StoredRecord sr = record(index);
        // One pending string is kept per set number; a later request for the same set replaces it.
        sr.atomSets.put(set, atoms);
        applyRequests(sr);
    }

    /**
     * Puts bonds of a record's molecule into a bond set, now or when the document arrives.
     * @param index the record
     * @param field the structure field, null for the main document
     * @param bonds the bonds as pairs of atom numbers, from 1, e.g. "1-2,2-3"
     * @param set the set
     */
    public synchronized void setBondSetSeq(int index, String field, String bonds, int set) {
        StoredRecord sr = record(index);
        sr.bondSets.put(set, bonds);
        applyRequests(sr);
    }

    private StoredRecord record(int index) {
        if (index >= records.size()) {
            records.setSize(index + 1);
        }
        StoredRecord sr = records.get(index);
        if (sr == null) {
            records.set(index, sr = new StoredRecord(null));
        }
        return sr;
    }

    /** Molecules without coordinates (e.g. read from SMILES) are laid out in 2D to be shown. */
    private static void giveCoordinates(MDocument doc) {
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        if (m != null && m.getDim() == 0 && m.getAtomCount() > 0) {
            m.clean(2, null, null);
        }
    }

    /** Applies the selection and sets asked for a record once it has a molecule. */
    private static void applyRequests(StoredRecord sr) {
        // Without a molecule, the requests stay pending for the document to come.
        Molecule m = sr.doc != null ? sr.doc.getPrimaryMolecule() : null;
        if (m == null) {
            return;
        }
        if (sr.selection != null) {
            for (int i : atomNumbers(sr.selection, m.getAtomCount())) {
                m.getAtom(i).setSelected(true);
            }
            // Applied requests are cleared so a later document of the record does not get them
            // again.
            sr.selection = null;
        }
        for (Map.Entry<Integer, String> e : sr.atomSets.entrySet()) {
            for (int i : atomNumbers(e.getValue(), m.getAtomCount())) {
                m.getAtom(i).setSetSeq(e.getKey());
            }
        }
        sr.atomSets.clear();
        for (Map.Entry<Integer, String> e : sr.bondSets.entrySet()) {
            for (String pair : e.getValue().split(",")) {
                // Each pair is two atom numbers from 1: "1-2" is the bond between the first two
                // atoms. Pairs without exactly two parts, atoms out of range and unbonded pairs
                // are skipped. A part that is not a number throws NumberFormatException.
                String[] ab = pair.trim().split("-");
                if (ab.length == 2) {
                    int a = Integer.parseInt(ab[0].trim()) - 1;
                    int b = Integer.parseInt(ab[1].trim()) - 1;
                    if (a >= 0 && b >= 0 && a < m.getAtomCount() && b < m.getAtomCount()) {
                        MolBond bond = m.getAtom(a).getBondTo(m.getAtom(b));
                        if (bond != null) {
                            bond.setSetSeq(e.getKey());
                        }
                    }
                }
            }
        }
        sr.bondSets.clear();
    }

    /** Reads atom numbers from 1 such as "1,3-5" into indexes below n. */
    private static List<Integer> atomNumbers(String s, int n) {
        List<Integer> l = new ArrayList<Integer>();
        for (String part : s.split(",")) {
            part = part.trim();
            if (part.length() == 0) {
                continue;
            }
            // The dash is looked for from index 1, so a leading minus is read as a sign. "-2" is
            // the number -2, out of range and dropped, not a range.
            int dash = part.indexOf('-', 1);
            int a = Integer.parseInt((dash < 0 ? part : part.substring(0, dash)).trim());
            int b = dash < 0 ? a : Integer.parseInt(part.substring(dash + 1).trim());
            // "1,3-5" with n = 4 yields indexes 0, 2 and 3; 5 is above n and dropped. A reversed
            // range such as "5-3" yields nothing.
            for (int i = a; i <= b; ++i) {
                if (i >= 1 && i <= n) {
                    l.add(i - 1);
                }
            }
        }
        return l;
    }

    // ------------------------------------------------------------ structure changes

    /** A change of a molecule; returns an error message or null. */
    private interface Change {
        String apply(Molecule m);
    }

    private boolean change(int index, String field, Change c, String[] error) {
        MDocument d;
        try {
            // The record is read if needed. A missing record or a read error becomes a message in
            // error[0] and a false result.
            d = getDoc(index, field);
        } catch (RecordUnavailableException e) {
            error[0] = e.getMessage();
            return false;
        } catch (IOException e) {
            error[0] = "Cannot read record " + index + ": " + e.getMessage();
            return false;
        }
        Molecule m = d.getPrimaryMolecule();
        // A document without a molecule gives false and leaves error[0] unchanged.
        if (m == null) {
            return false;
        }
        String err;
        // The molecule's own lock is held during the change, not the storage's.
        synchronized (m.getLock()) {
            err = c.apply(m);
        }
        if (err != null) {
            error[0] = err;
            return false;
        }
        return true;
    }

    private boolean changeAll(Change c, String[] error) {
        boolean ok = true;
        // Only records in memory are changed; none are read. A failure does not stop the loop:
        // every record is tried, and error[0] keeps the last message.
        for (int i : getCachedDocIndices()) {
            MDocument d = getCachedDoc(i, null);
            Molecule m = d != null ? d.getPrimaryMolecule() : null;
            if (m != null) {
                String err;
                synchronized (m.getLock()) {
                    err = c.apply(m);
                }
                if (err != null) {
                    error[0] = err;
                    ok = false;
                }
            }
        }
        return ok;
    }

    private static Change aromatization(final boolean aromatic, final int method) {
        return new Change() {
            public String apply(Molecule m) {
                if (aromatic) {
                    m.aromatize(method);
                    return null;
                }
                return m.dearomatize() ? null : "Cannot convert " + m.getFormula() + " to Kekule form";
            }
        };
    }

    /**
     * Converts a record's molecule to its aromatic or Kekule form.
     * @param index the record
     * @param field the structure field, null for the main document
     * @param aromatic true for the aromatic, false for the Kekule form
     * @param method the aromatization method
     * @param error gets the error message
     * @return whether it was changed
     */
    public boolean aromatize(int index, String field, boolean aromatic, int method, String[] error) {
        return change(index, field, aromatization(aromatic, method), error);
    }

    /**
     * Converts the molecules in memory to their aromatic or Kekule form.
     * @param aromatic true for the aromatic, false for the Kekule form
     * @param method the aromatization method
     * @param error gets the error message
     * @return whether all were changed
     */
    public boolean aromatizeAll(boolean aromatic, int method, String[] error) {
        return changeAll(aromatization(aromatic, method), error);
    }

    private static Change cleaning(final int dim, final String opts, final MProgressMonitor pm) {
        return new Change() {
            public String apply(Molecule m) {
                return m.clean(dim, opts, pm) ? null : "Cannot clean " + m.getFormula() + " in " + dim + "D";
            }
        };
    }

    /**
     * Makes new coordinates for a record's molecule.
     * @param index the record
     * @param field the structure field, null for the main document
     * @param dim 2 or 3
     * @param opts the clean options
     * @param pm the progress monitor, or null
     * @param error gets the error message
     * @return whether it was cleaned
     */
    public boolean clean(int index, String field, int dim, String opts, MProgressMonitor pm, String[] error) {
        return change(index, field, cleaning(dim, opts, pm), error);
    }

    /**
     * Makes new coordinates for the molecules in memory.
     * @param dim 2 or 3
     * @param opts the clean options
     * @param pm the progress monitor, or null
     * @param error gets the error message
     * @return whether all were cleaned
     */
    public boolean cleanAll(int dim, String opts, MProgressMonitor pm, String[] error) {
        return changeAll(cleaning(dim, opts, pm), error);
    }

    private static Change hydrogenization(final boolean add) {
        return new Change() {
            public String apply(Molecule m) {
                m.hydrogenize(add);
                return null;
            }
        };
    }

    /**
     * Adds or removes the explicit hydrogens of a record's molecule.
     * @param index the record
     * @param field the structure field, null for the main document
     * @param add true to add, false to remove them
     * @param error gets the error message
     * @return whether it was changed
     */
    public boolean hydrogenize(int index, String field, boolean add, String[] error) {
        return change(index, field, hydrogenization(add), error);
    }

    /**
     * Adds or removes the explicit hydrogens of the molecules in memory.
     * @param add true to add, false to remove them
     * @param error gets the error message
     * @return whether all were changed
     */
    public boolean hydrogenizeAll(boolean add, String[] error) {
        return changeAll(hydrogenization(add), error);
    }

    private static Change sgroups(final boolean contract) {
        return new Change() {
            public String apply(Molecule m) {
                m.setGUIContracted(contract);
                if (contract) {
                    m.contractSgroups();
                } else {
                    m.expandSgroups();
                }
                return null;
            }
        };
    }

    /**
     * Contracts or expands the groups of a record's molecule.
     * @param index the record
     * @param field the structure field, null for the main document
     * @param contract true to contract, false to expand
     * @return whether it was changed
     */
    public boolean contractOrExpandSgroups(int index, String field, boolean contract) {
        // The error message is discarded; only the result is returned.
        return change(index, field, sgroups(contract), new String[1]);
    }

    /**
     * Contracts or expands the groups of the molecules in memory.
     * @param contract true to contract, false to expand
     * @return whether all were changed
     */
    public boolean contractOrExpandSgroupsAll(boolean contract) {
        return changeAll(sgroups(contract), new String[1]);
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
        // Only a rewindable source is counted, because counting moves it past the records and
        // later reads seek back.
        if (src == null || !src.isRewindable()) {
            return;
        }
        synchronized (this) {
            // Counting continues from the furthest record the source has reached, so records
            // already passed are not skipped again.
            if (src.getRecordCount() < src.getRecordCountMax()) {
                src.seekRecord(src.getRecordCountMax(), pm);
            }
        }
        int n = size;
        boolean more = true;
        // Counting stops at the source's end, at endIndex or at maxRecords, whichever comes first.
        // The size is read without the lock.
        while (more && (endIndex <= 0 || n < endIndex) && (maxRecords <= 0 || n < maxRecords)) {
            if (pm != null && pm.isCanceled()) {
                return;
            }
            synchronized (this) {
                // At least one record is skipped per step, even when step is 0 or less. more turns
                // false at the source's end, which ends the outer loop as well.
                for (int k = 0; k < Math.max(1, step) && (more = src.skipRecord()); ++k) {
                }
                // The count is relative to offset: 250 records passed with offset 10 gives 240.
                n = src.getRecordCountMax() - offset;
            }
            if (maxRecords > 0) {
                n = Math.min(n, maxRecords);
            }
            // The size only grows here, with one change event per step.
            if (n > size) {
                setSize(n);
            }
            if (updater != null) {
                updater.run();
            }
        }
        // The size is final only when the source's end was reached, not when endIndex, maxRecords
        // or a cancellation stopped the count.
        if (!more) {
            sizeFinal = true;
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
        if (sr != null && sr.doc != null) {
            // The get moves the index to the end of the access order. An index not in used is
            // unaffected, since get adds no key.
            used.get(index);
        }
        return sr;
    }

    private void evict() {
        // A capacity of 0 or less means no limit.
        if (cacheCapacity <= 0) {
            return;
        }
        // Records are dropped oldest first until at most cacheCapacity remain. The fixed record is
        // passed over, and its entry keeps its place.
        for (Iterator<Integer> it = used.keySet().iterator(); used.size() > cacheCapacity && it.hasNext();) {
            int i = it.next();
            if (i != fixed) {
                // The whole record goes, with its painters and field documents.
                records.set(i, null);
                it.remove();
            }
        }
    }
}
