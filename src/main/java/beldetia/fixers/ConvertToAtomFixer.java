package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM})
public class ConvertToAtomFixer extends AbstractStructureFixer
{

	/**
     * The fixer converts molecule atoms with alias name to atom symbol.
     * For * aliases it sets the atom type 133.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		for (MolAtom atom : result.getAtoms())
		{
			// A "*" alias maps to 133; otherwise an alias with no atomic number gives -1 and the
			// atom is left unchanged.
			int atno = atom.getAliasstr().equals("*") ? 133 : PeriodicSystem.getAtomicNumber(atom.getAliasstr());
			if (atno != -1)
			{
				atom.setAliasstr(null);
				atom.setAtno(atno);
			}
		}
		return true;
	}

}
