package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable list of longs.
 */
public class LongVector {
    /** The elements; only the first {@code count} are used. */
    private long[] data = new long[16];
    /** Number of elements. */
    private int count;

    /**
     * Creates an empty vector.
     */
    public LongVector() {
    }

    /**
     * Appends a value.
     * @param value the value
     * @return true
     */
    public boolean add(long value) {
        // This doubles when full; the array starts at 16 slots, so doubling always grows it.
        if (count == data.length) {
            data = Arrays.copyOf(data, 2 * data.length);
        }
        data[count++] = value;
        return true;
    }
}
