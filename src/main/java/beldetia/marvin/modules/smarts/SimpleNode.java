package beldetia.marvin.modules.smarts;

/**
 *  A utility class for SMARTS recognition
 *
 */
public class SimpleNode implements Node {
	protected Node parent;
	protected Node[] children;
	protected int id;
	protected SmartsAtomTreeParser parser;
	protected String value = null;

	/**
	 *  Initializes a node.
	 *
	 * @param  i  Node index
	 */
	public SimpleNode(int i) {
		id = i;
	}

	/**
	 *  Initializes a node.
	 *
	 * @param  p  The SmartsAtomTreeParser
	 * @param  i  Node index
	 */
	public SimpleNode(SmartsAtomTreeParser p, int i) {
		this(i);
		parser = p;
	}

	/** {@inheritDoc} */
	public void jjtOpen() {}

	/** {@inheritDoc} */
	public void jjtClose() {}

	/** {@inheritDoc} */
	public void jjtSetParent(Node n) {
		parent = n;
	}

	/** {@inheritDoc} */
	public Node jjtGetParent() {
		return parent;
	}

	/** {@inheritDoc} */
	public void jjtAddChild(Node n, int i) {
		// The array is grown to exactly i+1. Indices skipped so far stay null.
		if (children == null) {
			children = new Node[i + 1];
		} else if (i >= children.length) {
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
	}

	/** {@inheritDoc} */
	public Node jjtGetChild(int i) {
		return children[i];
	}

	/** {@inheritDoc} */
	public int jjtGetNumChildren() {
		// This is the array length, so null slots left by out-of-order adds are counted.
		return (children == null) ? 0 : children.length;
	}

	/**
	 * Returns the node name followed by the node value.
	 *
	 * @param  isBondTree  true for bond tree node names, false for atom tree node names
	 * @return String
	 */
	public String toString(boolean isBondTree) {
		// id indexes the name table, so it must be a valid node type for the chosen parser.
		return (isBondTree ? SmartsBondTreeParserTreeConstants.jjtNodeName[id] :
			SmartsAtomTreeParserTreeConstants.jjtNodeName[id]) + " " + getValue();
	}

	/**
	 * Returns the node description with a prefix.
	 *
	 * @param  prefix  String to prepend
	 * @param  isBondTree  true for bond tree node names, false for atom tree node names
	 * @return String
	 */
	public String toString(String prefix, boolean isBondTree) {
		return prefix + toString(isBondTree);
	}

	/**
	 * Prints the subtree to the standard output, indenting each level by one space.
	 *
	 * @param  prefix  String to prepend
	 * @param  isBondTree  true for bond tree node names, false for atom tree node names
	 */
	public void dump(String prefix, boolean isBondTree) {
		System.out.println(toString(prefix, isBondTree));
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				SimpleNode n = (SimpleNode) children[i];
				// Skips null slots that children can contain.
				if (n != null) {
					n.dump(prefix + " ", isBondTree);
				}
			}
		}
	}

	/**
	 *  Returns the value stored in the node
	 *
	 * @return    String value
	 */
	public String getValue() {
		return value;
	}

	/**
	 *  Sets the value stored in the node
	 *
	 * @param  value  String value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 *  Returns the index of the node
	 *
	 * @return    int Node index
	 */
	public int getId() {
		return id;
	}

	/**
	 *  Sets the index of the node
	 *
	 * @param  id  int Node index
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 *  Compares two SMARTS bond trees
	 *
	 * @param  n1  SMARTS bond tree node
	 * @param  n2  SMARTS bond tree node
	 * @return     true, if the bond trees are identical
	 */
	public static boolean compareSMARTSBondTrees(SimpleNode n1, SimpleNode n2) {
		// Children are compared pairwise by index after the counts match.
		if (n1.getId() != n2.getId() || (n1.getValue() == null ? n2.getValue() != null : !n1.getValue().equals(n2.getValue())) || n1.jjtGetNumChildren() != n2.jjtGetNumChildren()) {
			return false;
		}
		for (int i = 0; i < n1.jjtGetNumChildren(); ++i) {
			if (!compareSMARTSBondTrees((SimpleNode) n1.jjtGetChild(i), (SimpleNode) n2.jjtGetChild(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Convert an atom tree to SMARTS
	 *
	 * @return String
	 */
	public String toSmartsAtom() {
		// A top-level node of type 1 with a type-2 child starts at level 0, so its children are
		// joined by ';'. Any other root starts at level 2, so nested type-1 nodes join with no
		// separator. For example, type1(type2(a,b), c) gives "[a,b;c]".
		String r = toSmartsAtomRecursive(hasAndOr() ? 0 : 2);
		return null != r ? "[" + r + "]" : null;
	}

	/**
	 * Recursive helper for toSmartsAtom
	 *
	 * @param nestingLevel  Nesting depth; at level 0 the children of node type 1 are joined by ';'
	 * @return  String
	 */
	private String toSmartsAtomRecursive(int nestingLevel) {
		String r = null;
		switch (id) {
		case 1:
			// The ';' separator is used only at level 0. Deeper type-1 children are concatenated
			// directly.
			r = toSmartsAtomProcessChildren(1 > nestingLevel ? ";" : "", "", 1 + nestingLevel);
			break;
		case 2:
			r = toSmartsAtomProcessChildren(",", "", 1 + nestingLevel);
			break;
		case 4:
			// The level is not increased, so negation does not change the separator choice below
			// it. If every child yields null, the result is still "!", because the prefix already
			// makes the buffer non-empty.
			r = toSmartsAtomProcessChildren("", "!", nestingLevel);
			break;
		case 5:
			// A bare "H" or "h" is written with an explicit count of 1.
			if ("H".equals(value))
				r = "H1";
			else if ("h".equals(value))
				r = "h1";
			else r = value;
			break;
		case 6:
			// For this node type, "H" is written as "#1A" rather than as "H".
			if ("H".equals(value))
				r = "#1A";
			else r = value;
			break;
		case 7:
			r = value;
			break;
		case 8:
			r = "$(" + value + ")";
			break;
		case 9:
			// A null value returns null, so the parent skips this node instead of writing ":null".
			r = (null == value) ? null : ":" + value;
			break;
		}
		return r;
	}

	/**
	 * Common helper for the all kinds of child components
	 *
	 * @param delim  Concatenation separator
	 * @param prefix Optional string to prepend
	 * @param nestingLevel  Nesting depth
	 * @return  String
	 */
	private String toSmartsAtomProcessChildren(String delim, String prefix, int nestingLevel) {
		StringBuffer r = new StringBuffer(prefix);
		for (int i = 0; i < jjtGetNumChildren(); ++i) {
			String s = ((SimpleNode) jjtGetChild(i)).toSmartsAtomRecursive(nestingLevel);
			if (null != s) {
				if (0 < r.length())
					r.append(delim);
				r.append(s);
			}
		}
		// A node with no output returns null rather than "". This lets parents drop it without
		// adding a stray delimiter, and makes toSmartsAtom return null.
		return 0 == r.length() ? null : r.toString();
	}

	/**
	 * Checks whether this is a node of type 1 having a child of type 2.
	 *
	 * @return  true, if such a child exists
	 */
	private boolean hasAndOr() {
		if (getId() == 1) {
			for (int i = 0; i < jjtGetNumChildren(); ++i) {
				if (((SimpleNode) jjtGetChild(i)).getId() == 2)
					return true;
			}
		}
		return false;
	}

	/**
	 * Searches for the grandchild of an AND node. If the child is not an AND node, then returns the child instead.
	 *
	 * @param childIdx  Index of the child
	 * @param grandChildIdx  Index of the grandchild
	 * @return  Grandchild node if it exists
	 */
	public SimpleNode getANDGrandChild(int childIdx, int grandChildIdx) {
		SimpleNode child = (SimpleNode)jjtGetChild(childIdx);
		// If the child is not type 1, it is returned itself and grandChildIdx is ignored.
		return (child.getId() != 1 ? child : (SimpleNode)child.jjtGetChild(grandChildIdx));
	}

	/**
	 * Equality of two subtrees
	 *
	 * @param  obj  A SimpleNode object.
	 * @return boolean  Whether the subtrees are equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof SimpleNode) {
			SimpleNode other = (SimpleNode)obj;
			String s1 = other.getValue();
			// A null value is treated as "", so a null value and an empty value compare equal.
			if (null == s1)
				s1 = "";
			String s2 = getValue();
			if (null == s2)
				s2 = "";
			// Ids, values and child counts must all match, and then children are compared in
			// order. Child order matters.
			if (other.getId() == getId() && s1.equals(s2) && other.jjtGetNumChildren() == jjtGetNumChildren()) {
				for (int i = 0; i < jjtGetNumChildren(); ++i) {
					if (jjtGetChild(i).equals(other.jjtGetChild(i)) == false)
						return false;
				}
				return true;
			}
		}
		return false;
	}
}
