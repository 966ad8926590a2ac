package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED})
public class ExpandGroupFixer extends AbstractStructureFixer
{

	/**
     * The fixer expands the contracted abbreviated groups of the molecule.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		// Expands the whole molecule's groups, not only those in the result, and always reports
		// success.
		result.getMolecule().expandSgroups();
		return true;
	}

}
