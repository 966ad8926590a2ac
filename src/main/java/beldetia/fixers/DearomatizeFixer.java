package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;

@Fixes(StructureCheckerErrorType.AROMATICITY)
public class DearomatizeFixer extends AbstractStructureFixer
{

	/**
     * The fixer converts the aromatic rings of the molecule into Kekule form.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		// The fixer succeeds exactly when dearomatize reports success.
		return result.getMolecule().dearomatize();
	}

}
