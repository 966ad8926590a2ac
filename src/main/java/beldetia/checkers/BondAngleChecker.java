package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds bonds drawn at a wrong angle in 2D: two bonds of an atom drawn on top of each other
 * (less than 5 degrees apart), or in a straight line (more than 175 degrees) at an atom that is
 * not linear, that is one with neither a triple bond nor two double bonds.
 */
public class BondAngleChecker extends AbstractStructureChecker {

	private static final double MIN_ANGLE = Math.toRadians(5);
	private static final double MAX_ANGLE = Math.toRadians(175);

	public BondAngleChecker() {
		super(StructureCheckerErrorType.BOND_ANGLE);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// Only 2D drawings are judged. 0D and 3D molecules give null.
		if (molecule.getDim() != 2) {
			return null;
		}
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			// Computed once per atom, as it applies to every pair of the atom's bonds.
			boolean linear = isLinear(atom);
			for (int j = 0; j < atom.getBondCount(); j++) {
				for (int k = j + 1; k < atom.getBondCount(); k++) {
					double angle = angle(atom, atom.getLigand(j), atom.getLigand(k));
					// The overlap test applies at any atom. The straight-line test applies only at
					// atoms with exactly two bonds that are not linear.
					if (angle < MIN_ANGLE || angle > MAX_ANGLE && !linear && atom.getBondCount() == 2) {
						// A bond can be in several bad pairs, so addOnce keeps it listed once.
						addOnce(bonds, atom.getBond(j));
						addOnce(bonds, atom.getBond(k));
					}
				}
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	private static boolean isLinear(MolAtom atom) {
		int doubles = 0;
		for (int i = 0; i < atom.getBondCount(); i++) {
			int type = atom.getBond(i).getType();
			if (type == 3) {
				return true;
			}
			if (type == 2) {
				doubles++;
			}
		}
		// Two double bonds at one atom, as in an allene, make it linear as well.
		return doubles >= 2;
	}

	private static double angle(MolAtom center, MolAtom a, MolAtom b) {
		double ax = a.getX() - center.getX(), ay = a.getY() - center.getY();
		double bx = b.getX() - center.getX(), by = b.getY() - center.getY();
		// atan2 of the cross and dot products gives the unsigned angle in 0..pi. For example,
		// bonds along x and y give pi/2.
		return Math.abs(Math.atan2(ax * by - ay * bx, ax * bx + ay * by));
	}

	private static void addOnce(List<MolBond> bonds, MolBond bond) {
		if (!bonds.contains(bond)) {
			bonds.add(bond);
		}
	}

}
