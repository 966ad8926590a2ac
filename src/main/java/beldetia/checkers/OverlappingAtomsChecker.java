/*
 * Takes the median bond length as the drawing's scale and flags every pair of atoms closer than a
 * tenth of it, using the full 3D distance. Structures without coordinates are skipped, and no
 * overlap gives a null result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds atoms placed on (or nearly on) each other: closer than a tenth of the median bond
 * length, or of the standard C-C bond length in a structure without bonds.
 */
public class OverlappingAtomsChecker extends AbstractStructureChecker {

	private static final double OVERLAP = 0.1;

	public OverlappingAtomsChecker() {
		super(StructureCheckerErrorType.OVERLAPPING_ATOMS);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		if (molecule.getDim() == 0) {
			return null;
		}
		int n = molecule.getBondCount();
		// Without bonds there is no scale to measure, so the standard C-C length is used instead.
		double unit = MolBond.CCLENGTH;
		if (n > 0) {
			double[] lengths = new double[n];
			for (int i = 0; i < n; i++) {
				lengths[i] = molecule.getBond(i).getLength();
			}
			Arrays.sort(lengths);
			// For an even count this takes the upper of the two middle lengths, not their mean.
			// For example, lengths 1.0, 1.4, 1.5 and 2.0 give 1.5, and so a threshold of 0.15.
			unit = lengths[n / 2];
		}
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			// All n(n-1)/2 pairs are compared, so the cost grows with the square of the atom
			// count.
			for (int j = i + 1; j < molecule.getAtomCount(); j++) {
				MolAtom a = molecule.getAtom(i);
				MolAtom b = molecule.getAtom(j);
				double dx = a.getX() - b.getX();
				double dy = a.getY() - b.getY();
				// Including z lets the same distance test serve both 2D and 3D structures.
				double dz = a.getZ() - b.getZ();
				if (Math.sqrt(dx * dx + dy * dy + dz * dz) < OVERLAP * unit) {
					// An atom that overlaps several others is still listed only once.
					if (!atoms.contains(a)) {
						atoms.add(a);
					}
					if (!atoms.contains(b)) {
						atoms.add(b);
					}
				}
			}
		}
		return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
				errorType, molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
