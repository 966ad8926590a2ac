/*
 * Builds multicenter S-groups from the result's atom list, taking its first entry as the metal and
 * the rest as ring atoms. Ring atoms are taken from the list in chains of up to five, each next
 * atom bonded to the previous one. Each chain gets type-4 bonds around its cycle and a central
 * atom bonded to the metal with type 9. The result's bonds are then removed.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

@Fixes(StructureCheckerErrorType.METALLOCENE)
public class MetalloceneFixer extends AbstractStructureFixer
{
	/**
     * The MetalloceneFixer fixes metallocene like structures. 
     * By creating multicenterS-groups with a central atom from 5 long aromatic rings 
     * and by converting the bonds of the rings to delocalized bonds. 
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule molecule = result.getMolecule();
		List<MolAtom> metalAtoms = result.getAtoms();
		MolAtom metal = metalAtoms.remove(0);
		while (metalAtoms.size() > 0)
		{
			MolAtom chainStart = metalAtoms.remove(0);
			List<MolAtom> ring = new ArrayList<>();
			ring.add(chainStart);
			MolAtom atom = chainStart;
			// A lone remaining atom is appended without a bond check. Otherwise the next atom must
			// be bonded to the last one added, or the method returns false and keeps the S-groups
			// already added.
			while (metalAtoms.size() > 0 && ring.size() < 5)
			{
				if (metalAtoms.size() == 1)
				{
					ring.add(metalAtoms.remove(0));
				}
				else
				{
					atom = getNeighbourAtom(metalAtoms, atom);
					if (atom == null)
					{
						return false;
					}
					ring.add(atom);
				}
			}
			for (int i = 0; i < ring.size(); i++)
			{
				// The modulo closes the cycle: in a five-atom ring, index 4 pairs with index 0.
				ring.get(i).getBondTo(ring.get((i + 1) % ring.size())).setType(4);
			}
			MulticenterSgroup sgroup = new MulticenterSgroup(molecule);
			for (MolAtom ringAtom : ring)
			{
				sgroup.add(ringAtom);
			}
			sgroup.addCentralAtom();
			molecule.addSgroup(sgroup, true);
			molecule.add(new MolBond(metal, sgroup.getCentralAtom(), 9));
		}
		for (MolBond bond : result.getBonds())
		{
			molecule.removeBond(bond);
		}
		return true;
	}

	private MolAtom getNeighbourAtom(List<MolAtom> atoms, MolAtom atom)
	{
		for (int i = 0; i < atoms.size(); i++)
		{
			MolAtom neighbour = atoms.get(i);
			if (neighbour.getBondTo(atom) != null)
			{
				atoms.remove(neighbour);
				return neighbour;
			}
		}
		return null;
	}

}
