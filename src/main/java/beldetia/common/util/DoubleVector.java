package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable list of doubles.
 */
public class DoubleVector {
    /** The elements; only the first {@code count} are used. */
    private double[] data = new double[10];
    /** Number of elements. */
    private int count;

    /**
     * Creates an empty vector.
     */
    public DoubleVector() {
    }

    /**
     * Appends a value.
     * @param value the value
     */
    public void addElement(double value) {
        // Capacity doubles when full: 10, 20, 40. It starts at 10, never 0, so doubling always
        // adds room.
        if (count == data.length) {
            data = Arrays.copyOf(data, 2 * data.length);
        }
        data[count++] = value;
    }

    /**
     * Gets the values.
     * @return a new array of the elements
     */
    public double[] toArray() {
        // A copy, so later appends do not reach the returned array.
        return Arrays.copyOf(data, count);
    }
}
