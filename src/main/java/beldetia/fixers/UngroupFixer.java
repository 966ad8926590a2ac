/*
 * Ungroups S-groups of the result's molecule, choosing the scope by the type of result.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;

@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED,
		StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED})
public class UngroupFixer extends AbstractStructureFixer
{

	/**
     * The fixer ungroups the S-groups of the molecule.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		// For an S-group result, only its listed groups are ungrouped. Every group is tried even
		// after a failure, and the result is false if any ungroupSgroup call returned false.
		if (result instanceof SgroupCheckerResult)
		{
			boolean success = true;
			for (Sgroup sgroup : ((SgroupCheckerResult) result).getSgroups())
			{
				success &= result.getMolecule().ungroupSgroup(sgroup);
			}
			return success;
		}
		else
		{
			// Any other result ungroups all S-groups of the molecule.
			return result.getMolecule().ungroupSgroups();
		}
	}

}
