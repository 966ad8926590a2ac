/*
 * Joins each metal of a metallocene checker result to two five-membered rings through multicenter
 * S-groups. Rings are chosen for every metal first and kept in a map: rings with an atom bonded to
 * the metal are preferred, and the rings nearest by 3D distance fill any gaps. Only then is the
 * molecule changed: charges are zeroed, ring-atom bonds become type 4, and each ring gets a
 * central atom bonded to the metal with type 9. Finally the result's bonds are removed.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Fixes({StructureCheckerErrorType.METALLOCENE_AMBIGUOUS, StructureCheckerErrorType.METALLOCENE})
public class DistanceBasedMetalloceneFixer extends AbstractStructureFixer
{
	/**
     * The DistanceBasedMetalloceneFixer fixes metallocene like structures based on atom distances. 
     * It selects two nearest rings and creates a multicenterS-group 
     * to center-central atom bond for every atoms. 
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		if (!(result instanceof MetalloceneCheckerResult))
		{
			return false;
		}
		MetalloceneCheckerResult metalloceneResult = (MetalloceneCheckerResult) result;
		Molecule molecule = metalloceneResult.getMolecule();
		List<MolBond> bonds = metalloceneResult.getBonds();
		List<List<MolAtom>> fiveLongRings = metalloceneResult.getFiveLongRings();
		List<MolAtom> metalAtoms = metalloceneResult.getMetalAtoms();
		Map<MolAtom, List<List<MolAtom>>> ringsToMark = new HashMap<>();
		for (MolAtom metal : metalAtoms)
		{
			// Gets every ring with an atom bonded to this metal; the inner loop stops at the first
			// such atom, so a ring is added once.
			List<List<MolAtom>> nullRelatedRings = new ArrayList<>();
			List<MolAtom> nearestRing = null;
			List<MolAtom> secondNearestRing = null;
			for (List<MolAtom> ring : fiveLongRings)
			{
				boolean connected = false;
				for (int i = 0; i < ring.size() && !connected; i++)
				{
					if (ring.get(i).getBondTo(metal) != null)
					{
						nullRelatedRings.add(ring);
						connected = true;
					}
				}

				if (nearestRing == null)
				{
					nearestRing = ring;
				}
				else
				{
					// Ties go to the later ring, which pushes the old nearest ring to second; e.g.
					// distances 3.0, 2.0, 2.5 end with 2.0 nearest and 2.5 second.
					if (distance(metal, ring) <= distance(metal, nearestRing))
					{
						secondNearestRing = nearestRing;
						nearestRing = ring;
						continue;
					}
					// Fills the second slot when empty or with a nearer ring, so a farther ring seen
					// later never replaces a nearer one already there.
					if (secondNearestRing == null || distance(metal, ring) < distance(metal, secondNearestRing))
					{
						secondNearestRing = ring;
					}
				}
			}
			List<List<MolAtom>> closestRings = null;
			if (nullRelatedRings.size() == 2)
			{
				closestRings = nullRelatedRings;
			}
			else
			{
				// A single bonded ring is paired with the nearest ring, or with the second nearest
				// when the bonded ring is itself the nearest.
				if (nullRelatedRings.size() == 1)
				{
					if (!nullRelatedRings.contains(nearestRing))
					{
						nullRelatedRings.add(nearestRing);
					}
					else
					{
						nullRelatedRings.add(secondNearestRing);
					}
					closestRings = nullRelatedRings;
				}
				else
				{
					// No bonded ring, or more than two, falls back to the two nearest rings.
					closestRings = new ArrayList<>();
					closestRings.add(nearestRing);
					closestRings.add(secondNearestRing);
				}
			}
			ringsToMark.put(metal, closestRings);
		}
		for (MolAtom metal : ringsToMark.keySet())
		{
			metal.setCharge(0);
			for (List<MolAtom> ring : ringsToMark.get(metal))
			{
				MulticenterSgroup sgroup = new MulticenterSgroup(molecule);
				for (MolAtom ringAtom : ring)
				{
					ringAtom.setCharge(0);
					sgroup.add(ringAtom);
					for (int i = 0; i < ringAtom.getBondCount(); i++)
					{
						// Every bond of a ring atom gets type 4, not only the bonds inside the
						// ring.
						ringAtom.getBond(i).setType(4);
					}
				}
				sgroup.addCentralAtom();
				molecule.addSgroup(sgroup, true);
				molecule.add(new MolBond(metal, sgroup.getCentralAtom(), 9));
			}
		}
		for (MolBond bond : bonds)
		{
			molecule.removeBond(bond);
		}
		return true;
	}

	// Distance to a ring is the smallest atom-to-atom distance over its atoms; an empty ring gives
	// Double.MAX_VALUE.
	private static double distance(MolAtom atom, List<MolAtom> ring)
	{
		double minDistance = Double.MAX_VALUE;
		for (MolAtom ringAtom : ring)
		{
			double distance = distance(atom, ringAtom);
			if (distance < minDistance)
			{
				minDistance = distance;
			}
		}
		return minDistance;
	}

	private static double distance(MolAtom atom1, MolAtom atom2) 
	{
		double xDiff = atom1.getX() - atom2.getX();
		double yDiff = atom1.getY() - atom2.getY();
		double zDiff = atom1.getZ() - atom2.getZ();
		return Math.sqrt(xDiff * xDiff + yDiff * yDiff + zDiff * zDiff);
	}

}
