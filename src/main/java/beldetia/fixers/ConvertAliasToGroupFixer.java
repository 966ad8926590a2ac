/*
 * Replaces certain alias atoms with the group atom of the abbreviation they name: the atom must
 * not be pseudo, must carry exactly one bond, and its alias must be a key in the abbreviation
 * table. The group atom is bonded to the same neighbour with the same bond flags and moved to the
 * old location. The table is loaded on the first fix call and kept in the field; an IOException
 * leaves an empty map, so nothing is replaced. Always returns true.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.StructureCheckerHelper;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SgroupAtom;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Fixes({StructureCheckerErrorType.ALIAS, StructureCheckerErrorType.ALIAS_GROUP})
public class ConvertAliasToGroupFixer extends AbstractStructureFixer
{
	private Map<String, Molecule> abbrevGroups;

    /**
     * The fixer replaces alias atoms with predefined abbreviation groups.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		if (abbrevGroups == null)
		{
			try
			{
				abbrevGroups = StructureCheckerHelper.getDefaultAbbrevgroups();
			}
			catch (IOException e)
			{
				abbrevGroups = new HashMap<>();
			}
		}
		Molecule mol = result.getMolecule();
		// Counts down from the last index present at the start, so removing the atom at i leaves
		// the lower atoms still to visit where they were.
		for (int i = mol.getAtomCount() - 1; i >= 0; i--)
		{
			MolAtom atom = mol.getAtom(i);
			if (!atom.isPseudo() && atom.getBondCount() == 1 && atom.getAliasstr()!= null && abbrevGroups.containsKey(atom.getAliasstr()))
			{
				Molecule group = abbrevGroups.get(atom.getAliasstr()).cloneMolecule();
				if ((mol.getDim() != 0) && (group.getDim() != mol.getDim())) 
				{
					group.clean(mol.getDim(), null);
					abbrevGroups.put(atom.getAliasstr(), group);
				}
				SgroupAtom groupAtom = (SgroupAtom) group.getAtom(0);
				mol.add(groupAtom);
				mol.add(new MolBond(groupAtom, atom.getLigand(0), atom.getBond(0).getFlags()));
				groupAtom.setLocation(atom.getLocation());
				mol.removeBond(atom.getBond(0));
				mol.removeAtom(atom);
			}
		}
		return true;
	}
}
