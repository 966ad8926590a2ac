package beldetia.util.search;

/**
 * A search of a query molecule in target molecules.
 */
public interface MolSearcher {
}
