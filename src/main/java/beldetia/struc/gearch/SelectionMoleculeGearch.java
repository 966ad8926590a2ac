package beldetia.struc.gearch;

import beldetia.struc.SelectionMolecule;

/**
 * Graph search on a selection.
 */
public class SelectionMoleculeGearch extends MoleculeGraphGearch {
    /**
     * Creates the search object.
     * @param g the graph
     */
    public SelectionMoleculeGearch(SelectionMolecule g) {
        // Accepts only a SelectionMolecule, so the search type matches the graph type.
        super(g);
    }
}
