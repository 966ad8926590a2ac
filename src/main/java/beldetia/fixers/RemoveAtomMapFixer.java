/*
 * Handles ATOM_MAP checker results by setting the map number of each listed atom to zero.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.ATOM_MAP)
public class RemoveAtomMapFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes atom maps.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		for (MolAtom atom : result.getAtoms())
		{
			// Zero is the value MapMoleculeFixer treats as unmapped and would renumber.
			atom.setAtomMap(0);
		}
		// Returns true in every case, even for an empty atom list.
		return true;
	}

}
