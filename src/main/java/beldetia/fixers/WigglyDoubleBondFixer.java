package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;

@Fixes(StructureCheckerErrorType.WIGGLY_DOUBLE_BOND)
public class WigglyDoubleBondFixer extends AbstractStructureFixer
{

	/**
     * The fixer makes the wiggly bonds of the result plain bonds and the double bonds next to
     * them crossed double bonds.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		// CIS and TRANS set together mark a double bond as crossed.
		int crossed = StereoConstants.CIS | StereoConstants.TRANS;
		for (MolBond bond : result.getBonds())
		{
			// Clearing the STEREO1 bits makes the wiggly bond plain.
			bond.setFlags(0, MolBond.STEREO1_MASK);
			for (MolAtom atom : new MolAtom[] {bond.getAtom1(), bond.getAtom2()})
			{
				// Every double bond on either end is marked, so an atom with two double bonds gets
				// both crossed.
				for (int i = 0; i < atom.getBondCount(); i++)
				{
					if (atom.getBond(i).getType() == MolBond.DOUBLE)
					{
						atom.getBond(i).setFlags(crossed, crossed);
					}
				}
			}
		}
		return true;
	}

}
