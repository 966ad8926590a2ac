/*
 * Handles ATOM_VALUE checker results by setting the extra label of each atom the result lists to
 * null, and reports success even when no atoms are listed.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.ATOM_VALUE)
public class RemoveAtomValueFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes atom values.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		for (MolAtom atom : result.getAtoms())
		{
			atom.setExtraLabel(null);
		}
		return true;
	}

}
