/*
 * Sets each reported atom's charge to zero and re-checks its valence; the first atom left with a
 * valence error gets its charge back and the method returns false, while earlier atoms stay
 * neutral.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.MOLECULE_CHARGE)
public class NeutralizeChargeFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes atom charges.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		for (MolAtom atom : result.getAtoms())
		{
			int formalCharge = atom.getCharge();
			atom.setCharge(0);
			atom.valenceCheck();
			if (atom.hasValenceError())
			{
				atom.setCharge(formalCharge);
				return false;
			}
		}
		return true;
	}

}
