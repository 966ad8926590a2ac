package beldetia.common.util;

import java.util.Arrays;

/**
 * Static helpers for arrays: (re)allocating work arrays, growing and searching them.
 */
public final class ArrayTools {

    private ArrayTools() {
    }

    /**
     * Gives a work array of at least the given length, reusing the old one if it is long
     * enough. The contents of a reused array are kept.
     * @param a the old array or null
     * @param length the needed length
     * @return a, or a new array of the given length
     */
    public static int[] initArray(int[] a, int length) {
        // A reused array may be longer than length and keeps its old contents, so callers cannot
        // count on zeros.
        return a != null && a.length >= length ? a : new int[length];
    }

    /**
     * Gives a work array of at least the given length, reusing the old one if it is long
     * enough. The contents of a reused array are kept.
     * @param a the old array or null
     * @param length the needed length
     * @return a, or a new array of the given length
     */
    public static boolean[] initArray(boolean[] a, int length) {
        return a != null && a.length >= length ? a : new boolean[length];
    }

    /**
     * Gives a work array of at least the given length, with its first length elements set to
     * a value.
     * @param a the old array or null
     * @param length the needed length
     * @param value the value of the first length elements
     * @return a, or a new array of the given length
     */
    public static int[] initArray(int[] a, int length, int value) {
        int[] r = initArray(a, length);
        // Only indices below length are filled. In a longer reused array, the elements past length
        // keep their old values.
        Arrays.fill(r, 0, length, value);
        return r;
    }

    /**
     * Gives a work array of at least the given length, with all its elements set to a value.
     * @param a the old array or null
     * @param length the needed length
     * @param value the value of all elements
     * @return a, or a new array of the given length
     */
    public static int[] initArrayAndFill(int[] a, int length, int value) {
        int[] r = initArray(a, length);
        // Fills the whole array, including any elements past length in a reused longer array.
        Arrays.fill(r, value);
        return r;
    }

    /**
     * Gives a work array of at least the given length, with all its elements set to a value.
     * @param a the old array or null
     * @param length the needed length
     * @param value the value of all elements
     * @return a, or a new array of the given length
     */
    public static boolean[] initBooleanArrayAndFill(boolean[] a, int length, boolean value) {
        boolean[] r = initArray(a, length);
        Arrays.fill(r, value);
        return r;
    }

    /**
     * Grows an array to a length, keeping its elements.
     * @param a the array or null
     * @param length the needed length
     * @return a if it is long enough, else a copy of a extended to the given length
     */
    public static int[] extendArray(int[] a, int length) {
        if (a == null) {
            // A null array gives a new zeroed array, the same result as growing an empty one.
            return new int[length];
        }
        // Arrays.copyOf pads with zeros. When a is already long enough, a itself is returned and
        // no copy is made.
        return a.length >= length ? a : Arrays.copyOf(a, length);
    }

    /**
     * Grows an array to a length, keeping its elements.
     * @param a the array or null
     * @param length the needed length
     * @return a if it is long enough, else a copy of a extended to the given length
     */
    public static int[][] extendArray(int[][] a, int length) {
        if (a == null) {
            // Only the outer array is allocated; every row is null.
            return new int[length][];
        }
        // The copy shares the old rows, and the added slots are null.
        return a.length >= length ? a : Arrays.copyOf(a, length);
    }

    /**
     * Finds a value in an array.
     * @param a the array
     * @param value the value
     * @return the index of its first occurrence, or -1
     */
    public static int indexInArray(int[] a, int value) {
        // A null array holds nothing, so the result is -1.
        if (a != null) {
            for (int i = 0; i < a.length; ++i) {
                if (a[i] == value) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds an object in the first elements of an array.
     * @param a the array
     * @param length the number of elements to search
     * @param value the object, compared with equals
     * @return the index of its first occurrence, or -1
     */
    public static int indexInArray(Object[] a, int length, Object value) {
        // a must not be null and length must not exceed a.length. A null element matches only a
        // null value.
        for (int i = 0; i < length; ++i) {
            if (a[i] == null ? value == null : a[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether an array holds a value.
     * @param a the array
     * @param value the value
     * @return true if it is found
     */
    public static boolean foundInArray(int[] a, int value) {
        return indexInArray(a, value) >= 0;
    }

    /**
     * Tells whether an array holds an object.
     * @param a the array
     * @param value the object, compared with equals
     * @return true if it is found
     */
    public static boolean foundInArray(Object[] a, Object value) {
        // A null array gives false instead of throwing.
        return a != null && indexInArray(a, a.length, value) >= 0;
    }

    /**
     * Tells whether an array holds a value, same as {@link #foundInArray(int[], int)}.
     * @param a the array
     * @param value the value
     * @return true if it is found
     */
    public static boolean contains(int[] a, int value) {
        return indexInArray(a, value) >= 0;
    }

    /**
     * Searches a sorted part of an array.
     * @param a the array, ascending between from and to
     * @param key the value
     * @param from the first index of the part
     * @param to the last index of the part (inclusive)
     * @return an index of key, or (-(insertion point) - 1) if it is not found
     */
    public static int binarySearch(int[] a, int key, int from, int to) {
        // to is inclusive but Arrays.binarySearch takes an exclusive end, hence to + 1. With
        // duplicate keys, any one of the matching indices may be returned.
        return Arrays.binarySearch(a, from, to + 1, key);
    }

    /**
     * Searches a sorted part of an array for the first occurrence of a value.
     * @param a the array, ascending between from and to
     * @param key the value
     * @param from the first index of the part
     * @param to the last index of the part (inclusive)
     * @return the smallest index of key, or (-(insertion point) - 1) if it is not found
     */
    public static int binarySearchForFirst(int[] a, int key, int from, int to) {
        int low = from;
        int high = to;
        while (low <= high) {
            // The unsigned shift gives the right midpoint even when low + high overflows int.
            int mid = (low + high) >>> 1;
            // An equal element moves high to the left, so low ends on the first index that is not
            // below key. For example, {1,3,3,3,5} with key 3 from 0 to 4 ends with low = 1.
            if (a[mid] < key) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // low can reach to + 1 when every element is below key. The bound test comes first, so
        // a[low] is never read past the part. For example, key 4 in {1,3,3,3,5} gives low 4 and
        // returns -5.
        return low <= to && a[low] == key ? low : -(low + 1);
    }
}
