package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * The graphical object of a document that holds a molecule graph.
 */
public class MChemicalStruct extends MObject {
    private static final long serialVersionUID = 1L;

    private MoleculeGraph graph;

    /**
     * Creates the object of a graph.
     * @param g the graph
     */
    public MChemicalStruct(MoleculeGraph g) {
        // The graph is kept as given, not copied.
        graph = g;
    }

    /**
     * Gets the graph.
     * @return the graph
     */
    public MoleculeGraph getMoleculeGraph() {
        return graph;
    }

    /**
     * Checks whether the graph (with its sub-graphs) holds an atom.
     * @param a the atom
     * @return true if it does
     */
    public boolean containsAtom(MolAtom a) {
        // A null graph holds no atoms. The union includes sub-graphs, so their atoms count too.
        return graph != null && graph.getGraphUnion().contains(a);
    }

    /**
     * Creates a copy with a clone of the graph.
     * @return the copy
     */
    public Object clone() {
        // The copy gets its own clone of the graph rather than sharing it. A null graph stays null
        // in the copy.
        return new MChemicalStruct(graph != null ? (MoleculeGraph) graph.clone() : null);
    }
}
