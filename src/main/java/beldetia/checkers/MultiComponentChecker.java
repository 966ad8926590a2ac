/*
 * Counts the fragments of a molecule and reports an error when there are two or more. RxnMolecule
 * instances are exempt whatever their fragment count.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Finds molecules of more than one component (fragment); the result lists all atoms.
 */
public class MultiComponentChecker extends AbstractStructureChecker {

	public MultiComponentChecker() {
		super(StructureCheckerErrorType.MULTI_COMPONENT);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		int count = molecule.getFragCount();
		if (count < 2 || molecule instanceof RxnMolecule) {
			return null;
		}
		// Every atom is highlighted, not just a stray fragment. The error description gets the
		// fragment count, for example 3 for a calcium chloride drawn as three separate ions.
		return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(Arrays.asList(molecule.getAtomArray())),
				new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(count), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
