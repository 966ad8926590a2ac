/*
 * Handles ISOTOPE checker results by setting the mass number of each atom the result lists to
 * zero, leaving other atoms as they are.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;

@Fixes(StructureCheckerErrorType.ISOTOPE)
public class IsotopeFixer extends AbstractStructureFixer
{

	/**
     * The fixer converts isotopes into their elemental form.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		for (MolAtom atom : result.getAtoms())
		{
			atom.setMassno(0);
		}
		// Reports success in every case, even when the result lists no atoms.
		return true;
	}

}
