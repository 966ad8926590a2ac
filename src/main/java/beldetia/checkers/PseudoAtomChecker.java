package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds pseudo atoms: atoms that stand for a label, not for an element.
 */
public class PseudoAtomChecker extends AtomChecker {

	public PseudoAtomChecker() {
		super(StructureCheckerErrorType.PSEUDO);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// Only the atom's own pseudo flag decides; the molecule is not used.
		return atom.isPseudo();
	}

}
