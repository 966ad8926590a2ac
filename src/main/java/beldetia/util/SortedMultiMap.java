package beldetia.util;

import java.util.Collections;
import java.util.List;

/**
 * Sorted {@link MultiMap}, where values belonging to the same key kept in ascending order.
 * <br> By default all the {@link #put} actions increase the size of the map.
 * {@link SortedMultiMap} behavior can be changed to ignore duplicate
 * values for every key using the {@link #setIgnoreDuplicates} method.
 * 
 * @param <K> key
 * @param <V> value 
 */
public class SortedMultiMap<K, V extends Comparable<V>> extends MultiMap<K, V> {
    private boolean ignoreDuplicates = false;

    /**
     * If set to true, values will not be added to the map,
     * if they already present in the map.
     */
    public void setIgnoreDuplicates(boolean ignoreDuplicates) {
        this.ignoreDuplicates = ignoreDuplicates;
    }

    @Override
    protected void addValue(V value, List<V> values) {
        // The value list must already be sorted, as binarySearch requires. A negative result
        // encodes the insertion point as -(point)-1; for example, -3 means position 2.
        int idx = Collections.binarySearch(values, value);
        if (ignoreDuplicates && idx >= 0) {
            return;
        }
        if (idx < 0) {
            idx = -idx - 1;
        }
        // With duplicates allowed, an equal value is placed at whichever equal position
        // binarySearch found, so the list stays sorted.
        values.add(idx, value);
    }
}
