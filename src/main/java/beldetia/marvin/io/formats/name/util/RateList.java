/*
 * Keeps two counters per key, value and cases, and ranks keys either by the rate value/cases or by
 * how far that rate exceeds a target, weighted by cases. An entry is created on its first
 * increment with both counters at zero.
 */
package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RateList<K> {

	private HashMap<K, Stats> map = new HashMap<K, Stats>();

	public void increment(K key) {
		get(key).value++;
	}

	public void incrementCases(K key) {
		get(key).cases++;
	}

	public List<Map.Entry<K, Stats>> sort() {
		Set<Map.Entry<K, Stats>> entries = map.entrySet();
		ArrayList<Map.Entry<K, Stats>> list = new ArrayList<Map.Entry<K, Stats>>(
				entries);
		Collections.sort(list, new Comparator<Map.Entry<K, Stats>>() {
			public int compare(Map.Entry<K, Stats> e1, Map.Entry<K, Stats> e2) {
				// Sorts by rate, highest first; comparing the sign avoids truncating a small
				// double difference such as 0.3 to 0 with an int cast.
				double diff = e2.getValue().getRate() - e1.getValue().getRate();
				if (diff > 0)
					return 1;
				if (diff < 0)
					return -1;
				return 0;
			}
		});
		return list;
	}

	public List<Map.Entry<K, Stats>> sortTheoreticalImprovement(
			final double targetRate) {
		Set<Map.Entry<K, Stats>> entries = map.entrySet();
		ArrayList<Map.Entry<K, Stats>> list = new ArrayList<Map.Entry<K, Stats>>(
				entries);
		Collections.sort(list, new Comparator<Map.Entry<K, Stats>>() {
			public int compare(Map.Entry<K, Stats> e1, Map.Entry<K, Stats> e2) {
				// Example: value 3, cases 4 and target 0.5 give 4 × (0.75 − 0.5) = 1.0; keys are
				// ordered highest first.
				double diff = e2.getValue().getTheoreticalImprovement(
						targetRate)
						- e1.getValue().getTheoreticalImprovement(targetRate);
				if (diff > 0)
					return 1;
				if (diff < 0)
					return -1;
				return 0;
			}
		});
		return list;
	}

	private Stats get(K key) {
		Stats s = map.get(key);
		if (s == null) {
			s = new Stats();
			map.put(key, s);
		}
		return s;
	}

	public static class Stats {
		int value;
		int cases;

		public int getValue() {
			return value;
		}

		public double getTheoreticalImprovement(double targetRate) {
			return cases * (getRate() - targetRate);
		}

		public int getCases() {
			return cases;
		}

		public double getRate() {
			// With zero cases, the double division gives Infinity for a positive value, so such a
			// key sorts first by rate.
			return (double) value / cases;
		}
	}

}
