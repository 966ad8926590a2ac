/*
 * Deletes every atom listed in the checker result, calling removeAtom with option 16, and always
 * returns true. An atom with atomic number 137 is first matched by identity against the central
 * atom of each multicenter S-group, and each group it centres is ungrouped before the atom goes.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_ATOM,
		StructureCheckerErrorType.ALIAS_GROUP, StructureCheckerErrorType.ALIAS_NONE,
		StructureCheckerErrorType.ATTACHED_DATA, StructureCheckerErrorType.ATOM_VALUE,
		StructureCheckerErrorType.PSEUDO, StructureCheckerErrorType.PSEUDO_NO_GROUP,
		StructureCheckerErrorType.MULTI_CENTER, StructureCheckerErrorType.STAR,
		StructureCheckerErrorType.EXPLICIT_LONE_PAIR, StructureCheckerErrorType.ATOM_TYPE, StructureCheckerErrorType.SOLVENT })
public class RemoveAtomFixer extends AbstractStructureFixer
{

	/**
     * The fixer removes molecule atoms.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule molecule = result.getMolecule();
		for (MolAtom atom : result.getAtoms())
		{
			// multicenter atoms: ungroup the S-group they are the center of
			if (atom.getAtno() == 137)
			{
				for (int i = 0; i < molecule.getSgroupCount(); i++)
				{
					Sgroup sgroup = molecule.getSgroup(i);
					if (sgroup instanceof MulticenterSgroup && ((MulticenterSgroup) sgroup).getCentralAtom() == atom)
					{
						molecule.ungroupSgroup(sgroup);
					}
				}
			}
			// Removal happens for every listed atom, whether or not an S-group was ungrouped for
			// it.
			molecule.removeAtom(atom, 16);
		}
		return true;
	}

}
