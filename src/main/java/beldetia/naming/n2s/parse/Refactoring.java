package beldetia.naming.n2s.parse;

/**
 * A is the tree type. Implementations may change the tree passed in.
 */
public interface Refactoring<A> {
	
	/**
	 * Search the tree and rebuild it if necessary. Returns whether changes were made.
	 * @param tree The tree to search
	 * @return true if there was a refactoring, false otherwise
	 */
	public abstract boolean checkTree(A tree);
	
}

/* EOF */
