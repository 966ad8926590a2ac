/*
 * Buffers group hits, which are arrays of target atom indexes per query atom, so that hits whose
 * R-atom groups hold heavier atoms are popped first. Without ordering it acts as a plain stack.
 * With ordering, hits scoring at least 2 on every R atom go straight onto the stack, and the
 * others wait in a TreeMap of at most 200 entries. close() merges both and restacks them. setQuery
 * and setTarget must come before push, which reads their R-atom indexes and atomic numbers.
 */
package beldetia.sss.search.ratom;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.IntMap;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Orders r-group matchings to find ones with heavy atoms first. WARNING! Not thread safe!
 *
 */
public class HeavyMatchFirstSorter {
	private int[] ratomIndexes = null;
	private Molecule target = null;
	private Stack<int[][]> groupHitStack = new Stack<int[][]>();
	private TreeMap<int[], int[][]> groupHitMap = null;
	
	private final static int MAX_QUEUE_SIZE = 200;
	/**
	 * The earliest position where the values differ and at least one is below 2 decides at once.
	 * Otherwise the first difference elsewhere decides. For example, {1,9,2} vs {6,3,2} gives -5,
	 * and {6,3,2} vs {8,3,2} gives -2.
	 */
	private final static Comparator<int[]> GROUPHIT_RMAP_COMPARATOR = new Comparator<int[]>() {
		public int compare(int[] v1, int[] v2) {
			int d = 0;
			for (int i = 0; i < v1.length; i++) {
				if ((v1[i] >= 2 && v2[i] >= 2) || v1[i] == v2[i]) {
					if (d == 0) {
						d = v1[i] - v2[i];
					}
				}
				else {
					return v1[i] - v2[i];
				}
			}
			return d;
		}
	};

	public void clear() {
		groupHitStack.clear();
		if (groupHitMap != null) {
			groupHitMap.clear();
		}
	}

	public void setOrdering(boolean ordering) {
		if (ordering) {
			if (groupHitMap == null) {
				groupHitMap = new TreeMap<int[], int[][]>(GROUPHIT_RMAP_COMPARATOR);
			}
		}
		else {
			groupHitMap = null;
		}
	}

	public void setQuery(Molecule query, int[] exclude) {
		groupHitStack.clear();
		if (query == null) {
			ratomIndexes = null;
			groupHitMap = null;
			return;
		}

		int count = query.getAtomCount();
		IntMap<Integer> rmap = new IntMap<Integer>();
		for (int i = 0; i < count; i++) {
			if (ArrayTools.contains(exclude, i)) {
				continue;
			}
			MolAtom atom = query.getAtom(i);
			if (atom.getAtno() == 134) {
				int rid = atom.getRgroup();
				if (rid == 0) {
					rid = Integer.MAX_VALUE;
				}
				// Packs the R-group id and the atom index into one value. With 10 query atoms,
				// atom 3 in R2 gives -23.
				rmap.put(i, -(rid * count + i));
			}
		}

		ratomIndexes = new int[rmap.size()];
		List<Map.Entry<Integer, Integer>> entries = rmap.getSortedEntriesDescending();
		for (int i = 0; i < ratomIndexes.length; i++) {
			ratomIndexes[i] = entries.get(i).getKey();
		}
	}

	public void setTarget(Molecule target) {
		this.target = target;
		groupHitStack.clear();
		if (groupHitMap != null) {
			groupHitMap.clear();
		}
	}
	
	public void push(int[][] groupHit) {
		if (groupHitMap == null) {
			groupHitStack.push(groupHit);
			return;
		}

		int[] value = calcSorterValue(groupHit);
		// A hit whose R-atom groups all score at least 2 skips the map and can be popped before
		// close().
		if (isOptimal(value)) {
			groupHitStack.push(groupHit);
		}
		else {
			groupHitMap.put(value, groupHit);
			while (groupHitMap.size() > MAX_QUEUE_SIZE) {
				// firstKey is the lowest-ranked hit under the comparator, so overflow drops the
				// weakest hits.
				groupHitMap.remove(groupHitMap.firstKey());
			}
		}
	}

	private static boolean isOptimal(int[] value) {
		for (int i = value.length - 1; i >= 0; i--) {
			if (value[i] < 2) {
				return false;
			}
		}
		return true;
	}

	private int[] calcSorterValue(int[][] groupHit) {
		int[] value = new int[ratomIndexes.length + 1];
		for (int i = 0; i < ratomIndexes.length; i++) {
			value[i] = getGroupValue(groupHit[ratomIndexes[i]]);
		}
		// The last slot starts at 2 and is raised until the key is new. This stops equal-scoring
		// hits from overwriting each other in the map.
		value[value.length - 1] = 2;
		while (groupHitMap.containsKey(value)) {
			value[value.length - 1]++;
		}
		return value;
	}

	/**
	 * The score is the sum of atomic numbers times the group size, counting 1 for a negative
	 * index. Target atoms numbered 6 and 7 give (6+7)*2 = 26, {-1} gives 1, and an empty group
	 * gives 0.
	 */
	private int getGroupValue(int[] group) {
		int v = 0;
		for (int g : group) {
			v += getValue(g);
		}
		v *= group.length;
		return v;
	}

	private int getValue(int index) {
		if (index < 0) {
			return 1;
		}
		return target.getAtom(index).getAtno();
	}

	public int[][] pop() {
		return (!groupHitStack.empty()) ? groupHitStack.pop() : null;
	}

	public int[][] peek() {
		return (!groupHitStack.empty()) ? groupHitStack.peek() : null;
	}

	public void close() {
		if (groupHitMap == null) {
			return;
		}

		// Stacked optimal hits are rescored into the map as well. Pushing values in ascending key
		// order leaves the highest key on top. Nulling the map ends ordering until
		// setOrdering(true) is called again.
		while (!groupHitStack.empty()) {
			int[][] groupHit = groupHitStack.pop();
			groupHitMap.put(calcSorterValue(groupHit), groupHit);
		}
		for (Iterator<int[][]> iterator = groupHitMap.values().iterator(); iterator.hasNext();) {
			groupHitStack.push(iterator.next());
		}
		groupHitMap = null;
	}

	public boolean empty() {
		return groupHitStack.empty();
	}
}
