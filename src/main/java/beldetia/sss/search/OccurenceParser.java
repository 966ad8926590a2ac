/*
 * Decides whether an integer occurrence count satisfies a comma-separated list of conditions, such
 * as "4,5-9,>12,<2". setOccurenceString splits the list into trimmed condition strings. test then
 * checks each one in order through testCondition and accepts the number as soon as any condition
 * matches.
 */
package beldetia.sss.search;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class OccurenceParser {
	private String ostr = null;
	private ArrayList<String> conditions = new ArrayList<String>();

	/**
	 * An example occurence string : "4,5-9,>12,<2"
	 * @param str
	 */
	public void setOccurenceString(String str) 
			throws IllegalArgumentException {
		// A string made only of commas passes this check but yields no tokens, so test then
		// returns false for every number.
		if (str.length() == 0) {
			throw new IllegalArgumentException("Empty occurence string.");
		}
		ostr = str;
		StringTokenizer st = new StringTokenizer(ostr, ",");
		while (st.hasMoreTokens()) {
			conditions.add(st.nextToken().trim());
		}
	}

	private boolean testCondition(String condition, int tit) 
			throws IllegalArgumentException, NumberFormatException {
		int p;
		// A dash makes an inclusive range: "6-8" matches 6, 7 and 8. A leading dash, as in "-3",
		// gives an empty minimum and fails to parse.
		if ( (p = condition.indexOf('-')) != -1) {
			if (p == condition.length()-1) {
				throw new IllegalArgumentException("Upper bound not specified.");
			}
			String minString = condition.substring(0, p);
			String maxString = condition.substring(p+1);
			int min = Integer.parseInt(minString);
			int max = Integer.parseInt(maxString);
			if (min <= tit && tit <= max) {
				return true;
			}
			return false;
		} 
		char ch;
		// The bounds are strict: "<2" matches only 0 and 1 among non-negative counts.
		if ( (ch = condition.charAt(0)) == '<' || ch == '>') {
			if (condition.length() == 1) {
				throw new IllegalArgumentException("Bound not specified.");
			}
			String boundString = condition.substring(1);	
			int bound = Integer.parseInt(boundString);
			if (ch == '<' && tit < bound || ch == '>' && tit > bound) {
				return true;
			}
			return false;
		}
		int value = Integer.parseInt(condition);
		if (tit == value) {
			return true;
		}
		return false;
	}

	/**
	 * Conditions are parsed again on every call. A malformed condition throws only when the loop
	 * reaches it, so an earlier match hides it.
	 */
	public boolean test(int tit) {
		for (int x = 0; x < conditions.size(); x++) {
			String cond = conditions.get(x);
			if (testCondition(cond, tit)) {
				return true;
			}
		}
		return false;
	}

	public static void main(String argv[]) {
		try {
			// demo
			OccurenceParser op = new OccurenceParser();
			// Prints true for 0, 1, 3, 6, 7, 8, 19 and 20.
			op.setOccurenceString("3, 6-8 ,>18, <2");
			for (int x = 0; x < 21; x++) {
				System.out.println(x + " : " + op.test(x));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
