package beldetia.marvin.common;

import beldetia.struc.MDocument;

/**
 * Told when documents are pasted into a panel.
 */
public interface MDocPasteListener {
    /**
     * Documents were pasted.
     * @param docs the pasted documents
     * @param index the cell they went to
     */
    void mdocsPasted(MDocument[] docs, int index);
}
