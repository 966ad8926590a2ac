package beldetia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that holds a list of values for each key. By default {@link #put} appends the value to
 * the key's list; subclasses decide where it goes by overriding {@link #addValue}.
 *
 * @param <K> key
 * @param <V> value
 */
public class MultiMap<K, V> {
    /** The value lists by key, in the order the keys were first added. */
    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    /**
     * Adds a value to a key.
     * @param key the key
     * @param value the value
     */
    public void put(K key, V value) {
        // The list is made only when a key gets its first value, and delete drops the key with its
        // last value. So get returns null, never an empty list, for a key without values.
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        // Called after the list is in the map, so an override that adds nothing still leaves the
        // key with an empty list.
        addValue(value, values);
    }

    /**
     * Puts a value into the value list of a key; appends it by default.
     * @param value the value
     * @param values the key's values
     */
    protected void addValue(V value, List<V> values) {
        values.add(value);
    }

    /**
     * Gets the values of a key.
     * @param key the key
     * @return the values, or null if the key has none
     */
    public List<V> get(K key) {
        // This is the stored list itself, so changing it changes the map.
        return map.get(key);
    }

    /**
     * Removes one value of a key; the key goes when its last value is removed.
     * @param key the key
     * @param value the value, compared with equals
     * @return true if the value was found
     */
    public boolean delete(K key, V value) {
        List<V> values = map.get(key);
        // List.remove takes out only the first equal value. A value put twice stays once.
        if (values == null || !values.remove(value)) {
            return false;
        }
        if (values.isEmpty()) {
            map.remove(key);
        }
        return true;
    }

    /**
     * Gets the keys that have values.
     * @return the keys
     */
    public Set<K> keySet() {
        // A view of the map: keys added or deleted later show in it.
        return map.keySet();
    }
}
