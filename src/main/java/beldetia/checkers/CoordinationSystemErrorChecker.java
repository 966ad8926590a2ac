/*
 * Reports bonds that join an atom of a multicenter group directly to a neighbour of that group's
 * central atom. For each multicenter Sgroup it walks the central atom's neighbours and collects
 * any bond from a group member to one of them. Each bond is listed once, and an empty list gives a
 * null result, meaning no error.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds invalid coordination systems: an atom bonded to the central atom of a multicenter group
 * and, besides, directly to atoms of that group.
 */
public class CoordinationSystemErrorChecker extends AbstractStructureChecker {

	public CoordinationSystemErrorChecker() {
		super(StructureCheckerErrorType.INVALID_COORD_SYSTEM);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getSgroupCount(); i++) {
			if (!(molecule.getSgroup(i) instanceof MulticenterSgroup)) {
				continue;
			}
			MulticenterSgroup group = (MulticenterSgroup) molecule.getSgroup(i);
			MolAtom center = group.getCentralAtom();
			// A group without a central atom has no neighbours to compare against, so it is
			// skipped.
			if (center == null) {
				continue;
			}
			for (int j = 0; j < center.getBondCount(); j++) {
				// Every neighbour of the center, whatever its element, is tested against every
				// member of the group.
				MolAtom metal = center.getLigand(j);
				for (MolAtom atom : group.getAtomArray()) {
					MolBond direct = atom.getBondTo(metal);
					// Without the contains test, a bond reached through two groups would be listed
					// twice.
					if (direct != null && !bonds.contains(direct)) {
						bonds.add(direct);
					}
				}
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
