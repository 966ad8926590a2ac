package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable list of bytes.
 */
public class ByteVector {
    /** The elements; only the first {@code count} are used. */
    private byte[] data = new byte[64];
    /** Number of elements. */
    private int count;

    /**
     * Creates an empty vector.
     */
    public ByteVector() {
    }

    /**
     * Capacity doubles, or jumps straight to n when that is larger, so appends cost amortized
     * constant time. For example, 64 grows to 128, and adding 300 bytes to an empty vector grows
     * it to 300.
     */
    private void ensureCapacity(int n) {
        if (n > data.length) {
            data = Arrays.copyOf(data, Math.max(n, 2 * data.length));
        }
    }

    /**
     * Gets the number of elements.
     * @return the size
     */
    public int size() {
        return count;
    }

    /**
     * Appends a byte.
     * @param b the byte
     */
    public void addElement(byte b) {
        ensureCapacity(count + 1);
        data[count++] = b;
    }

    /**
     * Appends all bytes of an array.
     * @param b the bytes
     */
    public void addElements(byte[] b) {
        addElements(b, 0, b.length);
    }

    /**
     * Appends a part of an array.
     * @param b the bytes
     * @param off index of the first byte to add
     * @param len number of bytes to add
     */
    public void addElements(byte[] b, int off, int len) {
        // If off or len is out of range, arraycopy throws before count changes. The capacity may
        // already have grown.
        ensureCapacity(count + len);
        System.arraycopy(b, off, data, count, len);
        count += len;
    }

    /**
     * Removes the byte at an index.
     * @param i the index
     */
    public void removeElementAt(int i) {
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException(i + " >= " + count);
        }
        // Shifts the later bytes left by one. The length count - i - 1 is 0 when the last byte is
        // removed.
        System.arraycopy(data, i + 1, data, i, count - i - 1);
        --count;
    }

    /**
     * Removes all bytes.
     */
    public void removeAllElements() {
        // The capacity is kept. The old bytes remain but lie past count.
        count = 0;
    }

    /**
     * Gets the bytes.
     * @return a new array of the elements
     */
    public byte[] toArray() {
        // A copy, so later changes to the vector do not reach the returned array.
        return Arrays.copyOf(data, count);
    }
}
