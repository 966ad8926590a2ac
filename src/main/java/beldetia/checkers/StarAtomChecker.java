/*
 * Reports atoms whose atomic number equals MolAtom.STAR, through the per-atom check override.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds star atoms (<code>*</code>).
 */
public class StarAtomChecker extends AtomChecker {

	public StarAtomChecker() {
		super(StructureCheckerErrorType.STAR);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getAtno() == MolAtom.STAR;
	}

}
