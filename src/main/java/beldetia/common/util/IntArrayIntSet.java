package beldetia.common.util;

import java.util.Arrays;

/**
 * A set of ints kept in an array in the order they were added; meant for a few values, such as
 * the neighbours of an atom.
 */
public class IntArrayIntSet implements IntSet {
    /** The values; only the first {@code count} are used. */
    private int[] data;
    /** Number of values. */
    private int count;

    /**
     * Creates an empty set.
     * @param capacity the expected number of values
     */
    public IntArrayIntSet(int capacity) {
        // At least one slot, so the doubling in add always grows the array; a capacity of 0 would
        // double to 0.
        data = new int[Math.max(capacity, 1)];
    }

    /**
     * Adds a value unless the set already holds it.
     * @param value the value
     * @return true if the set changed
     */
    public boolean add(int value) {
        // This linear scan makes each add cost the current size, which is why the set suits only a
        // few values.
        if (contains(value)) {
            return false;
        }
        if (count == data.length) {
            data = Arrays.copyOf(data, 2 * data.length);
        }
        data[count++] = value;
        return true;
    }

    /**
     * Tells whether the set holds a value.
     * @param value the value
     * @return true if it is in the set
     */
    public boolean contains(int value) {
        for (int i = 0; i < count; ++i) {
            if (data[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the number of values.
     * @return the size
     */
    public int size() {
        return count;
    }

    /**
     * Gets the values in the order they were added.
     * @return a new array of the values
     */
    public int[] toArray() {
        return Arrays.copyOf(data, count);
    }

    /**
     * Frees the unused capacity.
     */
    public void compact() {
        if (data.length > count) {
            // One slot is kept even when empty, so add can still double it.
            data = Arrays.copyOf(data, Math.max(count, 1));
        }
    }
}
