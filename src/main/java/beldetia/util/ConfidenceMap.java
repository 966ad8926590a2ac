/*
 * Keeps, per key, a list of candidate values ranked by a score built from the confidences of the
 * sources that reported them. put merges a repeated value into its existing entry and reinserts
 * it, so the list stays ordered highest score first. That order lets getBest and getBestMapping
 * read index 0. Subclasses can seed scores through bonus and break ties through compare.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * ConfidenceMap stores a key-value mapping with a confidence value for the individual
 * mappings.
 *
 */
public class ConfidenceMap<K, V> {

    private MultiMap<K, Value<V>> allEntries = new MultiMap<K, Value<V>>() {
        @Override protected void addValue(final Value<V> value, List<Value<V>> l) {
            // Orders by descending score, then by compare. An exact match gives its own index, and
            // a miss gives -(insertion point)-1, which is converted below.
            int ix = Collections.binarySearch(l, value, new Comparator<Value<V>>() {
                @Override public int compare(Value<V> o1, Value<V> o2) {
                    double diff = o2.score - o1.score;
                    if (diff < 0)
                        return -1;
                    if (diff > 0)
                        return 1;
                    return ConfidenceMap.this.compare(o1.value, o2.value);
                }
            });
            if (ix < 0) {
                ix = -ix - 1;
            }
            l.add(ix,value);
        }
    };

    public ConfidenceMap() {
    }

    /**
     * Starting score of a new entry, before its first source's confidence is added.
     */
    public double bonus(K key, V value) {
        return 0.0;
    }

    protected int compare(V a, V b) {
        return 0;
    }

    /**
     * An entry whose score changes is deleted and put back so that addValue places it by its new
     * score.
     */
    public void put(K key, V value, Source source) {
        Value<V> v = existingEntry(key, value);
        if (v == null) {
            allEntries.put(key, new Value<V>(value, source, bonus(key, value)));
        }
        else {
            // contains relies on Source equality, so unless a subclass overrides equals, only the
            // very same Source object is skipped here.
            if (v.sources.contains(source)) {
                // this special case should be treated as well for 'score' update and 'sources' List update!
                return;
            }
            allEntries.delete(key, v);
            v.addSource(source);
            allEntries.put(key, v);
        }
    }

    private Value<V> existingEntry(K key, V value) {
        List<Value<V>> entries = getAll(key);
        if (entries == null) {
            return null;
        }
        for (Value<V> e : entries) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    public List<Value<V>> getAll(K key) {
        return allEntries.get(key);
    }

    public V getBest(K key) {
        List<Value<V>> entries = getAll(key);
        if (entries == null) {
            return null;
        }
        // Index 0 holds the highest score.
        return entries.get(0).value;
    }

    public Value<V> getBestMapping(K key) {
        List<Value<V>> entries = getAll(key);
        if (entries == null) {
            return null;
        }
        return entries.get(0);
    }

    public Set<K> keySet() {
        return allEntries.keySet();
    }

    public static class Value<V> {
        public final V value;
        public final List<Source> sources;
        private double score;

        public Value(V value, Source source, double score) {
            this.value = value;
            this.sources = new ArrayList<Source>();
            this.score = score;
            addSource(source);
        }

        /**
         * The score rises by the full confidence for a new source id, but for a repeated id only
         * by how far it beats that id's best so far. With bonus 0: id X at 3 gives 3, X again at 5
         * adds 2 to give 5, and X at 4 adds nothing. The source is listed in every case.
         */
        public void addSource(Source s) {
            boolean found = false;
            int max = Integer.MIN_VALUE;
            for (Source src : sources) {
                if (src.getUniqueSourceID().equals(s.getUniqueSourceID())) {
                    found = true;
                    max = Math.max(max, src.confidence);
                }
            }
            sources.add(s);
            if (found) {
                if (s.confidence>max)
                    score += -max + s.confidence;
            } else {
                score += s.confidence;
            }
        }

        @Override
        public String toString() {
            if (sources.size() == 1) {
                return value + " (source=" + sources.get(0) + ")";
            }
            return value + " (sources=" + sources + ")";
        }
    }

    /**
     * Source represents the origin and confidence of a certain mapping.
     */
    public static class Source {
        public final Object id;
        public final Object variant;
        public final int confidence;

        public Source(Object s, int confidence) {
            this(s, null, confidence);
        }

        public Source(Object s, Object variant, int confidence) {
            this.id = s;
            this.variant = variant;
            this.confidence = confidence;
        }

        @Override
        public String toString() {
            if (variant == null) {
                return String.valueOf(id);
            }
            return String.valueOf(id) + "/" + variant;
        }

        /**
         * Returns a unique identifier for the Source object.
         *
         * This is a generic method, should be overridden as required.
         *
         * @return an object using which the source can be identified
         */
        public Object getUniqueSourceID() {
            // Sources with equal ids but different variants therefore count as one when scoring.
            return id;
        }
    }

}
