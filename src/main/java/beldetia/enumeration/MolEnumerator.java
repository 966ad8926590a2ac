/*
 * Base for enumerators that each expand one kind of Markush feature and hand out molecules through
 * java.util.Enumeration. hasMoreElements and nextElement forward to subclass hooks, passing the
 * random flag. The class holds the shared options (random mode, coloring bits, enumeration codes,
 * homology) and a random-mode quota scheme. initNumOfEnumsFromBranch first spreads numOfEnums
 * draws over the branches. getIndexOfBranchToEnumerateFrom then uses them up in ascending branch
 * order through the subclass's branch-index hooks.
 */
package beldetia.enumeration;

import beldetia.license.Licensable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.RandomGenerator;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MolEnumerator implements Enumeration, Cloneable, Licensable {
	protected static final Logger logger = Logger.getLogger(MolEnumerator.class.getName());
	protected Molecule scaffoldSkeleton = null;

	// used by Licensable
	protected String licenseEnvironment = "";

	/**
	 * Per-branch weights that subclasses pass to randomGenerator.generate when drawing a branch.
	 */
	protected double[] randomPossibilities = null;
	protected double[][] rp = null;
	
	protected int nextLinkNode = 0;
	protected boolean random = false;
	protected boolean enumHomology = false; 
	
	protected boolean alignScaffold = false;
	/**
	 * Bit 1 selects scaffold coloring and bit 2 selects R-group coloring.
	 */
	protected int coloring = 0;
	protected boolean enumCodeNeeded = false;
	

	/**
	 * Subclasses call generate on it in random mode, so it must be set through setRandomGenerator
	 * before the first random output.
	 */
	protected RandomGenerator randomGenerator = null;


	protected boolean markushSearch = false;
	
	protected boolean origNeeded = false;

	public static final String AROM_METH = "AROMATIZATION_METHOD";

	private static void markUnionAtoms(Molecule mol, int[] dep_array) {
		ExpansionUtil.markUnionAtoms(mol, dep_array);
	}
	
	public static void unmarkUnionAtoms(Molecule mol) {
		ExpansionUtil.unmarkUnionAtoms(mol);
	}
	
	protected static boolean isMarkedAtom(MolAtom aptr) {
		return ExpansionUtil.isMarkedAtom(aptr);
	}


	protected void setFeatures(int f) {}

	protected void setRandomGenerator(RandomGenerator rg) {
		randomGenerator = rg;
	}

	public void setRandom(boolean val) {
		this.random = val;
	}
	
	public boolean isRandom() {
		return random;
	}
	
	public void setEnumerateHomology(boolean v) {
		this.enumHomology = v;
	}
	
	public boolean isHomologyEnumerated() {
		return enumHomology;
	}

	/**
	 * Sets if Markush search is enabled.
	 */
	public void setMarkushSearch(boolean b) {
		markushSearch = b;
	}
	
	/**
	 * Returns if MarkushSearch is enabled.
	 */
	public boolean isMarkushSearch() {
		return markushSearch;
	}

	protected void setAlignScaffold(boolean b) {
		alignScaffold = b;
	}
	
	protected boolean getAlignScaffold() {
		return alignScaffold;
	}
	
	protected void setColoring(int c) {
		coloring = c;
	}
	
	protected boolean isRgroupColoring() {
		return (coloring & 2) == 2;
	}
		
	protected boolean isScaffoldColoring() {
		return (coloring & 1) == 1;
	}

	protected void setEnumCodeNeeded(boolean b) {
		enumCodeNeeded = b;
	}

	protected boolean getEnumCodeNeeded() {
		return enumCodeNeeded;
	}

	
	
	
	
	public abstract void setMol(Molecule p);

	public boolean hasMoreElements() {
		return hasMoreElements0();
	}

	protected abstract boolean hasMoreElements0();

	public Molecule nextElement() {
		return nextElement0(this.random);
	}

	protected abstract Molecule nextElement0(boolean randomMode);

	/**
	 * Object.clone copies every field; the quota array is then copied element by element so the
	 * clone can use up its quotas without changing the original's. The class implements Cloneable,
	 * so super.clone does not throw here.
	 */
	public Object clone() {
		MolEnumerator cloned = null;
		try {
			cloned = (MolEnumerator) super.clone();
			cloned.random = this.random;
			cloned.enumCodeNeeded = this.enumCodeNeeded;
			cloned.coloring = this.coloring;
			cloned.alignScaffold = this.alignScaffold;
			cloned.licenseEnvironment = this.licenseEnvironment;
			cloned.numOfEnums = this.numOfEnums;
			cloned.markushSearch = this.markushSearch;
			if (this.numOfEnumsFromBranch != null) {
				cloned.numOfEnumsFromBranch = new int[this.numOfEnumsFromBranch.length];
				for (int i = 0; i < this.numOfEnumsFromBranch.length; ++i) {
					cloned.numOfEnumsFromBranch[i] = this.numOfEnumsFromBranch[i];
				}
			}
			cloned.numOfGeneratedEnumerates = this.numOfGeneratedEnumerates;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return cloned;
	}

	/* ************ LICENSABLE INTERFACE *************/
	public boolean isLicensed() {
		return true;
	}
	public void setLicenseEnvironment(String licenseEnvironment) {
		this.licenseEnvironment = licenseEnvironment;
	}


	protected int getEnumeratorLabel() {
		return -1;
	}


	/**
	 * Sets whether the original molecule is needed.
	 */
	public void setOrigNeeded(boolean b) {
		origNeeded = b;
	}


	public boolean isOrigNeeded() {
		return origNeeded;
	}


	/**
	 * Appends to any existing "Markush code" property with ", ", so codes from several enumerators
	 * add up, for example "L1:2, PV3:5".
	 */
	void addMarkushCodeToMolecule(Molecule outMol, String markushCodeStr) {
		String propStr = outMol.getProperty("Markush code");
		if (propStr != null) {
			propStr = propStr + ", " + markushCodeStr;
		} else {
			propStr = markushCodeStr;
		}
		outMol.setProperty("Markush code", propStr);
	}
	
	/*************************
	 * Histogram related stuff
	 */
	
	/**
	 * The number of enumerates to generate if random mode is used, 1 otherwise.
	 */
	protected int numOfEnums = 1;
	/**
	 * Remaining quota per branch; stays null until the first random output creates it.
	 */
	protected int[] numOfEnumsFromBranch = null;
	/**
	 * Counts quota units handed out or skipped; random-mode hasMoreElements0 compares it with
	 * numOfEnums.
	 */
	protected int numOfGeneratedEnumerates = 0;
	
	
	
	/**
	 * With assertions on, this must be called in random mode and only once; values below 1 are
	 * rejected.
	 */
	public void setNumberOfRandomEnumeratesToGenerate(final int i) {
		assert random;
		assert numOfEnums == 1;

		if (i < 1) throw new IllegalArgumentException("The number of enumerates should be at least one");
		numOfEnums = i;
	}
	protected int getNumberOfRandomEnumeratesToGenerate() {
		assert random;

		return numOfEnums;
	}
	protected int getNumberOfEnumeratesGeneratedSoFar() {
		assert random;

		return numOfGeneratedEnumerates;
	}



	protected int getRemainingEnumeratesOnTheBranches() {
		assert random;
		
		// Every branch before the cursor must already be used up.
		for (int i = 0; i < getBranchIndex(); ++i) {
			assert numOfEnumsFromBranch[i] == 0;
		}

		int toReturn = 0;
		for (int j : numOfEnumsFromBranch) {
			assert (j >= 0 && j <= numOfEnums);
			toReturn += j;
		}

		return toReturn;
	}


	/**
	 * Return the child class specific branch. 
	 */
	
	protected int getBranchIndex() {assert false; return -1;}
	/**
	 * returns the child class specific branch number and increments the child classes specific branch index
	 * 
	 */

	protected int incrementAndGetBranchIndex() {assert false; return -1;}

	/**
	 * 
	 * Returns the number of branches. Branch number should be the numbers between 0 and the total number of branches - 1
	 */
	protected int getBranchCount() {assert false; return -1;}
	
	/**
	 * Only for use with random generation.
	 * 
	 * Returns a chemotype specific branch index. Branch indices should follow the numbers between 0 and the total number of branches - 1
	 * 
	 */
	protected int getRandomBranchIndex() {assert false; return -1;}



	protected int getNumOfEnumsFromBranch() {
		assert random;
		
		return numOfEnumsFromBranch[getBranchIndex()];
	}

	protected void logState() {
		logger.fine(getClass().getSimpleName() + "\n" + Arrays.toString(numOfEnumsFromBranch));
	}


	protected void initNumOfEnumsFromBranch() {
		assert random;
		assert (numOfEnumsFromBranch == null);

		// Sized by the subclass's branch count, so that count must be valid before this call.
		numOfEnumsFromBranch = new int[getBranchCount()]; //initialised with 0s

		// Each of the numOfEnums draws adds one to a weighted random branch; for example 5 draws
		// over 3 branches may give [2, 0, 3].
		for (int i = 0; i < numOfEnums; ++i) {
			numOfEnumsFromBranch[getRandomBranchIndex()] += 1; //adding enumerates to branches
		}
		if (logger.isLoggable(Level.FINE)) logState();
	}

	/**
	 * Moves the cursor past empty branches, then takes one unit from the current one. With [2, 0,
	 * 3] and cursor 0, calls return 0, 0, 2, 2, 2. Each call moves one unit from quota to
	 * generated, so while generated is below numOfEnums a non-empty branch lies at or after the
	 * cursor.
	 */
	protected int getIndexOfBranchToEnumerateFrom() {
		assert random;

		while (numOfEnumsFromBranch[getBranchIndex()] == 0) incrementAndGetBranchIndex(); //switching to a branch with at least one enumerate

		final int toReturn = getBranchIndex();
		numOfEnumsFromBranch[toReturn] -=1;
		numOfGeneratedEnumerates += 1;

		return toReturn;
	}

	/**
	 * Adds the current branch's unused quota to the generated count so the totals still match
	 * numOfEnums, then zeroes it. It advances until it reaches a branch with quota, or until the
	 * cursor reaches the branch count. It returns that branch's quota, or 0 when none is left.
	 */
	protected int switchToTheNextBranch() {
		assert random;

		numOfGeneratedEnumerates += numOfEnumsFromBranch[getBranchIndex()];
		numOfEnumsFromBranch[getBranchIndex()] = 0; //skipping the remaining enumerates on this branch
		




		int toReturn = 0;
		while (toReturn == 0) {
			if(incrementAndGetBranchIndex() < getBranchCount()) {
				toReturn = numOfEnumsFromBranch[getBranchIndex()];
			} else {
				break;
			}
		}

		return toReturn;
	}
}
