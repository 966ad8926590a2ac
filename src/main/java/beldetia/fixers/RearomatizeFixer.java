package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

@Fixes(StructureCheckerErrorType.AROMATICITY)
public class RearomatizeFixer extends AbstractStructureFixer
{

	/**
     * The fixer dearomatizes the molecule, then aromatizes it again with the general method.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule molecule = result.getMolecule();
		// Only the dearomatize outcome decides the result; the molecule is aromatized again even
		// if that step failed.
		boolean kekule = molecule.dearomatize();
		molecule.aromatize();
		return kekule;
	}

}
