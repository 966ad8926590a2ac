package beldetia.marvin.modules.smarts;

/**
 * A node of a parsed SMARTS atom or bond expression tree.
 */
public interface Node {

    /** Called when the node is opened by the parser. */
    void jjtOpen();

    /** Called when the parser has added all the children of the node. */
    void jjtClose();

    /**
     * Sets the parent.
     * @param n the parent
     */
    void jjtSetParent(Node n);

    /**
     * Gets the parent.
     * @return the parent, null for the root
     */
    Node jjtGetParent();

    /**
     * Adds a child at an index.
     * @param n the child
     * @param i the index
     */
    void jjtAddChild(Node n, int i);

    /**
     * Gets a child.
     * @param i the index
     * @return the child
     */
    Node jjtGetChild(int i);

    /**
     * Gets the number of children.
     * @return the count
     */
    int jjtGetNumChildren();
}
