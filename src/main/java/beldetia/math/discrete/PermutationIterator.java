/*
 * Enumerates the permutations of 0..n-1 in lexicographic order through a chain of nested
 * iterators, one per position. Each level holds the values still free for its position and writes
 * the one its counter selects. It hands the later positions to a child built over the remaining
 * values. All levels write into one shared result array, which next() copies before returning it.
 * When a child runs out, its parent moves to its next value and builds a fresh child.
 */
package beldetia.math.discrete;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
* Iterator for permutations. The numbers written into the vectors of
* permutations are equal to the index of the elements of the original
* vector, so for example the construction <code>new
* PermutationIterator(4)</code> gives the int array arrays starting
* with [0,1,2,3] and ending with [3,2,1,0].  Permutations are made
* based on indices, so for <code>n</code> elements, numbers will be
* 0..(<code>n</code>-1).
*/
public class PermutationIterator {

    /**
     * Values still free for this level's position, in ascending order.
     */
    private MyIntVec numbers;

    /**
     * Result array shared by every level of the chain; each level writes only its own position.
     */
    private int[] actualPermutations = null;


    private boolean doInit = false;

    // iterator over the permutations of the remaining positions
    private PermutationIterator myPermutations = null; 

    /**
     * Index into numbers of the value currently placed at this level.
     */
    private int counter = 0;

    /**
     * Position this level fills: the array length minus the count of free values, so the top level
     * gets 0.
     */
    private int myIndex = 0;

    /**
     * numSize 0 leaves hasNext() false from the start; numSize 1 gives the single permutation [0].
     */
    public PermutationIterator(int numSize) {
	actualPermutations = new int[numSize];
	numbers = new MyIntVec(numSize);
	for (int k=0; k < numSize; k++) {
	    actualPermutations[k] = k;
	    numbers.add(k);
	}
	init();
    }

    private PermutationIterator(MyIntVec permutations,int[] actualPermutations,boolean initValue) {
	this.actualPermutations = actualPermutations;
	this.doInit = initValue;
	this.numbers = permutations;
	init();
    }

    private PermutationIterator(MyIntVec permutations,int givenCounter,int[] actualPermutations,boolean initValue) {
	this.doInit = initValue;
	this.actualPermutations = actualPermutations;
	this.numbers = permutations;
	this.counter = givenCounter;
	initRemove();
    }

    private void init() {
	myIndex = actualPermutations.length-numbers.size();
	// Working on a copy lets the child's list drop a value without changing this level's list.
	MyIntVec newNumbers = (MyIntVec)numbers.clone();
	// A level with a single free value needs no child, because it fills the last position.
	if (newNumbers.size() > 1) {
	    newNumbers.remove(0);
	    myPermutations = new PermutationIterator(newNumbers,actualPermutations,doInit);
	}
	doInit = false;
    }

    private void initRemove() {
	myIndex = actualPermutations.length-numbers.size();
	for (int i=0; i < numbers.size(); i++) {
	    System.err.print(" " + numbers.get(i));
	}
	System.err.println();
	MyIntVec newNumbers = (MyIntVec)numbers.clone();
	if (newNumbers.size() > 1) {
	    newNumbers.remove(counter);
	    myPermutations = new PermutationIterator(newNumbers,newNumbers.size()-1,actualPermutations,doInit);
	}
	doInit = false;
    }

    /**
     * Only the top level restarts; init() then rebuilds the nested levels from scratch.
     */
    public void reset() {
	if (myIndex == 0) {
	    counter = 0;
	    init();
	}
    }

    public boolean hasNext() {
	return counter < numbers.size();
    }

    /**
     * Trace for n=3: the first call returns [0,1,2], and because the innermost level is then
     * spent, the middle level advances and builds a child over {1}. The second call returns
     * [0,2,1]. After that the middle level is spent, so the top level moves to 1 with a child over
     * {0,2}.
     */
    public int[] next() {
	if (counter < numbers.size()) {
	    actualPermutations[myIndex] = numbers.get(counter);
	    if (myPermutations != null) {
		myPermutations.next();
		// A child counts as spent right after it produces its last permutation, so this level
		// advances before the copy below is taken.
		if (!myPermutations.hasNext()) {
		    counter++;
		    if (counter < numbers.size()) {
			MyIntVec newNumbers = (MyIntVec)numbers.clone();
			newNumbers.remove(counter);
			myPermutations = new PermutationIterator(newNumbers,actualPermutations,doInit);
		    }
		} 
	    } else {
		counter++;
	    }
	    int[] copy = new int[actualPermutations.length];
	    System.arraycopy(actualPermutations,0,copy,0,copy.length);
	    return copy;
	} else {
	    throw new NoSuchElementException("No more permutations.");
	}
    }

    /**
     * Small list of ints, each stored in a one-element int array inside a raw ArrayList.
     */
    private class MyIntVec {

	public ArrayList numbers = null;
	
	MyIntVec(){}
	
	MyIntVec(int size) {
	    numbers = new ArrayList(size);
	}
	
    	MyIntVec(int[] newElements) {
	    numbers = new ArrayList(newElements.length);
	    for (int i=0; i < newElements.length; i++) {
		add(newElements[i]);
	    }
    	}

	public void add(int element) {
	    numbers.add(new int[]{element});
	}

	public int get(int index) {
	    return ((int[])(numbers.get(index)))[0];
	}

	public int remove(int index) {
	    return ((int[])(numbers.remove(index)))[0];
	}
	
	public int size() {
	    return numbers.size();
	}

	/**
	 * Copies only the list. The int arrays are shared but never written, so removals on the copy
	 * leave the original list as it was.
	 */
	public Object clone() {
	    MyIntVec tmp = new MyIntVec();
	    tmp.numbers = (ArrayList)(numbers.clone());
	    return tmp;
	}
    }


}
