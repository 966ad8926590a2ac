package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

@Fixes(StructureCheckerErrorType.WEDGE_ERROR)
public class WedgeCleanFixer extends AbstractStructureFixer
{

	/**
     * The fixer draws the wedges of the molecule again from the parities of its stereo centers:
     * wedges that give no parity are dropped.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule mol = result.getMolecule();
		// Parities are read before any wedge is cleared; after clearing, the wedges they come from
		// would be gone.
		int[] parities = new int[mol.getAtomCount()];
		for (int i = 0; i < parities.length; i++)
		{
			parities[i] = mol.getParity(i);
		}
		for (int i = 0; i < mol.getBondCount(); i++)
		{
			MolBond bond = mol.getBond(i);
			int wedge = bond.getFlags() & MolBond.STEREO1_MASK;
			// Only UP and DOWN wedges are cleared; wavy bonds and other stereo flags stay.
			if (wedge == MolBond.UP || wedge == MolBond.DOWN)
			{
				bond.setFlags(0, MolBond.STEREO1_MASK);
			}
		}
		// Redraws the wedges from the saved parities. Its outcome is the fixer's outcome.
		return mol.setParity(parities);
	}

}
