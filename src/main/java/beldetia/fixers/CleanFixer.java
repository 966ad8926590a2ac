/*
 * Answers every geometry error it is registered for (bond angles and lengths, overlapping atoms or
 * bonds, 3D coordinates) with one two-dimensional clean, and always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes({StructureCheckerErrorType.BOND_ANGLE, StructureCheckerErrorType.BOND_LENGTH, StructureCheckerErrorType.OVERLAPPING_ATOMS,
		StructureCheckerErrorType.OVERLAPPING_BONDS, StructureCheckerErrorType.THREE_DIMENSION})
public class CleanFixer extends AbstractStructureFixer
{

	/**
     * The fixer calculates new 2D coordinates of the atoms.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		// The whole molecule is cleaned, not only the atoms the result points at.
		result.getMolecule().clean(2, null);
		return true;
	}

}
