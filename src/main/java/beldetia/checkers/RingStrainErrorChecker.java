/*
 * Reports bonds in rings of fewer than eight atoms that are triple, cumulated double or trans
 * double. check1 walks each SSSR ring with a window of four consecutive atoms. The three enabling
 * flags are set by the constructors and read there.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds bonds that a small ring (fewer than 8 atoms) can't hold: trans double bonds, cumulated
 * double bonds and triple bonds.
 */
public class RingStrainErrorChecker extends AbstractStructureChecker {

	public static final String PROPERTY_KEY_TRANS_DOUBLE_BOND = "transDoubleBond";
	public static final String PROPERTY_KEY_CUMULATED_DOUBLE_BOND = "cumulatedDoubleBond";
	public static final String PROPERTY_KEY_TRIPLE_BOND = "tripleBond";

	/**
	 * Rings of eight or more atoms are skipped, so seven-membered rings are still checked.
	 */
	private static final int SMALL_RING = 8;

	private boolean detectTransDoubleBonds;
	private boolean detectCumulatedDoubleBonds;
	private boolean detectTripleBonds;

	/**
	 * Creates a checker of all three kinds of strained bonds.
	 */
	public RingStrainErrorChecker() {
		super(StructureCheckerErrorType.RING_STRAIN);
		detectTransDoubleBonds = true;
		detectCumulatedDoubleBonds = true;
		detectTripleBonds = true;
	}

	/**
	 * Creates a checker; a key that is missing or not "true" turns that check off.
	 */
	public RingStrainErrorChecker(Map<String, String> properties) {
		super(StructureCheckerErrorType.RING_STRAIN);
		// Boolean.parseBoolean gives true only for "true", ignoring case, and false for null. A
		// map missing all three keys therefore turns every check off, unlike the no-argument
		// constructor.
		detectTransDoubleBonds = Boolean.parseBoolean(properties.get(PROPERTY_KEY_TRANS_DOUBLE_BOND));
		detectCumulatedDoubleBonds = Boolean.parseBoolean(properties.get(PROPERTY_KEY_CUMULATED_DOUBLE_BOND));
		detectTripleBonds = Boolean.parseBoolean(properties.get(PROPERTY_KEY_TRIPLE_BOND));
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolBond> bonds = new ArrayList<MolBond>();
		// Consecutive entries of each ring are treated as bonded, since getBondTo is called on
		// them.
		for (int[] ring : molecule.getSSSR()) {
			int n = ring.length;
			if (n >= SMALL_RING) {
				continue;
			}
			for (int j = 0; j < n; j++) {
				// The modulo wraps the window around the ring. For n = 5 and j = 0, prev is
				// ring[4], a2 is ring[1] and next is ring[2].
				MolAtom prev = molecule.getAtom(ring[(j + n - 1) % n]);
				MolAtom a1 = molecule.getAtom(ring[j]);
				MolAtom a2 = molecule.getAtom(ring[(j + 1) % n]);
				MolAtom next = molecule.getAtom(ring[(j + 2) % n]);
				MolBond bond = a1.getBondTo(a2);
				MolBond before = prev.getBondTo(a1);
				// Cumulated means the bond and the one before it are both double, so a1 carries
				// two double bonds. The trans test needs coordinates (dim not 0) and more than
				// three ring atoms, and uses prev and next as the reference atoms.
				boolean error = detectTripleBonds && bond.getType() == 3
						|| detectCumulatedDoubleBonds && bond.getType() == 2 && before.getType() == 2
						|| detectTransDoubleBonds && bond.getType() == 2 && molecule.getDim() != 0 && n > 3
						&& MolBond.calcStereo2(prev, a1, a2, next) == StereoConstants.TRANS;
				// A bond shared by two small rings is visited once per ring but added once.
				if (error && !bonds.contains(bond)) {
					bonds.add(bond);
				}
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	public boolean isDetectTransDoubleBonds() {
		return detectTransDoubleBonds;
	}

	public boolean isDetectCumulatedDoubleBonds() {
		return detectCumulatedDoubleBonds;
	}

	public boolean isDetectTripleBonds() {
		return detectTripleBonds;
	}
}
