package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Finds bonds drawn too long or too short: longer than 1.5 times or shorter than half the
 * expected length, which is the median bond length of a 2D drawing and the sum of the covalent
 * radii of the two atoms in 3D. Molecules without coordinates are not checked.
 */
public class BondLengthChecker extends AbstractStructureChecker {

	public static final String PROPERTY_KEY_SHORT = "short";
	public static final String PROPERTY_KEY_LONG = "long";

	private static final double TOO_LONG = 1.5;
	private static final double TOO_SHORT = 0.5;

	private boolean detectTooLongBonds;
	private boolean detectTooShortBonds;

	/**
	 * Creates a checker of both too long and too short bonds.
	 */
	public BondLengthChecker() {
		super(StructureCheckerErrorType.BOND_LENGTH);
		detectTooLongBonds = true;
		detectTooShortBonds = true;
	}

	/**
	 * Creates a checker; a key that is missing or not "true" turns that check off.
	 */
	public BondLengthChecker(Map<String, String> properties) {
		super(StructureCheckerErrorType.BOND_LENGTH);
		// Boolean.parseBoolean gives false for null and for any text but "true" in any case.
		detectTooLongBonds = Boolean.parseBoolean(properties.get(PROPERTY_KEY_LONG));
		detectTooShortBonds = Boolean.parseBoolean(properties.get(PROPERTY_KEY_SHORT));
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		int n = molecule.getBondCount();
		// Without coordinates (dim 0) or bonds, there is nothing to measure.
		if (molecule.getDim() == 0 || n == 0) {
			return null;
		}
		double[] lengths = new double[n];
		for (int i = 0; i < n; i++) {
			lengths[i] = molecule.getBond(i).getLength();
		}
		double[] sorted = lengths.clone();
		Arrays.sort(sorted);
		// For an even count the median is the mean of the two middle lengths. For example, lengths
		// {1, 2, 3, 4} give 2.5, so bonds over 3.75 or under 1.25 are reported.
		double median = n % 2 == 1 ? sorted[n / 2] : (sorted[n / 2 - 1] + sorted[n / 2]) / 2;
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < n; i++) {
			MolBond bond = molecule.getBond(i);
			// In 3D, each bond is measured against its own covalent radii sum, and the median is
			// not used.
			double expected = molecule.getDim() == 3 ? PeriodicSystem.getCovalentRadius(bond.getAtom1().getAtno())
					+ PeriodicSystem.getCovalentRadius(bond.getAtom2().getAtno()) : median;
			// Bonds without a positive expected length are skipped, not reported.
			if (expected <= 0) {
				continue;
			}
			if (detectTooLongBonds && lengths[i] > TOO_LONG * expected
					|| detectTooShortBonds && lengths[i] < TOO_SHORT * expected) {
				bonds.add(bond);
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	public boolean isDetectTooLongBonds() {
		return detectTooLongBonds;
	}

	public boolean isDetectTooShortBonds() {
		return detectTooShortBonds;
	}
}
