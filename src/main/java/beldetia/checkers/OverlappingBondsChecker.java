/*
 * Reports pairs of bonds whose drawn segments cross in a 2D molecule. check1 tests every pair of
 * bonds with cross, which compares orientation signs from side. Each bond that crosses at least
 * one other goes once into the result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds bonds that cross each other in a 2D drawing.
 */
public class OverlappingBondsChecker extends AbstractStructureChecker {

	public OverlappingBondsChecker() {
		super(StructureCheckerErrorType.OVERLAPPING_BONDS);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// Only 2D drawings are tested, so 0D and 3D molecules always give no result.
		if (molecule.getDim() != 2) {
			return null;
		}
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getBondCount(); i++) {
			// Starting j at i + 1 visits each unordered pair once, so n bonds give n(n-1)/2 tests.
			for (int j = i + 1; j < molecule.getBondCount(); j++) {
				MolBond b1 = molecule.getBond(i);
				MolBond b2 = molecule.getBond(j);
				if (cross(b1, b2)) {
					// A bond crossing several others is listed only once.
					if (!bonds.contains(b1)) {
						bonds.add(b1);
					}
					if (!bonds.contains(b2)) {
						bonds.add(b2);
					}
				}
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	/**
	 * Two bonds without a common atom cross when each one's ends lie on opposite sides of the other.
	 */
	private static boolean cross(MolBond b1, MolBond b2) {
		MolAtom p1 = b1.getAtom1(), p2 = b1.getAtom2(), q1 = b2.getAtom1(), q2 = b2.getAtom2();
		// Bonds sharing an atom meet at that atom, which is not counted as crossing.
		if (p1 == q1 || p1 == q2 || p2 == q1 || p2 == q2) {
			return false;
		}
		// Example: p1(0,0), p2(2,2), q1(0,2), q2(2,0) give signs +1 and -1 on both sides, so the
		// products are -1 and the bonds cross. Touching or collinear ends give 0 and fail the
		// strict test.
		return side(p1, p2, q1) * side(p1, p2, q2) < 0 && side(q1, q2, p1) * side(q1, q2, p2) < 0;
	}

	private static double side(MolAtom a, MolAtom b, MolAtom c) {
		// The sign of the cross product of a→b and a→c is positive when c lies left of a→b,
		// negative right of it and zero on the line.
		return Math.signum((b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX()));
	}

}
