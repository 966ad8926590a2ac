package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from keys to int values that lists its entries by their values.
 * @param <K> the key type
 */
public class IntMap<K> extends HashMap<K, Integer> {

    private static final long serialVersionUID = 1L;

    /**
     * Gets the entries, the largest value first.
     * @return the entries
     */
    public List<Map.Entry<K, Integer>> getSortedEntriesDescending() {
        List<Map.Entry<K, Integer>> list = new ArrayList<Map.Entry<K, Integer>>(entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, Integer>>() {
            public int compare(Map.Entry<K, Integer> a, Map.Entry<K, Integer> b) {
                // b is compared to a for descending order. Collections.sort is stable, so equal
                // values keep the HashMap's iteration order, which is not defined. A null value
                // put directly fails here.
                return b.getValue().compareTo(a.getValue());
            }
        });
        return list;
    }

    /**
     * Adds one to the value of a key; a missing key gets 1.
     * @param key the key
     */
    public void inc(K key) {
        Integer v = get(key);
        // A missing key and a key mapped to null both start at 1.
        put(key, v == null ? 1 : v + 1);
    }
}
