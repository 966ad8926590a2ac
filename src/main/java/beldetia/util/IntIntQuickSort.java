package beldetia.util;

/**
 * Quick sort of an int array of keys that moves the entries of a second int array along with
 * them, so that the pairs stay together.
 */
public class IntIntQuickSort {

    private final int order;
    private final int[] keys;
    private final int[] values;

    /**
     * Creates the sorter.
     * @param order 1 ascending, -1 descending
     * @param keys the keys sorted
     * @param values the array moved along with the keys
     */
    public IntIntQuickSort(int order, int[] keys, int[] values) {
        this.order = order;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Sorts a range.
     * @param lo the first index
     * @param hi the last index (inclusive)
     */
    public void qsort(int lo, int hi) {
        while (lo < hi) {
            // The middle key is the pivot, and >>> 1 keeps the index sum from turning negative on
            // overflow.
            int pivot = keys[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            // This is Hoare partitioning. Both scans stop on keys equal to the pivot, which
            // spreads equal keys over both sides and keeps the scans inside the range.
            while (i <= j) {
                // An order of -1 turns the comparison round, giving a descending sort.
                while (order * Integer.compare(keys[i], pivot) < 0) {
                    i++;
                }
                while (order * Integer.compare(keys[j], pivot) > 0) {
                    j--;
                }
                if (i <= j) {
                    swap(i++, j--);
                }
            }
            // Recurse on the smaller part and loop on the larger one, so the stack depth stays
            // logarithmic.
            if (j - lo < hi - i) {
                qsort(lo, j);
                lo = i;
            } else {
                qsort(i, hi);
                hi = j;
            }
        }
    }

    private void swap(int i, int j) {
        int k = keys[i];
        keys[i] = keys[j];
        keys[j] = k;
        // values may be null to sort the keys alone; otherwise it must reach as far as the range
        // sorted.
        if (values != null) {
            int v = values[i];
            values[i] = values[j];
            values[j] = v;
        }
    }
}
