package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.util.IntRange;

import java.util.Set;

public class HomologyPropertyChecker {

	/**
	 * checks fuseness, saturation, number of ring atoms and number of rings
	 */
	public static boolean isRingPropOK(HomologyProperties prop,
			HomologyPropertyRingClassifier ring, int ra) {
		// A null fuseness or saturation means that property is not checked.
		if (prop.getFuseness() == HomologyProperties.RingTypeType.FUSED) {
			if (!ring.getFused(ra)) {
				return false;
			}
		} else if (prop.getFuseness() == HomologyProperties.RingTypeType.MONOCYCLIC) {
			if (ring.getFused(ra)) {
				return false;
			}
		}

		if (prop.getSaturation() == HomologyProperties.SaturationType.SATURATED) {
			// Each requirement rejects only on the opposite flag. A ring reporting neither flag
			// passes both SATURATED and UNSATURATED.
			if (ring.getUnsaturated(ra)) {
				return false;
			}
		} else if (prop.getSaturation() == HomologyProperties.SaturationType.UNSATURATED) {
			if (ring.getSaturated(ra)) {
				return false;
			}
		}

		if (prop.getNumberOfRingAtoms() != null) {
			if (!prop.getNumberOfRingAtoms().contains(
					ring.getNumberOfRingAtoms(ra))) {
				return false;
			}
		}

		if (prop.getNumberOfRings() != null) {
			if (!prop.getNumberOfRings()
					.contains(ring.getNumberOfRings(ra))) {
				return false;
			}
		}

		return true;
	}

	public static boolean isSizeOK(HomologyProperties prop,
			HomologyPropertyStructureClassifier str, int ra) {
		// 6: carbon
		int carbonCount = str.getQuantityOfAtomType(ra, 6);
		// With no carbon range, any count passes.
		if (prop.getNumberOfCarbonAtoms() == null) {
			return true;
		}
		if (prop.getNumberOfCarbonAtoms().contains(carbonCount)) {
			return true;
		}
		return false;
	}

	public static boolean isBranchingOK(HomologyProperties prop,
			HomologyPropertyStructureClassifier str, int ra) {
		if (prop.getBranching() == null) {
			return true;
		}
		boolean containsBranch = false;
		// A branch point is a matchable atom with more than two neighbours, not counting ligands
		// of atno 138. STRAIGHT fails at the first branch point, while BRANCHED needs at least
		// one.
		for (int i : str.getMatchableAtoms(ra)) {
			if (str.getHgMappableNeighbours(i).length > 2) {
				if (prop.getBranching() == HomologyProperties.BranchingType.STRAIGHT) {
					return false;
				}
				containsBranch = true;
			}

		}
		if (prop.getBranching() == HomologyProperties.BranchingType.BRANCHED) {
			if (!containsBranch) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param checkMin
	 *            true to check only the minimum of the deuterium and tritium
	 *            ranges, false to check that the counts are within the ranges
	 */
	public static boolean isDTCountOK(HomologyProperties prop,
			HomologyPropertyStructureClassifier str, int ra, boolean checkMin) {
		IntRange deuteriums = prop.getNumberOfDeuteriums();
		IntRange tritiums = prop.getNumberOfTritiums();
		if (deuteriums == null && tritiums == null) {
			return true;
		}
		int[] mappable = str.getMatchableAtoms(ra);
		// The number of atno 1 atoms is an upper bound on D and T, so a range minimum above it
		// fails before the neighbours are scanned.
		int h_count = str.getQuantityOfAtomType(ra, 1);
		if (deuteriums != null) {
			if (deuteriums.min() > h_count) {
				return false;
			}
		}
		if (tritiums != null) {
			if (tritiums.min() > h_count) {
				return false;
			}
		}

		// count hydrogen neighbours with mass number 2 and 3
		int deuterium_count = 0;
		int tritium_count = 0;
		// Only hydrogen neighbours of matchable atoms with mass number 2 or 3 are counted.
		for (int m : mappable) {
			for (int n : str.getNeighbours(m)) {
				if (str.getAtNoOfAtom(n) == 1) {
					if (str.getIsotopeOfAtom(n) == 2) {
						deuterium_count++;
					}
					if (str.getIsotopeOfAtom(n) == 3) {
						tritium_count++;
					}
				}
			}
		}

		// With checkMin set, counts above a range's maximum are still accepted.
		if (!checkMin) {
			if (deuteriums != null && !deuteriums.contains(deuterium_count)) {
				return false;
			}
			if (tritiums != null && !tritiums.contains(tritium_count)) {
				return false;
			}
		} else {
			if (deuteriums != null && deuteriums.min() > deuterium_count) {
				return false;
			}
			if (tritiums != null && tritiums.min() > tritium_count) {
				return false;
			}
		}
		return true;
	}

	public static boolean isTextNoteOK(HomologyProperties prop,
			HomologyPropertyStructureClassifier str, int ra) {

		if (!checkAtomNumbers(prop, str, ra)) {
			return false;
		}
		if (!checkBondNumbers(prop, str, ra)) {
			return false;
		}
		if (!checkAttachments(prop, str, ra, false)) {
			return false;
		}
		return true;
	}

	/**
	 * checks attachements of a structure
	 * 
	 * @param byVector
	 *            in that case only same atoms with interconnections doubling
	 *            one another is counted
	 */
	private static boolean checkAttachments(HomologyProperties prop,
			HomologyPropertyStructureClassifier str, int ra, boolean byVector) {
		if (prop.getAtomTypesWithAttachment().size() == 0) {
			return true;
		}
		int[] mappable = str.getAttachAtoms(ra);
		// There are 109 slots indexed by atomic number, so attachment atoms must have an atno
		// below 109.
		int[] attachCounts = new int[109];
		if (!byVector) {
			for (int m : mappable) {
				attachCounts[str.getAtNoOfAtom(m)]++;
			}
		} else {
			// form vector of (atom,count) pairs:
			IntVector atomVector = new IntVector();
			IntVector countVector = new IntVector();
			for (int i : mappable) {
				if (!atomVector.contains(i)) {
					atomVector.add(1);
				} else {
					int pos = atomVector.indexOf(i);
					atomVector.set(pos, atomVector.get(pos) + 1);
				}
			}

			// check per atom
			int attachSize = atomVector.size();
			for (int i = 0; i < attachSize; i++) {
				int atno = str.getAtNoOfAtom(atomVector.get(i));
				if (attachCounts[atno] < countVector.get(i)) {
					attachCounts[atno] = countVector.get(i);
				}
			}
		}

		// Each attachment type must match its range. For example, ">>O" needs at least two oxygen
		// attachment atoms, and a count of 0 fails both ONE and MORE.
		for (int i : prop.getAtomTypesWithAttachment()) {
			if (!prop.getAtomTypeAttachment(i).getRange()
					.contains(attachCounts[i])) {
				return false;
			}
		}
		return true;
	}

	private static boolean checkBondNumbers(HomologyProperties prop,
			HomologyPropertyStructureClassifier str, int ra) {
		IntRange doubleBonds = prop.getBondTypeRange(2);
		IntRange tripleBonds = prop.getBondTypeRange(3);
		// 1st: check constraints on number of double bonds
		if (doubleBonds != null
				&& !doubleBonds.contains(str.getQuantityOfBonds(ra,
						2))) {
			return false;
		}
		if (tripleBonds != null
				&& !tripleBonds.contains(str.getQuantityOfBonds(ra,
						3))) {
			return false;
		}
		return true;
	}

	private static boolean checkAtomNumbers(HomologyProperties prop,
			HomologyPropertyStructureClassifier str, int ra) {
		// step 1: atom types with explicit constraints
		Set<Integer> atomTitles = prop.getAtomTypesWithConstraint();
		for (int atno : atomTitles) {
			// Every constrained type must have its own count within its range.
			if (!prop.getAtomTypeConstraint(atno).contains(
					str.getQuantityOfAtomType(ra, atno))) {
				return false;
			}
		}
		if (prop.getNumberOfCarbonAtoms() != null) {
			if (!prop.getNumberOfCarbonAtoms().contains(
					str.getQuantityOfAtomType(ra, 6))) {
				return false;
			}
		}
		if (prop.getNumberOfHeteroAtoms() != null) {
			// hetero atoms: neither hydrogen nor carbon nor constrained types
			int heteroAtomCount = 0;
			// Hetero atoms are atno 2 to 108, excluding carbon and types with their own
			// constraint. Hydrogen is never counted.
			for (int atno = 2; atno < 109; atno++) {
				if (atno == 6) {
					continue;
				}
				if (!atomTitles.contains(atno)) {
					heteroAtomCount += str.getQuantityOfAtomType(ra, atno);
				}
			}
			if (!prop.getNumberOfHeteroAtoms().contains(heteroAtomCount)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Decides whether the properties of a homology group can't hold for its group type: a
	 * chain group (alkyl, alkenyl, alkynyl) that must have rings, or a ring group that must have
	 * none.
	 * @param prop the properties
	 * @param atom the homology group atom
	 * @return true if no structure can match the group
	 */
	public static boolean hasNonApplicableProperties(HomologyProperties prop, beldetia.struc.MolAtom atom) {
		if (prop == null || atom == null || atom.getAliasstr() == null || prop.getNumberOfRings() == null) {
			return false;
		}
		int type = HomologyConstants.getHomologyTypeIndex(atom.getAliasstr());
		for (int t : HomologyConstants.ACYCLIC_CARBONS) {
			if (t == type && prop.getNumberOfRings().min() > 0) {
				return true;
			}
		}
		for (int t : HomologyConstants.CYCLIC_GROUPS) {
			if (t == type && prop.getNumberOfRings().max() == 0) {
				return true;
			}
		}
		return false;
	}
}
