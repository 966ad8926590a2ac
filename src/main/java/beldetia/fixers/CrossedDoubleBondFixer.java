package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.StereoConstants;

@Fixes(StructureCheckerErrorType.CROSSED_DOUBLE_BOND)
public class CrossedDoubleBondFixer extends AbstractStructureFixer
{

	/**
     * The fixer draws the crossed double bonds of the result as plain double bonds with a wiggly
     * single bond starting at one of their atoms. A double bond with no single bond on either
     * atom can't be drawn so and is left crossed.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		boolean all = true;
		for (MolBond bond : result.getBonds())
		{
			MolBond wiggly = null;
			MolAtom start = null;
			for (MolAtom atom : new MolAtom[] {bond.getAtom1(), bond.getAtom2()})
			{
				// The wiggly == null test stops at the first single bond, so a single bond on
				// atom1 is preferred to one on atom2.
				for (int i = 0; i < atom.getBondCount() && wiggly == null; i++)
				{
					if (atom.getBond(i).getType() == MolBond.SINGLE)
					{
						wiggly = atom.getBond(i);
						start = atom;
					}
				}
			}
			if (wiggly == null)
			{
				all = false;
				continue;
			}
			bond.setFlags(0, StereoConstants.CIS | StereoConstants.TRANS);
			// The wiggly bond must start at the double bond's atom, so it is swapped when that
			// atom is its second end.
			if (wiggly.getAtom1() != start)
			{
				wiggly.swap();
			}
			wiggly.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
		}
		// False if at least one double bond was left crossed.
		return all;
	}

}
