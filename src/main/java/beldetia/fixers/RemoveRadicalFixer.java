/*
 * Clears each reported atom's radical and re-checks its valence; at the first atom left with a
 * valence error the radical is restored and false is returned, while earlier atoms stay cleared.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.RADICAL)
public class RemoveRadicalFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes radicals from molecule atoms.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		for (MolAtom atom : result.getAtoms())
		{
			int radical = atom.getRadical();
			atom.setRadical(0);
			atom.valenceCheck();
			if (atom.hasValenceError())
			{
				atom.setRadical(radical);
				return false;
			}
		}
		return true;
	}

}
