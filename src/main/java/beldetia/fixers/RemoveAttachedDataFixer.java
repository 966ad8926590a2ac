/*
 * Ungroups every data S-group of the result's molecule, whichever atoms the result lists. It loops
 * over the array getSgroupArray returns before any ungrouping, and always returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

@Fixes(StructureCheckerErrorType.ATTACHED_DATA)
public class RemoveAttachedDataFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes attached data from the molecule.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Sgroup[] sgroups = result.getMolecule().getSgroupArray();
		for (int i = 0; i < sgroups.length; i++)
		{
			if (sgroups[i] instanceof DataSgroup)
			{
				result.getMolecule().ungroupSgroup(sgroups[i]);
			}
		}
		return true;
	}

}
