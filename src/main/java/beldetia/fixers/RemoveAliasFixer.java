/*
 * Clears the alias string of each reported atom and re-checks its valence. No alias is restored,
 * and every atom is handled even after an error; the method returns false if any atom ends with a
 * valence error.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM, StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE})
public class RemoveAliasFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes alias strings from molecule atoms.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		boolean valid = true;
		for (MolAtom atom : result.getAtoms())
		{
			atom.setAliasstr(null);
			atom.valenceCheck();
			valid &= !atom.hasValenceError();
		}
		return valid;
	}

}
