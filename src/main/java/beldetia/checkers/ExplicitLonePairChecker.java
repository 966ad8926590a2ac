/*
 * Flags, through AtomChecker's loop over all atoms, each atom whose atomic number equals the
 * MolAtom.LONE_PAIR code.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds lone pairs drawn as atoms.
 */
public class ExplicitLonePairChecker extends AtomChecker {

	public ExplicitLonePairChecker() {
		super(StructureCheckerErrorType.EXPLICIT_LONE_PAIR);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getAtno() == MolAtom.LONE_PAIR;
	}

}
