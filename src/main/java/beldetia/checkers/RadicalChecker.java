/*
 * Reports atoms whose radical value is anything but zero, through the per-atom check override.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds atoms with a radical.
 */
public class RadicalChecker extends AtomChecker {

	public RadicalChecker() {
		super(StructureCheckerErrorType.RADICAL);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getRadical() != 0;
	}

}
