package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MDocument;

/**
 * A record of a document storage held in memory: its document and the painter
 * that shows it (with the view's rotation and zoom).
 */
class StoredRecord {
    final MDocument doc;
    MolPainter painter;

    StoredRecord(MDocument doc) {
        this.doc = doc;
    }
}
