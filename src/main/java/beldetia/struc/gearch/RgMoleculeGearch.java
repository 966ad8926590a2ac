package beldetia.struc.gearch;

import beldetia.struc.RgMolecule;

/**
 * Graph search on an R-group molecule (its root).
 */
public class RgMoleculeGearch extends MoleculeGraphGearch {
    /**
     * Creates the search object.
     * @param g the graph
     */
    public RgMoleculeGearch(RgMolecule g) {
        // Accepts only an RgMolecule, so the search type matches the graph type.
        super(g);
    }
}
