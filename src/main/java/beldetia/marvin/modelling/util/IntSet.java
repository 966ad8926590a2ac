package beldetia.marvin.modelling.util;

import java.util.BitSet;

/** Mathematical set for integer numbers.
 */
public class IntSet {
	/**
	 * Capacity of items; only grows, and only by ensure once a new element would reach it.
	 */
	int size = -1;
	BitSet bitset = null;
	int weight = 0;
	/**
	 * Elements in insertion order; only the first weight slots are live, and bitset mirrors
	 * exactly those values.
	 */
	int items[] = null;

	/**
	 * Resets to an empty set; negative size makes the BitSet constructor throw.
	 */
	void create(int size) {
		bitset = new BitSet(size);
		this.size = size;
		items = new int[size];
		weight = 0;
	}

	public IntSet(int size) {
		create(size);
	}
	
	/** Automatically size of the underlying bitset
	 * integers.
	 * @param array array of int as initialization.
	 */
	public IntSet(int[] array) {
		this(array.length, array);
	}

	public IntSet(int size, int[] array) {
		create(size);
		for (int i = 0; i < array.length; i++)
			add(array[i]);
	}


	@Override
	public boolean equals(Object o){
		if (!(o instanceof IntSet))
			return false;
		
		IntSet p = (IntSet)o;
		// Equal weights plus every element of this found in p means the sets hold the same values,
		// whatever their order.
		if (getWeight() != p.getWeight())
			return false;
		
		for (int i = 0; i < getWeight(); i++)
			if (!p.contains(get(i)))
				return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		return bitset.hashCode();
	}

	/** Removes all elements.
	 */
	public void removeAll() {
		create(size);
	}

	/**
	 * Grows items to weight + 1 slots when weight + delta reaches size, so each add past capacity
	 * copies the whole array once.
	 */
	void ensure(int delta) {
		if (weight + delta < size)
			return;

		int itemsnew[] = new int[weight + 1];
		System.arraycopy(items, 0, itemsnew, 0, weight);
		size = weight + 1;
		items = itemsnew;
	}

	/**
	 * @return number of elements in the set
	 */
	public int add(int element) {
		// Duplicates are ignored and negative elements make BitSet throw, so items never holds a
		// value twice.
		if (!bitset.get(element)) {
			ensure(1);
			bitset.set(element);
			items[weight++] = element;
		}
		return weight;
	}

	public int add(int v[]) {
		for (int i = 0; i < v.length; i++)
			add(v[i]);
		return weight;
	}

	public boolean contains(int i) {
		return bitset.get(i);
	}
	
	public boolean contains(int v[]) {
		for (int i = 0; i < v.length; i++)
			if (!contains(v[i]))
				return false;
		return true;
	}

	/** Returns true only if contains at least one element from v.
	 * @return false for empty elements.
	 */
	public boolean containsAny(int v[]) {
		for (int i = 0; i < v.length; i++)
			if (contains(v[i]))
				return true;
		return false;
	}

	/** Returns ith of the items in the set.
	 * @param i index of the items, between 0 .. (getWeight()-1) .
	 * @return the i-th element
	 * @throws IndexOutOfBoundsException
	 */
	public int get(int i) {
		if (i >= weight || i < 0) 
			throw new IndexOutOfBoundsException();
		return items[i];
	}

	/**
	 * Moves the last item into the removed slot, so element order is not kept; weight drops by
	 * exactly one.
	 */
	public int clear(int element) {
		if (bitset.get(element)){
			for (int x=0; x<weight; x++){
				if (items[x] == element){
					items[x] = items[weight-1];
				}
			}
			weight--;
			bitset.clear(element);
		}
		return weight;
	}

	/**
	 * Takes the most recently stored item; on an empty set this reads index -1 and throws.
	 */
	public int removeLast() {
		weight--;
		bitset.clear(items[weight]);
		return items[weight];
	}

	public int getWeight() {
		return weight;
	}

	/** Returns all element of the set
	 * @return elements of the set.
	 */
	public int[] get() {
		// Returns a copy of the live slots, so callers cannot change the set through it.
		int ret[] = new int[weight];
		System.arraycopy(items, 0, ret, 0, weight);
		return ret;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		for (int i=0; i < getWeight(); i++) {
			if (i > 0)
				sb.append(", ");
			else
				sb.append(' ');
			sb.append(get(i));
		}
		sb.append(" }");
		return sb.toString();
	}
}
