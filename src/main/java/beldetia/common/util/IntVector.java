package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable list of ints, like {@code Vector<Integer>} without boxing.
 */
public class IntVector implements Cloneable, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The elements; only the first {@code count} are used. */
    private int[] data;
    /** Number of elements. */
    private int count;

    /**
     * Creates an empty vector.
     */
    public IntVector() {
        this(10);
    }

    /**
     * Creates an empty vector.
     * @param capacity the initial capacity
     */
    public IntVector(int capacity) {
        // At least one slot, so doubling always grows the array.
        data = new int[Math.max(capacity, 1)];
    }

    /**
     * Creates a vector holding a copy of the given array.
     * @param a the elements
     */
    public IntVector(int[] a) {
        // An empty input still gets one slot, with count 0.
        data = Arrays.copyOf(a, Math.max(a.length, 1));
        count = a.length;
    }

    private void ensureCapacity(int n) {
        if (n > data.length) {
            // Growing to at least double keeps a run of single appends cheap; n wins when addAll
            // needs more. Example: length 10 needing 11 grows to 20, needing 25 grows to 25.
            data = Arrays.copyOf(data, Math.max(n, 2 * data.length));
        }
    }

    private void checkIndex(int i) {
        if (i < 0 || i >= count) {
            // The bound is count, not the array length, so stale slots left by remove or clear are
            // never read.
            throw new ArrayIndexOutOfBoundsException(i + " >= " + count);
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
     * Tells whether the vector is empty.
     * @return true if it has no elements
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Gets an element.
     * @param i the index
     * @return the element at i
     */
    public int get(int i) {
        checkIndex(i);
        return data[i];
    }

    /**
     * Gets an element, same as {@link #get(int)}.
     * @param i the index
     * @return the element at i
     */
    public int elementAt(int i) {
        return get(i);
    }

    /**
     * Gets the last element.
     * @return the last element
     */
    public int lastElement() {
        // On an empty vector this asks for index -1, which throws.
        return get(count - 1);
    }

    /**
     * Replaces an element.
     * @param i the index
     * @param value the new value
     * @return the old value
     */
    public int set(int i, int value) {
        checkIndex(i);
        int old = data[i];
        data[i] = value;
        return old;
    }

    /**
     * Appends an element.
     * @param value the value
     * @return true
     */
    public boolean add(int value) {
        ensureCapacity(count + 1);
        data[count++] = value;
        return true;
    }

    /**
     * Inserts an element.
     * @param i the index where it goes, 0..size()
     * @param value the value
     */
    public void add(int i, int value) {
        // Index count is allowed and appends.
        if (i < 0 || i > count) {
            throw new ArrayIndexOutOfBoundsException(i + " > " + count);
        }
        ensureCapacity(count + 1);
        // This must follow ensureCapacity; it shifts the tail right by one, and count - i is 0
        // when appending.
        System.arraycopy(data, i, data, i + 1, count - i);
        data[i] = value;
        ++count;
    }

    /**
     * Appends an element, same as {@link #add(int)}.
     * @param value the value
     */
    public void addElement(int value) {
        add(value);
    }

    /**
     * Appends all elements of another vector.
     * @param v the elements to add
     * @return true if this vector changed
     */
    public boolean addAll(IntVector v) {
        // Only the first v.count values of v.data are copied. If v is this vector, its old array
        // and count are taken before growing, so the contents are doubled.
        return addAll(v.data, v.count);
    }

    private boolean addAll(int[] a, int n) {
        ensureCapacity(count + n);
        System.arraycopy(a, 0, data, count, n);
        count += n;
        return n > 0;
    }

    /**
     * Removes the element at an index.
     * @param i the index
     * @return the removed value
     */
    public int remove(int i) {
        checkIndex(i);
        int old = data[i];
        // This shifts the tail left; the old last slot keeps its value beyond count.
        System.arraycopy(data, i + 1, data, i, count - i - 1);
        --count;
        return old;
    }

    /**
     * Removes the element at an index, same as {@link #remove(int)}.
     * @param i the index
     */
    public void removeElementAt(int i) {
        remove(i);
    }

    /**
     * Removes the first occurrence of a value.
     * @param value the value
     * @return true if it was found
     */
    public boolean removeElement(int value) {
        int i = indexOf(value);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    /**
     * Removes the last element.
     * @return the removed value
     */
    public int removeLast() {
        // On an empty vector this asks for index -1, which throws.
        return remove(count - 1);
    }

    /**
     * Removes all elements.
     */
    public void clear() {
        // The capacity and old values stay; every read is bounded by count.
        count = 0;
    }

    /**
     * Removes all elements, same as {@link #clear()}.
     */
    public void removeAllElements() {
        clear();
    }

    /**
     * Finds a value.
     * @param value the value
     * @return the index of its first occurrence, or -1
     */
    public int indexOf(int value) {
        return indexOf(value, 0);
    }

    /**
     * Finds a value, searching forward from an index.
     * @param value the value
     * @param from the index where the search starts
     * @return the index of its first occurrence at or after from, or -1
     */
    public int indexOf(int value, int from) {
        // A negative start counts as 0; a start at or past count gives -1.
        for (int i = Math.max(from, 0); i < count; ++i) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether the vector holds a value.
     * @param value the value
     * @return true if it is found
     */
    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Tells whether the vector holds at least two different values.
     * @return true if not all elements are equal
     */
    public boolean hasSeveralValues() {
        // Fewer than two elements gives false.
        for (int i = 1; i < count; ++i) {
            if (data[i] != data[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the elements in ascending order.
     */
    public void sort() {
        // Only the used part is sorted; stale slots beyond count stay out of it.
        Arrays.sort(data, 0, count);
    }

    /**
     * Reverses the order of the elements.
     */
    public void reverse() {
        for (int i = 0, j = count - 1; i < j; ++i, --j) {
            int t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    /**
     * Copies the elements into an array.
     * @param a the array, at least size() long
     */
    public void copyInto(int[] a) {
        // If a is shorter than size(), arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(data, 0, a, 0, count);
    }

    /**
     * Gets the elements.
     * @return a new array of the elements
     */
    public int[] toArray() {
        return Arrays.copyOf(data, count);
    }

    /**
     * Copies the vector.
     * @return a vector with the same elements
     */
    @Override
    public Object clone() {
        // The copy has its own array, trimmed to the size (at least one slot).
        return new IntVector(toArray());
    }

    @Override
    public boolean equals(Object o) {
        // This also rejects null.
        if (!(o instanceof IntVector)) {
            return false;
        }
        IntVector v = (IntVector) o;
        if (v.count != count) {
            return false;
        }
        // Only used elements are compared, so capacity and stale slots don't affect equality.
        for (int i = 0; i < count; ++i) {
            if (data[i] != v.data[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (int i = 0; i < count; ++i) {
            // This is the same recurrence as Arrays.hashCode(int[]), so equal vectors hash alike.
            // Example: [1, 2] gives 31 * (31 * 1 + 1) + 2 = 994.
            h = 31 * h + data[i];
        }
        return h;
    }

    /**
     * Lists the elements.
     * @return the elements as "[1, 2, 3]"
     */
    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
