package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds atoms drawn with an alias label instead of their element.
 */
public class AliasChecker extends AtomChecker {

	public AliasChecker() {
		super(StructureCheckerErrorType.ALIAS);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// Pseudo atoms are never reported, even with an alias. A null alias and an empty one both
		// count as none.
		return !atom.isPseudo() && atom.getAliasstr() != null && atom.getAliasstr().length() > 0;
	}

}
