/*
 * Flags, through AtomChecker's loop over all atoms, each atom whose atomic number equals the
 * MolAtom.MULTICENTER code.
 */
package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds the central atoms of multicenter groups.
 */
public class MultiCenterChecker extends AtomChecker {

	public MultiCenterChecker() {
		super(StructureCheckerErrorType.MULTI_CENTER);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		return atom.getAtno() == MolAtom.MULTICENTER;
	}

}
