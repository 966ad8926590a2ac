/*
 * Finds where given sub-expressions occur inside a filter expression, with each match bounded by
 * delimiters or the string ends. It picks a non-overlapping set of matches that covers the most
 * characters and rewrites each selected match as a field reference. The caller sets both
 * expressions, calls evaluate, and then reads getModifiedExpression or getUsedColumns. evaluate
 * strips whitespace from the filter and every sub-expression, lowercases them and writes them
 * back, so all matching is case-insensitive.
 */
package beldetia.jep.util;

import beldetia.common.util.IntVector;

import java.util.ArrayList;
import java.util.StringTokenizer;

public final class SubstitutionUtil {

	// characters that may border a sub-expression match
	private static final char[] delimiters = {'+', '-', '*', '/',
		'&', '|', ')', ',', ';', '<', '>', '=', '!', '\"', '\'', '%', '^'};

	/**
	 * '(' may precede a match but not follow one, so a sub-expression "abs" is not matched in
	 * "abs(x)".
	 */
	private static final char[] leftDelimiters = {'('};

	private String filterExpression = null;
	private String[] expressions = null;
	/**
	 * Chosen hits ordered by start; each hit is {start, inclusive end, sub-expression index,
	 * length}.
	 */
	private ArrayList selection = null;
	/**
	 * Sorted distinct indices of the sub-expressions that appear in the selection.
	 */
	private IntVector usedColumns = null;
	
	/**
	 * Pairwise overlap matrix for the colliding hits only, filled by getBestCollidingCoverage.
	 */
	boolean[][] collision = null;
	boolean[] globalCollision = null;
	/**
	 * Set by getBestCoverage just before it calls getBestCollidingCoverage, which reads it.
	 */
	ArrayList hitsWithCollison = null;

	public void setExpression(String expression) {
		filterExpression = expression;
	}

	public void setSubExpressions(String[] expressions) {
		this.expressions = expressions;
	}

	public void evaluate() {
		int exprCount;
		int matchStart;
		int matchEnd;

		exprCount = expressions.length;

		for (int i=0; i<exprCount; ++i) {
			expressions[i] = removeWhiteSpace(expressions[i]).toLowerCase();
			expressions[i] = removeSemicolonsAtBothEnds(
					expressions[i]).toLowerCase();
		}
		filterExpression = removeWhiteSpace(filterExpression).toLowerCase();

		ArrayList hits;
		String expression;
		int exprLength;
		hits = new ArrayList();
        
		for (int i=0; i<exprCount; ++i) {
			expression = expressions[i];
			exprLength = expression.length();
			// A sub-expression that is empty after trimming never matches.
			if (exprLength == 0) {
				continue;
			}

			int start = 0;
			while ((matchStart = filterExpression.indexOf(
				expression, start)) != -1) {
			    // Resuming one character after the match start also finds overlapping occurrences
			    // of the same sub-expression.
			    start = matchStart + 1;
				matchEnd = matchStart + exprLength - 1;

				// Example: with filter "a+bc", the sub-expression "b" matches at 2 but is rejected
				// because 'c' follows it; "bc" matches because the string ends after it.
				if ((matchStart == 0 || isLeftDelimiter(
						filterExpression.charAt(matchStart-1)))
						&& (matchEnd >= filterExpression.length() - 1
							|| isRightDelimiter(
									filterExpression.charAt(matchEnd+1)))) {
					hits.add(new int[]{matchStart, matchEnd, i, exprLength});
				}
			}
		}

		// choose between overlapping ranges
		selection = getBestCoverage(hits);

		IntVector usedCols = new IntVector();
		for (int i=0; i<selection.size(); ++i) {
			int column = ((int[])selection.get(i))[2];
			if (!usedCols.contains(column)) {
				usedCols.add(column);
			}
		}
		usedCols.sort();
		usedColumns = usedCols;
	}

	/**
	 * Returns null when nothing was selected. Example: with sub-expressions {"x", "yy"}, filter
	 * "x+yy" and parameter "c", the result is "field('c0')+field('c1')".
	 */
	public String getModifiedExpression(String funcParam) {
		if (selection.size() == 0) {
			return null;
		} else {
			StringBuffer newExpr = new StringBuffer(filterExpression);
			int start;
			int end;
			int[] hit;
			int usedColumnIndex;

			// Replacing from the last hit backwards keeps the start positions of earlier hits
			// valid, because the selection is sorted by start and free of overlaps.
			for(int i = selection.size(); --i >= 0;) {
				hit = (int[])selection.get(i);
				start = hit[0];
				end = hit[1];
				// The number in the reference is the position in usedColumns, not the raw
				// sub-expression index.
				usedColumnIndex = usedColumns.indexOf(hit[2]);
				newExpr.replace(start, end + 1, "field('" + funcParam + usedColumnIndex + "')");
			}
			return newExpr.toString();
		}
	}
    
	public int[] getUsedColumns() {
		return usedColumns.toArray();
	}

	// ############## hit range choose between overlapping ranges
	/**
	 * Partitions hits to two groups, avoids collision-check for
	 * non-colliding hits by this method.
	 * Calls getBestCollidingCoverage to choose best coverage for colliding
	 * hits.
	 * Combines sets of hits and orders them by index for the final
	 * result.
	 */
	private ArrayList getBestCoverage(ArrayList hits) {
		int hitCount;
		hitCount = hits.size();
		globalCollision = new boolean[hitCount];
		boolean allNonColliding = true;
		// mark colliding hits
		for (int r=0; r<hitCount-1; ++r) {
			int[] row = (int[])hits.get(r);
			for (int c=r+1; c<hitCount; ++c) {
				if (hasCommonRange(row, (int[])hits.get(c))) {
					allNonColliding = false;
					globalCollision[r] = true;
					globalCollision[c] = true;
				}
			}
		}         
		
        ArrayList total = new ArrayList();
		if (allNonColliding) {
			total.addAll(hits);   
		} else {
			// separate collision-free and colliding hits
			hitsWithCollison = new ArrayList();
			for (int i2=0; i2<hitCount; ++i2) {
				if (globalCollision[i2] == false) {
					total.add(hits.get(i2));
				} else {
					hitsWithCollison.add(hits.get(i2));
				}
			}
			// Only the colliding hits go through the exhaustive search; every hit that collides
			// with none is kept as it is.
			total.addAll(getBestCollidingCoverage());
		}
		return orderSelection(total);
	}

	private static boolean isDelimiter(char ch, char[] delimiters) {
		boolean isDelim = false;

		for (int i=0; i<delimiters.length; ++i) {
			if (delimiters[i] == ch) {
				isDelim = true;
				break;
			}
		}

		return isDelim;
	}

	private static boolean isLeftDelimiter(char ch) {
		return isDelimiter(ch, delimiters) || isDelimiter(ch, leftDelimiters);
	}

	private static boolean isRightDelimiter(char ch) {
		return isDelimiter(ch, delimiters);
	}

	/**
	 * create all combinations of colliding hits, choose best by:
	 * longest sum or fewer hit in the case of a tie.
	 */
	private ArrayList getBestCollidingCoverage () {
		// Tries every subset of the colliding hits, so the work doubles with each one added. A
		// subset counts only when none of its hits overlap.
		int hitCount, r, c, i2, i3, hitIndex;
		int[] row;
		long i, comb;
		int sum, count;
		hitCount = hitsWithCollison.size();
		collision = new boolean[hitCount][hitCount];
		
		// fill hit collision matrix
		for (r=0; r<hitCount-1; ++r) {
			row = (int[])hitsWithCollison.get(r);
			for (c=r+1; c<hitCount; ++c) {
				if (hasCommonRange(row, (int[])hitsWithCollison.get(c))) {
					collision[r][c] = true;
					collision[c][r] = true;
				}
			}
		}
		
		// create combinations
		long combCount = 1 << hitCount;
		boolean[] newComb = new boolean[hitCount];
		boolean[] bestComb = new boolean[hitCount];
		boolean nonColliding;
		int bestSum = 0;
		int bestCount = Integer.MAX_VALUE;
		// Runs from the full set down to the empty set. Because a candidate must be strictly
		// better to replace the best, the first subset found wins any exact tie.
		for (i=combCount - 1;i >= 0; --i) {
			// step combination
			comb = i;
			for (i2=0; i2<hitCount; ++i2) {
				newComb[i2] = (comb & 1) != 0;
				comb >>>= 1;
			}
			// check for collision in new combination
			nonColliding = true;
			for (i3=0; i3<hitCount-1; ++i3) {
				if (newComb[i3] == false) {
					continue;
				}
				for (int i4=i3+1; i4<hitCount; ++i4) {
					if (newComb[i4] == true && collision[i3][i4] == true) {
						nonColliding = false;
						break;
					}
				}
				if (!nonColliding) {
					break;
				}
			}
			
			// calculate combination's value and store best
			if (nonColliding) {
				sum = 0;
				count = 0;
				for (hitIndex=0; hitIndex<hitCount; ++hitIndex) {
					if (newComb[hitIndex] == false) {
						continue;
					}
					++count;
					sum += ((int[])hitsWithCollison.get(hitIndex))[3];
				}
				// sum = longest range
				if (sum > bestSum || (sum == bestSum && count < bestCount)) {
					bestSum = sum;
					bestCount = count;
					System.arraycopy(newComb, 0, bestComb, 0, hitCount);
				} 
			}                 
		}
		
		// return best combination
		ArrayList returnList = new ArrayList();
       
		for (i2=0; i2<hitCount; ++i2) {
			if (bestComb[i2] == true) {
				returnList.add(hitsWithCollison.get(i2));
			}
		}
		return returnList;
	}

	/**
	 * orders hits ascendingly by start position (iterative)
	 */
	private static ArrayList orderSelection(ArrayList hits) {
		ArrayList orderedHits;
		int hitIndex;
		int[] hit;
		int currFirstPosition;
		int hitCount;
		int min;
		hit = null;
		orderedHits = new ArrayList();
		while ((hitCount = hits.size()) > 0) {
			currFirstPosition = java.lang.Integer.MAX_VALUE;
			min = 0;
			hit = null;
			for (hitIndex = 0; hitIndex < hitCount; ++hitIndex) {
				hit = (int[])hits.get(hitIndex);
				if (hit[0] < currFirstPosition) {
					currFirstPosition = hit[0];
					min = hitIndex;
				}
			}
			orderedHits.add(hits.get(min));
			hits.remove(min);
		}
		return orderedHits;
	}

	/**
	 * checks whether two closed ranges overlap
	 */
	private static boolean hasCommonRange(int[] range1, int[] range2) {
		int r1s, r1e, r2s;
		r1s = range1[0];
		r1e = range1[1];
		r2s = range2[0];
		// Ends are inclusive, so [0,2] and [2,4] overlap.
		return r1s <= range2[1] && r2s <= r1e;
	}

	// ############## string operations ##############
	private String removeWhiteSpace(String string) {
		// StringTokenizer's default delimiters drop every space, tab, newline, carriage return and
		// form feed, including any inside quotes.
		StringTokenizer st = new StringTokenizer(string);
		StringBuffer buff = new StringBuffer();
		String str;

		while (st.hasMoreTokens()) {
			str = st.nextToken();
			buff.append(str);
		}

		return buff.toString();
	}

	private String removeSemicolonsAtBothEnds(String string) {
		StringBuffer buff = new StringBuffer(string);

		while (buff.length() > 0 && buff.charAt(0) == ';') {
			buff.deleteCharAt(0);
		}

		while (buff.length() > 0 && buff.charAt(buff.length() - 1) == ';') {
			buff.deleteCharAt(buff.length() - 1);
		}
        
		return buff.toString();
	}
}
