package beldetia.checkers;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Finds query atoms (lists, any, hetero atoms and atoms with query properties).
 */
public class QueryAtomChecker extends AtomChecker {

	public QueryAtomChecker() {
		super(StructureCheckerErrorType.QUERY_ATOM);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		// Only the atom's query flag decides; the molecule argument is not used.
		return atom.isQuery();
	}

}
