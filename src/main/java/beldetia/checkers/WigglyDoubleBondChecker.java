package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds wiggly (wavy) single bonds next to a double bond: a double bond of unknown geometry drawn
 * with a wiggly bond instead of as a crossed double bond.
 */
public class WigglyDoubleBondChecker extends AbstractStructureChecker {

	public WigglyDoubleBondChecker() {
		super(StructureCheckerErrorType.WIGGLY_DOUBLE_BOND);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getBondCount(); i++) {
			MolBond bond = molecule.getBond(i);
			// Both ends are tested, so a wavy bond is reported whichever end carries the double
			// bond.
			if (bond.getType() == MolBond.SINGLE && (bond.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY
					&& (hasDoubleBond(bond.getAtom1()) || hasDoubleBond(bond.getAtom2()))) {
				bonds.add(bond);
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	private static boolean hasDoubleBond(MolAtom atom) {
		// The wavy bond itself is single, so only the atom's other bonds can match; only type
		// DOUBLE counts.
		for (int i = 0; i < atom.getBondCount(); i++) {
			if (atom.getBond(i).getType() == MolBond.DOUBLE) {
				return true;
			}
		}
		return false;
	}

}
