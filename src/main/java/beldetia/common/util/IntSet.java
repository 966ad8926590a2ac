package beldetia.common.util;

/**
 * A set of ints.
 */
public interface IntSet {
    /**
     * Adds a value unless the set already holds it.
     * @param value the value
     * @return true if the set changed
     */
    boolean add(int value);

    /**
     * Tells whether the set holds a value.
     * @param value the value
     * @return true if it is in the set
     */
    boolean contains(int value);

    /**
     * Gets the number of values.
     * @return the size
     */
    int size();

    /**
     * Gets the values.
     * @return a new array of the values
     */
    int[] toArray();
}
