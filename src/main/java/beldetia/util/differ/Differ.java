package beldetia.util.differ;

/**
 * Interface to compare two objects and return their difference.
 */
public interface Differ<D,T> {

	/**
	 * Creates the difference of the two objects.
	 */
	D diff(T o1, T o2);
}
