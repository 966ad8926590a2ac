/*
 * Flags, through the per-atom loop of AtomChecker, every atom whose atom map number is nonzero.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds atoms with an atom map.
 */
public class AtomMapChecker extends AtomChecker {

	public AtomMapChecker() {
		super(StructureCheckerErrorType.ATOM_MAP);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getAtomMap() != 0;
	}

}
