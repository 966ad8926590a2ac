package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.ExplicitHydrogenResult;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes(StructureCheckerErrorType.EXPLICIT_H)
public class ExplicitHydrogenFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes explicit hydrogen by default or changes impl.H in different options.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		if (result instanceof ExplicitHydrogenResult)
		{
			// The result's own flag picks which hydrogens go; other result types use the fixed
			// flag 511.
			result.getMolecule().implicitizeHydrogens(((ExplicitHydrogenResult) result).getImplicitizeFlag());
		}
		else
		{
			result.getMolecule().implicitizeHydrogens(511);
		}
		return true;
	}

}
