package beldetia.marvin.view;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.MDocument;

import java.util.HashMap;
import java.util.Map;

/**
 * A record of a document storage held in memory: its document and the painter that shows it
 * (with the view's rotation and zoom), the documents of its structure fields, and the atom
 * selection and atom and bond sets asked for it before its document arrived.
 */
class StoredRecord {
    MDocument doc;
    MolPainter painter;
    final Map<String, MDocument> fieldDocs = new HashMap<String, MDocument>();
    final Map<String, MolPainter> fieldPainters = new HashMap<String, MolPainter>();
    /**
     * Kept with the atom and bond sets so that they can be applied once the document arrives.
     */
    String selection;
    final Map<Integer, String> atomSets = new HashMap<Integer, String>();
    final Map<Integer, String> bondSets = new HashMap<Integer, String>();

    /**
     * The painter and the field maps start empty; the three maps are final, so they are filled and
     * cleared in place and never replaced.
     */
    StoredRecord(MDocument doc) {
        this.doc = doc;
    }
}
