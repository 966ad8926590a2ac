package beldetia.util;

import java.util.Arrays;

/**
 * An int array that grows when a value is set past its end.
 */
public class IntArray {

    private int[] data = new int[16];
    private int size = 0;

    /**
     * Sets a value, growing the array as needed; new places between hold 0.
     * @param index the place
     * @param value the value
     */
    public void setWithExpansion(int index, int value) {
        if (index >= data.length) {
            // Grow to index+1 or to double the length, whichever is larger: length 16 and index 40
            // gives 41, while index 20 gives 32. A negative index fails on the array access.
            data = Arrays.copyOf(data, Math.max(index + 1, data.length * 2));
        }
        data[index] = value;
        if (index >= size) {
            size = index + 1;
        }
    }

    /**
     * @param index the place
     * @return the value at the place
     * @throws ArrayIndexOutOfBoundsException if the place was never reached
     */
    public int get(int index) {
        // size never exceeds data.length, so this check is what rejects places that were reserved
        // but never set.
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    /**
     * @return the number of places up to the last one set
     */
    public int size() {
        return size;
    }

    /**
     * @return a copy of the values
     */
    public int[] toArray() {
        // Only the first size places are copied; the spare capacity is dropped.
        return Arrays.copyOf(data, size);
    }
}
