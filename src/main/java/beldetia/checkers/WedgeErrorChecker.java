/*
 * Reports up or down wedge bonds whose first atom has parity 0 in the molecule. Matches are
 * returned in bond index order with no atoms, or null when none is found.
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
 * Finds wedge bonds (up or down) that do not start at a stereo center: their first atom has no
 * parity.
 */
public class WedgeErrorChecker extends AbstractStructureChecker {

	public WedgeErrorChecker() {
		super(StructureCheckerErrorType.WEDGE_ERROR);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getBondCount(); i++) {
			MolBond bond = molecule.getBond(i);
			// The mask keeps only the first stereo field of the flags, so other flag bits do not
			// affect the comparison.
			int wedge = bond.getFlags() & MolBond.STEREO1_MASK;
			// Only the first atom is tested, so a wedge whose second atom is a stereo center is
			// still reported.
			if ((wedge == MolBond.UP || wedge == MolBond.DOWN) && molecule.getParity(molecule.indexOf(bond.getAtom1())) == 0) {
				bonds.add(bond);
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
