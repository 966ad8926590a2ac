package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM, StructureCheckerErrorType.ALIAS_NONE})
public class ConvertToCarbonFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes alias strings and makes the atoms carbon atoms.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		for (MolAtom atom : result.getAtoms())
		{
			atom.setAliasstr(null);
			// Atomic number 6 is carbon. Only the atoms listed in the result change, not the rest
			// of the molecule.
			atom.setAtno(6);
		}
		return true;
	}

}
