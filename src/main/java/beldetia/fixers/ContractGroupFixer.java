package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.SgroupCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

@Fixes({StructureCheckerErrorType.ABBREVIATED_GROUP, StructureCheckerErrorType.ABBREVIATED_GROUP_WITH_ONLY_EXPANDED})
public class ContractGroupFixer extends AbstractStructureFixer
{

	/**
     * The fixer contracts the expanded abbreviated groups of the result,
     * or of the whole molecule for other results.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		if (result instanceof SgroupCheckerResult)
		{
			for (Sgroup sgroup : ((SgroupCheckerResult) result).getSgroups())
			{
				// Only expanded superatom groups are contracted; other S-groups in the result are
				// left alone.
				if (sgroup instanceof SuperatomSgroup && ((SuperatomSgroup) sgroup).isExpanded())
				{
					((SuperatomSgroup) sgroup).contract(0);
				}
			}
			// For an S-group result, only the listed groups are touched.
			return true;
		}
		// For any other result, every S-group of the molecule is contracted.
		result.getMolecule().contractSgroups();
		return true;
	}

}
