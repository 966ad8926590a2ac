/*
 * Reports double bonds whose flags carry both the CIS and the TRANS bit at once. Single and triple
 * bonds are never reported, and no match gives a null result.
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

/**
 * Finds crossed double bonds: double bonds marked as either cis or trans.
 */
public class CrossedDoubleBondChecker extends AbstractStructureChecker {

	public CrossedDoubleBondChecker() {
		super(StructureCheckerErrorType.CROSSED_DOUBLE_BOND);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// Both bits must be set, because the mask test below compares against the full
		// combination. A bond flagged only CIS or only TRANS passes.
		int crossed = StereoConstants.CIS | StereoConstants.TRANS;
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getBondCount(); i++) {
			MolBond bond = molecule.getBond(i);
			if (bond.getType() == 2 && (bond.getFlags() & crossed) == crossed) {
				bonds.add(bond);
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
