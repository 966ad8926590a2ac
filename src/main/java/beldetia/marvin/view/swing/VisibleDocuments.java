package beldetia.marvin.view.swing;

import beldetia.struc.MDocument;

/**
 * The documents of the records a view shows at the moment: a run of records from a record index
 * on, as the record fetcher read them.
 */
public class VisibleDocuments {

    private final int recordIndex;
    private final MDocument[] docs;

    /**
     * @param recordIndex the index of the first record
     * @param docs the main documents of the records, null where a record could not be read
     */
    public VisibleDocuments(int recordIndex, MDocument[] docs) {
        this.recordIndex = recordIndex;
        // The array is kept as given, not copied; its length is the number of records.
        this.docs = docs;
    }

    /** @return the index of the first record */
    public int getRecordIndex() {
        return recordIndex;
    }

    /** @return the number of records */
    public int getNumDocuments() {
        return docs.length;
    }

    /**
     * Returns the main document of a record.
     * @param index the record index (not relative to the first)
     * @return the document, or null if the record is not among these or could not be read
     */
    public MDocument getMainDocument(int index) {
        // The index is absolute. Example: recordIndex 10 with 5 documents: 12 gives docs[2]; 9 and
        // 15 give null.
        int i = index - recordIndex;
        return i >= 0 && i < docs.length ? docs[i] : null;
    }
}
