package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds isotopes: atoms with a mass number.
 */
public class IsotopeChecker extends AtomChecker {

	public IsotopeChecker() {
		super(StructureCheckerErrorType.ISOTOPE);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getMassno() != 0;
	}

}
