package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

/**
 * Finds all rings of a molecular graph up to a size ({@link beldetia.marvin.modules.FindAllRings});
 * subclasses may refine which edges are compatible and on which graph the search runs.
 */
public class FindAllRings extends beldetia.marvin.modules.FindAllRings {

    /**
     * Creates a ring finder; set the graph with {@code setGraph}.
     */
    public FindAllRings() {
        super();
    }

    /**
     * Creates a ring finder for a graph.
     * @param graph the graph
     */
    public FindAllRings(MoleculeGraph graph) {
        // The graph goes straight to the superclass; this class adds no state.
        super(graph);
    }
}
