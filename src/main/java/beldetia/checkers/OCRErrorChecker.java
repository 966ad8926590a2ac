package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds the marks of a structure read from a scanned drawing by optical recognition: atoms
 * whose label was not recognized (pseudo atoms) and atoms with a valence that no element takes.
 */
public class OCRErrorChecker extends AtomChecker {

	public OCRErrorChecker() {
		super(StructureCheckerErrorType.OCR);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// Pseudo atoms are reported without a valence check.
		if (atom.isPseudo()) {
			return true;
		}
		atom.valenceCheck();
		return atom.hasValenceError();
	}

}
