/*
 * Enumerates the k-element subsets of 0..n-1 as ascending index arrays, in lexicographic order.
 * The constructor builds the first combination. next() returns a copy of it and then advances the
 * stored array in place through the static step. The stored array becomes null after the last one,
 * [n-k..n-1], has been handed out, so k = 0 yields no combinations at all.
 */
package beldetia.math.discrete;

import java.util.NoSuchElementException;

/**
* Iterator for combinations of <code>n</code> choose <code>k</code>. Gives
* int arrays starting with [0,1,2,...] and ending with [...,n-3,n-2,n-1].
* Combinations are made based on indices, so for <code>n</code> elements,
* numbers will be 0..(<code>n</code>-1). 
*/
public class CombinationIterator {

    private int the_n;

    /**
     * Combination that the next call to next() returns; null means the iteration is exhausted.
     */
    private int[] nextCombination;

    public CombinationIterator(int n,int k) {
	this.the_n = n;
	// n must be at least k; n equal to k yields the single combination [0..n-1].
	if (n < k) {
	    throw new IllegalArgumentException("Cannot create combination iterator, the total number of objects (" + n + ")" +
					       " is smaller than the objects to choose (" + k + ")");
	}
	if (k < 0) {
	    throw new IllegalArgumentException("Cannot create combination iterator for negative number of objects (k=" + k + ")");
	}
	if (k > 0) {
	    nextCombination = new int[k];
	    for (int i=0; i < nextCombination.length; i++){
		nextCombination[i] = i;
	    }
	} else if (k == 0) {
	    // no more combinations !!!
	    nextCombination = null;
	} else {
	    throw new IllegalArgumentException("Cannot create combination iterator for negative number of objects (k=" + k + ")");
	}
    }

    public boolean hasNext() {
        return nextCombination != null;
    }

    public int[] next() {
	if (nextCombination != null) {
	    int[] copy = new int[nextCombination.length];
	    System.arraycopy(nextCombination,0,copy,0,copy.length);
	    if (!next(nextCombination,the_n)) {
		nextCombination = null;
	    }
	    return copy;
	} else {
	    throw new NoSuchElementException("No more combinations.");
	}
    }

    /**
     * Advances x in place to its lexicographic successor. Position i can hold at most n-(k-i), so
     * the rightmost position below its limit is incremented and every later position is reset to
     * the values that follow it. For n=5, k=3 and [0,3,4], positions 2 and 1 sit at their limits 4
     * and 3, position 0 goes to 1, and the result is [1,2,3]. Returns false at [2,3,4].
     */
    private static boolean next(int[] x,int n) {
	int k = x.length;
        for(int i=k-1;i>=0;i--) {
            if (x[i] < n-(k-i)) {
                x[i]++;
                for (int j=i+1;j<k;j++)x[j] = x[i]+j-i;
                return true;
            }
        }
        return false;
    }
   
}
