/*
 * Holds records by index, either densely in an array or sparsely in a synchronized sorted map
 * keyed by index, with exactly one of the two non-null at a time. Every accessor branches on which
 * one is set, and setSparse converts between them. theSize tracks the logical size, which in
 * sparse mode can exceed the highest key. The iterators and Entry give callers index and value
 * access in either mode.
 */
package beldetia.marvin.view;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * An array which hold the records and can grow on demand.
 */
class StoredRecordArray {

	private StoredRecord[] array;
	/**
	 * Non-null only in sparse mode; it holds only non-null records, so absent keys read back as
	 * null.
	 */
	private Map<Integer, StoredRecord> map;
	private int theSize;

	public StoredRecordArray(int len) {
		this.array = new StoredRecord[len];
		this.map = null;
		theSize = len;
	}

	public StoredRecord get(int idx) {
		if (array != null) {
			return array[idx];
		} else {
			// In sparse mode any index, even one beyond the size, returns null rather than
			// failing.
			return map.get(new Integer(idx));
		}
	}

	public void set(int idx, StoredRecord sr) {
		if (array != null) {
			array[idx] = sr;
		} else {
			if (sr != null) {
				map.put(new Integer(idx), sr);
			} else {
				map.remove(new Integer(idx));
			}
		}
	}

	public void unsetElements(int start, int len) {
		int end = start+len;
		if (array != null) {
		  // Clamped so that a range running past the end clears only the slots that exist.
		  if (end > array.length) 
			end = array.length;
			for (int i=start; i<end; i++) {
					array[i] = null;
			}
		} else {
			for (int i=start; i<end; i++) {
					map.remove(new Integer(i));
			}
		}
	}

	public void moveElements(int src, int dest, int len) {
		if (src == dest) return;
		if (array != null) {
			System.arraycopy(array, src, array, dest, len);
		} else {
			int d = dest-src;
			// Example: src=2, dest=3, len=3 moves keys 4→5, then 3→4, then 2→3; going forward
			// instead would put key 2 onto 3 before 3 had been moved.
			if (dest > src) { // scannig from the end (to avoid overwriting the following unhandled objects)
				for (int i=src+len-1; i>=src; i--) {
					Integer orgKey = new Integer(i);
					Integer newKey = new Integer(i+d);
					StoredRecord sr = map.get(orgKey);
					if (sr != null) {
						map.remove(orgKey);
						map.put(newKey, sr);
					} else {
						// An empty source slot also clears its target, matching what arraycopy
						// does when it copies null elements.
						map.remove(orgKey);
						map.remove(newKey);
					}
				}
			} else {
				for (int i=src; i<src+len; i++) {
					Integer orgKey = new Integer(i);
					Integer newKey = new Integer(i+d);
					StoredRecord sr = map.get(orgKey);
					if (sr != null) {
						map.remove(orgKey);
						map.put(newKey, sr);
					} else {
						map.remove(orgKey);
						map.remove(newKey);
					}
				}
			}
		}
	}

	/**
	 * Resizes the storage; in sparse mode, entries at or beyond the new size are dropped.
	 */
	public void setSize(int newSize) {
		if (theSize == newSize) return;
		if (array != null) {
			// Example: growing from 4 to 6 copies four slots and leaves two nulls; shrinking from
			// 6 to 4 drops slots 4 and 5.
			int copyLen = Math.min(theSize, newSize);
			StoredRecord[] newArray = new StoredRecord[newSize];
			System.arraycopy(array, 0, newArray, 0, copyLen);
			array = newArray;
		} else {
			// Shrinking removes keys at or past newSize; growing only updates theSize below.
			Iterator it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry= (Map.Entry)it.next();
				int idx= ((Integer)entry.getKey()).intValue();
				if (idx >= newSize) {
					it.remove();
				}
			}
		}
		theSize = newSize;
	}

	public int size() {
		return theSize;
	}

	public Iterator<StoredRecord> iterator() {
		if (array == null) {
			// Yields only the stored records, in ascending index order taken from the sorted map.
			return new Iterator<StoredRecord>() {
				private Iterator<StoredRecord> it = map.values().iterator();
				public boolean hasNext() {
					return it.hasNext();
				}
				public StoredRecord next() {
					return it.next();
				}
				public void remove() {
					it.remove();
				}
			};
		}
		// Visits every slot, including nulls, so callers must skip the empty ones.
		return new Iterator<StoredRecord>() {
			private int index = 0;
			private boolean removeCalled = false;
			public boolean hasNext() {
				return (index < array.length);
			}
			public StoredRecord next() {
				removeCalled = false;
				return array[index++];
			}
			public void remove() {
				// remove clears the slot that next returned last, and it may run only once per
				// next call.
				if (removeCalled) {
					throw new IllegalStateException("StoredRecordArray iterator: remove() already called for index "+index);
				}
				if (index <= 0) {
					throw new IllegalStateException("StoredRecordArray iterator: remove() called before any next()");
				}
				array[index-1] = null;
				removeCalled = true;
			}
		};
	}

	/**
	 * Index and record pair returned by entryIterator, captured at the moment next was called.
	 */
	public class Entry {
			private int theIndex;
			private StoredRecord theValue;
			private Entry(int index, StoredRecord value) {
					theIndex = index; theValue = value;
			}
			public int index() {
				return theIndex;
			}
			public StoredRecord value() {
				return theValue;
			}
	}

	public Iterator<Entry> entryIterator() {
		if (array == null) {
			//TODO: Sync problem, either fast non-sync or slow sync!
			return new Iterator<Entry>() {
				// Iterates over a copy of the entries; remove() also removes the entry from the map.
				private Iterator<Map.Entry<Integer, StoredRecord>> it = new HashSet<Map.Entry<Integer, StoredRecord>>(map.entrySet()).iterator();
				// Key of the entry returned last, so that remove can also delete it from the live
				// map; entries come in hash-set order, not index order.
				private Integer lastKey;
				public boolean hasNext() {
					return it.hasNext();
				}
				public Entry next() {
					Map.Entry<Integer, StoredRecord> me = it.next();
					lastKey = me.getKey();
					return new Entry(me.getKey(), me.getValue());
				}
				public void remove() {
					it.remove();
					map.remove(lastKey);
				}
			};
		}
		return new Iterator<Entry>() {
			private int index = 0;
			private boolean removeCalled = false;
			public boolean hasNext() {
				return (index < array.length);
			}
			public Entry next() {
				removeCalled = false;
				Entry result = new Entry(index, array[index]);
				index++;
				return result;
			}
			public void remove() {
				if (removeCalled) {
					throw new IllegalStateException("StoredRecordArray entryIterator: remove() already called for index "+index);
				}
				if (index <= 0) {
					throw new IllegalStateException("StoredRecordArray entryIterator: remove() called before any next()");
				}
				array[index-1] = null;
				removeCalled = true;
			}
		};
	}

	public boolean isSparse() {
		return (map != null);
	}
	
	public void setSparse(boolean sparse) {
		// Switches to whichever mode is not current: an array becomes a sorted map of its non-null
		// slots, or a map becomes an array of theSize slots.
		if (array != null) {
			TreeMap<Integer, StoredRecord> newMap = new TreeMap<Integer, StoredRecord>();
			for (int i=0; i<array.length; i++) {
				StoredRecord sr = array[i];
				if (sr != null) {
					newMap.put(new Integer(i), sr); 
				}
			}
			array = null;
			map = Collections.synchronizedSortedMap(newMap);
		} else {
			// Every key must be below theSize, or the assignment below throws.
			StoredRecord[] newArray = new StoredRecord[theSize];
			for (Map.Entry<Integer, StoredRecord> me : map.entrySet()) {
				newArray[me.getKey().intValue()] = me.getValue();
			}
			array = newArray;
			map = null;
		}
	}
	
}
