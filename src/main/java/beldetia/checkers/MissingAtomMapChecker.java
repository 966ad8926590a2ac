/*
 * One pass over the atoms both notes whether any atom is mapped and collects the unmapped atoms
 * other than hydrogen. An error is returned only when both happen, so a structure that is fully
 * unmapped or fully mapped passes.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the heavy atoms left without an atom map in a structure whose other atoms are mapped.
 */
public class MissingAtomMapChecker extends AbstractStructureChecker {

	public MissingAtomMapChecker() {
		super(StructureCheckerErrorType.MISSING_ATOM_MAP);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolAtom> unmapped = new ArrayList<MolAtom>();
		boolean mapped = false;
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom atom = molecule.getAtom(i);
			if (atom.getAtomMap() != 0) {
				mapped = true;
			} else if (atom.getAtno() != 1) {
				unmapped.add(atom);
			}
		}
		return !mapped || unmapped.isEmpty() ? null : new DefaultStructureCheckerResult(this, unmapped,
				new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(unmapped.size()), getName(),
				getLocalMenuName(), getHelpText(), getIcon());
	}

}
