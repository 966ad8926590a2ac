/*
 * Removes every bond listed in the checker result from its molecule, one removeBond call each, and
 * always reports success.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

@Fixes({StructureCheckerErrorType.QUERY_BOND, StructureCheckerErrorType.INVALID_COORD_SYSTEM})
public class RemoveBondFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes molecule bonds.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule mol = result.getMolecule();
		for (MolBond bond : result.getBonds())
		{
			mol.removeBond(bond);
		}
		return true;
	}

}
