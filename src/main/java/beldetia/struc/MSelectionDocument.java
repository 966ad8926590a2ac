package beldetia.struc;

/**
 * The selection of a document: a document whose main graph is a selection of the atoms and bonds
 * of the document's molecule (the same atom objects, not copies) and whose graphical objects are
 * the selected objects of the document.
 */
public class MSelectionDocument extends MDocument {
    private static final long serialVersionUID = 1L;

    private final MDocument parent;

    /**
     * Creates an empty selection of a document.
     * @param parent the document, or null
     */
    public MSelectionDocument(MDocument parent) {
        super(new SelectionMolecule());
        this.parent = parent;
    }

    /**
     * Gets the selected atoms and bonds.
     * @return the selection graph
     */
    public SelectionMolecule getSelectionMolecule() {
        return (SelectionMolecule) getMainMoleculeGraph();
    }

    /**
     * Marks the objects of the selection as selected or not.
     * @param b true to mark them selected
     */
    public void selectAllObjects(boolean b) {
        // Only the flag of each graphical object is changed; the list of objects stays as it is.
        for (int i = 0; i < getObjectCount(); i++) {
            getObject(i).setSelected(b);
        }
    }

    /**
     * Empties the selection.
     */
    public void clear() {
        // A new empty graph is set rather than the old one being emptied, so a graph obtained
        // earlier from getSelectionMolecule keeps its atoms.
        setMainMoleculeGraph(new SelectionMolecule());
        while (getObjectCount() > 0) {
            // Removing from the end keeps the indices of the remaining objects unchanged while the
            // loop runs.
            removeObject(getObjectCount() - 1);
        }
    }
}
