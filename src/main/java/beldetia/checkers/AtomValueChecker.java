package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds atoms with an atom value (an extra label).
 */
public class AtomValueChecker extends AtomChecker {

	public AtomValueChecker() {
		super(StructureCheckerErrorType.ATOM_VALUE);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// A null label and an empty one both count as no atom value.
		return atom.getExtraLabel() != null && atom.getExtraLabel().length() > 0;
	}

}
