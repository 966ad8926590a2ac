package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

@Fixes(StructureCheckerErrorType.MISSING_ATOM_MAP)
public class MapMoleculeFixer extends AbstractStructureFixer
{

	/**
     * The fixer gives each unmapped atom of the molecule the next free atom map number.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule mol = result.getMolecule();
		// New numbers start above the largest map in use, so they never clash. With maps 3 and 7,
		// unmapped atoms get 8, 9 and so on.
		int next = 0;
		for (int i = 0; i < mol.getAtomCount(); i++)
		{
			next = Math.max(next, mol.getAtom(i).getAtomMap());
		}
		for (int i = 0; i < mol.getAtomCount(); i++)
		{
			MolAtom atom = mol.getAtom(i);
			// Map number 0 means unmapped.
			if (atom.getAtomMap() == 0)
			{
				atom.setAtomMap(++next);
			}
		}
		return true;
	}

}
