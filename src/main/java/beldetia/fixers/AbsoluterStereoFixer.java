package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes(StructureCheckerErrorType.CHIRAL_FLAG)
public class AbsoluterStereoFixer extends AbstractStructureFixer
{

	/**
     * The fixer deletes the absolute stereo (chiral) flag of the molecule.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		// The flag is cleared for the whole molecule, and the fix always reports success.
		result.getMolecule().setAbsStereo(false);
		return true;
	}

}
