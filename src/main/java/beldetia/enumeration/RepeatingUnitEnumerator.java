/*
 * Produces copies of a molecule in which one marked repeating-unit group is expanded a chosen
 * number of times. setMol picks the group with findRepeatingUnit and builds an IntRange of counts.
 * Sequential mode walks that range through nextRepetition, one product per count. Random mode
 * draws counts by weight through the MolEnumerator branch hooks. Each product is a fresh clone,
 * optionally tagged with an enumeration code.
 */
package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.util.IntRange;

import java.util.Arrays;

public class RepeatingUnitEnumerator extends MolEnumerator {
	private ExpansionCounter ec = new ExpansionCounter(); 

	/////////////////// Private Members. ////////////////////////////////////
	private Molecule mol = null;
	private int repeatingUnitIndex = -1;
	private IntRange range = null;
	private int nextRepetition = -1;

	/**
	 * Tells which atoms belong to repeating units (in crude fashion).
	 * 
	 * @param atomFlags
	 *            the atoms of marked repeating units are set to 1 at their
	 *            atom indices.
	 * @return <code>true</code> if and only if at least one atom was flagged
	 *         by this function call.
	 */
	public static boolean getDependentAtomsFromRepeatingUnits(int[] atomFlags,
			Molecule mol) {
		// For an RgMolecule only sgroups whose parent is the root structure count, so groups
		// inside R-group member definitions are skipped.
		final Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol)
				.getRoot() : mol;

		boolean result = false;

		for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
			Sgroup sg = mol.getSgroup(i);
			if (sg instanceof RepeatingUnitSgroup
					&& sg.getParentMolecule() == root
					&& ExpansionUtil.isMarkedSgroup(sg)) {
				// atomFlags is indexed by atom indices of mol, so it needs at least
				// mol.getAtomCount() entries; unlike findRepeatingUnit, polymer groups and groups
				// with many crossing bonds are flagged too, and a marked group with no atoms
				// leaves the result false.
				for (int j = sg.getAtomCount() - 1; j >= 0; --j) {
					atomFlags[mol.indexOf(sg.getAtom(j))] = 1;
					result = true;
				}
			}
		}

		return result;
	}
	
	/**
	 * @return the largest repeating unit sgroup's index.
	 */
	public static int findRepeatingUnit(Molecule mol) {
		int repi = -1;
		final Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol)
				.getRoot() : mol;

		// Scans from the last sgroup down and replaces the pick only on a strictly larger atom
		// count, so among equally large candidates the highest index wins; -1 means none
		// qualified.
		for (int i = mol.getSgroupCount() - 1; i >= 0; --i) {
			Sgroup sg = mol.getSgroup(i);
			if (sg instanceof RepeatingUnitSgroup
					&& !PolymerUtil.isPolymerSgroup(sg)
					&& sg.getParentMolecule() == root
					&& ExpansionUtil.isMarkedSgroup(sg)
					&& sg.findCrossingBonds().length <= 4
					&& (repi == -1 || mol.getSgroup(repi).getAtomCount() < sg
							.getAtomCount())) {
				repi = i;
			}
		}

		return repi;
	}

	/////////////////// Constructors. ///////////////////////////////////////

	/**
	 * Constructs a RepeatingUnitEnumerator with no Molecule.
	 */
	public RepeatingUnitEnumerator() {
	}

	/**
	 * Constructs a RepeatingUnitEnumerator with a Molecule.
	 */
	public RepeatingUnitEnumerator(Molecule mol) {
		setMol(mol);
	}

	/////////////////// Public Instance Methods. ////////////////////////////
	/**
	 * Sets the Molecule mol of RepeatingUnitEnumerator.
	 */
	public void setMol(Molecule mol) {
		this.mol = mol;
		init();
	}

	private void init() {
		repeatingUnitIndex = findRepeatingUnit(mol);
		if (repeatingUnitIndex != -1) {
			Sgroup sg = mol.getSgroup(repeatingUnitIndex);
			// With two or more crossing bonds the counts come from the sgroup subscript, limited
			// to 10 values; otherwise the range holds only the value 1.
			if (sg.findCrossingBonds().length > 1) {
				range = new IntRange(sg.getSubscript());
				range.setMaxCount(10);
			} else {
				range = new IntRange("1");
			}
			// The first count is fetched ahead; -1 in nextRepetition marks an exhausted range and
			// ends sequential enumeration.
			nextRepetition = getNextRepetition();
		} else {
			range = null;
			nextRepetition = -1;
		}
	}
	
	private int getNextRepetition() {
		return range != null && range.hasNext() ? range.next() : -1;
	}
	
	protected boolean hasMoreElements0() {
		boolean result = nextRepetition != -1;
		// In random mode enumeration also stops once numOfGeneratedEnumerates reaches the
		// requested numOfEnums.
		if (random) {
			if ((numOfEnums - numOfGeneratedEnumerates) <= 0) {
				result = false;
			}
		}
		return result;
	}
	
	protected Molecule nextElement0(boolean random) {
		Molecule result = null;
		if (hasMoreElements0()) {
			result = generateOutMol(random);
			// Random draws do not consume the range, so only sequential mode advances to the next
			// count.
			if (!random) {
				nextRepetition = getNextRepetition(); 
			}
		}
		return result;
	}

	private Molecule generateOutMol(boolean random) {
		int repetition = random ? getRandomRepetition() : nextRepetition;

		// The count is applied to a clone, so the molecule given to setMol is not expanded;
		// valence checking is off on the copy.
		Molecule result = (Molecule) mol.clone();
		result.setValenceCheckEnabled(false);

		final boolean coloring = ((this.coloring & 1) != 0)
				&& result.getSgroup(repeatingUnitIndex).getAtom(0).getSetSeq() != 0;

		ExpansionUtil.insertRepeatingPart(result, (RepeatingUnitSgroup) result
				.getSgroup(repeatingUnitIndex), repetition);
		
		// Zero repetitions: the R-group definitions need fixing.
		if(repetition == 0 && result instanceof RgMolecule) 
			result = ExpansionUtil.fixRgroupDefs((RgMolecule) result);

		if (getEnumCodeNeeded()) {
			// For example, the sgroup at index 2 expanded 3 times gives the code "RU2:3".
			final String code = "RU" + repeatingUnitIndex + ":" + repetition;

			addMarkushCodeToMolecule(result, code);
		}
		
		return result;		
	}

	@Override
	protected int getBranchIndex() {
	    return unitIndex;
    }

	@Override
	protected int getBranchCount() {
	    return range.size();
    }
	
	@Override
	protected int getRandomBranchIndex() {
		    return randomGenerator.generate(randomPossibilities);
    }

	@Override
	protected int incrementAndGetBranchIndex() {
	    return ++unitIndex;
	}
	
	private int[] randomValues = null;
	private int unitIndex = 0;
	/**
	 * On the first call it collects the counts, the fetched nextRepetition first, and weights
	 * count n by pfound to the power n, pfound being the value of
	 * countRepUnitChildrenExpansionsLarge; pfound 3 with counts 1, 2, 3 gives weights 3, 9, 27.
	 * Below 1.5, or when counting throws and pfound stays 1, all weights are 1.
	 */
	private int getRandomRepetition()  {
		if (randomPossibilities == null) {
			randomValues = new int[range.size()];
			randomValues[0] = nextRepetition;
			int i = 0;
			while (range.hasNext()) {
				randomValues[++i] = range.next();
			}

			randomPossibilities = new double[randomValues.length];
			double pfound = 1;
			try {
				ec.setEnumerateHomology(isHomologyEnumerated());
				ec.setMolecule(mol);
				pfound = ec.countRepUnitChildrenExpansionsLarge(repeatingUnitIndex).doubleValue();
			} catch (ExpansionException e) {
				e.printStackTrace();
			}
 	
			if (pfound < 1.5) {
				Arrays.fill(randomPossibilities, 1);
			} else {
				for (int j = 0; j < randomPossibilities.length; j++) {
					randomPossibilities[j] = Math.pow(pfound, randomValues[j]);
				}
			}
		}

		if (numOfEnumsFromBranch == null) {
			initNumOfEnumsFromBranch();
		}
		
		return randomValues[getIndexOfBranchToEnumerateFrom()];
	}

	@Override
	public Object clone() {
		// The copy shares the same molecule and IntRange objects rather than copies of them.
		RepeatingUnitEnumerator re = (RepeatingUnitEnumerator) super.clone();
		re.mol = mol;
		re.repeatingUnitIndex = repeatingUnitIndex;
		re.nextRepetition = nextRepetition;
		re.range = range;

		return re;
	}
}
