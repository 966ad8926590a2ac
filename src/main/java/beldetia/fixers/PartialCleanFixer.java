/*
 * Re-cleans with partialClean, dimension argument 2, only the atoms a checker result touches: its
 * reported atoms plus both ends of each reported bond, added once each to the list from getAtoms.
 * Every other atom's index goes into the base-point array, and partialClean's return value is the
 * fix result.
 */
package beldetia.fixers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class PartialCleanFixer extends AbstractStructureFixer
{

	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule molecule = result.getMolecule();
		List<MolAtom> allDetectedAtoms = result.getAtoms();
		for (MolBond bond : result.getBonds())
		{
			MolAtom atom1 = bond.getAtom1();
			MolAtom atom2 = bond.getAtom2();
			if (!allDetectedAtoms.contains(atom1))
			{
				allDetectedAtoms.add(atom1);
			}
			if (!allDetectedAtoms.contains(atom2))
			{
				allDetectedAtoms.add(atom2);
			}
		}
		// atoms not affected by the result are kept fixed during the clean
		List<Integer> atomIndices = new ArrayList<>();
		for (int i = 0; i < molecule.getAtomCount(); i++)
		{
			if (!allDetectedAtoms.contains(molecule.getAtom(i)) && !atomIndices.contains(i))
			{
				atomIndices.add(i);
			}
		}
		int[] basePoints3d = new int[atomIndices.size()];
		for (int i = 0; i < atomIndices.size(); i++)
		{
			basePoints3d[i] = atomIndices.get(i);
		}
		return molecule.partialClean(2, basePoints3d, null);
	}

}
