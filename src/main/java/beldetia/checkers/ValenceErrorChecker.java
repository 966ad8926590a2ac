/*
 * Reports atoms with a valence error. Each atom is first run through valenceCheck, then
 * hasValenceError decides.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds atoms with a valence error.
 */
public class ValenceErrorChecker extends AtomChecker {

	public ValenceErrorChecker() {
		super(StructureCheckerErrorType.VALENCE);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		atom.valenceCheck();
		return atom.hasValenceError();
	}

}
