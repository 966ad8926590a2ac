/*
 * Reports a molecule with zero atoms as a single error. Any atom at all, bonded or not, makes the
 * molecule pass.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Finds empty structures: molecules without atoms.
 */
public class EmptyStructureChecker extends AbstractStructureChecker {

	public EmptyStructureChecker() {
		super(StructureCheckerErrorType.EMPTY_STRUCTURE);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// The result highlights no atoms or bonds, since there are none, and the count given to
		// the error description is fixed at 1.
		return molecule.getAtomCount() > 0 ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(),
				new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
