package beldetia.markush.graph;

/**
 * A node of the expansion graph of a Markush structure: a structure ({@link StructureNode}) or a
 * variable feature with its alternatives ({@link FeatureNode}).
 */
public abstract class Node {

    /**
     * Sets the bond types of the attachment points of the node and of the nodes under it.
     * @param params the parameters
     */
    abstract void propagateParameters(ExpansionGraphParameters params);
}
