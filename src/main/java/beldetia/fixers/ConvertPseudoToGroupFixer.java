/*
 * Swaps each pseudo atom that has a single bond and an alias listed in the abbreviation table for
 * the table group's first atom, taken as an SgroupAtom. The new atom gets the old bond's flags to
 * the same neighbour and the old location, then the old bond and atom are removed. The table is
 * read once and cached; an IOException leaves an empty table, so nothing changes. Returns true.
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

@Fixes(StructureCheckerErrorType.PSEUDO)
public class ConvertPseudoToGroupFixer extends AbstractStructureFixer
{
	private Map<String, Molecule> abbrevGroups;
	
	/**
     * The fixer replaces pseudo atoms with predefined abbreviation groups.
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
		for (int i = mol.getAtomCount() - 1; i >= 0; i--)
		{
			MolAtom atom = mol.getAtom(i);
			if (atom.isPseudo() && atom.getBondCount() == 1 && atom.getAliasstr() != null && abbrevGroups.containsKey(atom.getAliasstr()))
			{
				Molecule group = abbrevGroups.get(atom.getAliasstr()).cloneMolecule();
				// When the molecule has coordinates and the template's dimension differs, the
				// clone is cleaned to the molecule's dimension and put back in the table, so later
				// matches reuse it.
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
