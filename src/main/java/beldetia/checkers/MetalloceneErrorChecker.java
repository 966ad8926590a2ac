package beldetia.checkers;

import beldetia.checkers.result.MetalloceneCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds metallocenes not drawn with multicenter groups: a transition metal bonded to atoms of
 * five-membered carbon rings ({@link StructureCheckerErrorType#METALLOCENE}, the result lists the
 * metal, then the atoms of each ring), or a charged metal next to free charged five-membered
 * rings, or more than one metal bonded to such rings, where only distances tell which ring
 * belongs to which metal ({@link StructureCheckerErrorType#METALLOCENE_AMBIGUOUS}).
 */
public class MetalloceneErrorChecker extends AbstractStructureChecker {

	public MetalloceneErrorChecker() {
		super(StructureCheckerErrorType.METALLOCENE);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<List<MolAtom>> rings = new ArrayList<List<MolAtom>>();
		// the rings are looked for without the metal bonds, which would cut them into triangles
		Molecule organic = molecule.cloneMolecule();
		// The loop runs backwards so that removing a bond does not shift the bonds still to be
		// visited.
		for (int i = organic.getBondCount() - 1; i >= 0; i--) {
			MolBond b = organic.getBond(i);
			if (PeriodicSystem.isTransitionMetal(b.getAtom1().getAtno()) || PeriodicSystem.isTransitionMetal(b.getAtom2().getAtno())) {
				organic.removeBond(b);
			}
		}
		// Only bonds were removed, never atoms, so the ring indexes are read on the original
		// molecule.
		for (int[] ring : organic.getSSSR()) {
			List<MolAtom> atoms = new ArrayList<MolAtom>();
			for (int i : ring) {
				if (molecule.getAtom(i).getAtno() == 6 && !inMulticenterSgroup(molecule, molecule.getAtom(i))) {
					atoms.add(molecule.getAtom(i));
				}
			}
			// A ring counts only if all five members are carbon and outside multicenter groups.
			if (ring.length == 5 && atoms.size() == 5) {
				rings.add(atoms);
			}
		}
		if (rings.isEmpty()) {
			return null;
		}
		List<MolAtom> metals = new ArrayList<MolAtom>();
		List<MolAtom> bondedMetals = new ArrayList<MolAtom>();
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		List<MolBond> bonds = new ArrayList<MolBond>();
		boolean charged = false;
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			MolAtom metal = molecule.getAtom(i);
			if (!PeriodicSystem.isTransitionMetal(metal.getAtno())) {
				continue;
			}
			metals.add(metal);
			// The charge of any transition metal counts, bonded to a ring or not.
			charged |= metal.getCharge() != 0;
			List<MolAtom> ringAtoms = new ArrayList<MolAtom>();
			for (List<MolAtom> ring : rings) {
				boolean bonded = false;
				for (MolAtom a : ring) {
					MolBond b = a.getBondTo(metal);
					if (b != null) {
						bonds.add(b);
						bonded = true;
					}
				}
				// A single bond from the metal to any ring atom takes in the whole ring.
				if (bonded) {
					ringAtoms.addAll(ring);
				}
			}
			if (!ringAtoms.isEmpty()) {
				bondedMetals.add(metal);
				atoms.add(metal);
				// The atoms are the metal, then its rings. A ring bonded to two metals appears
				// under each.
				atoms.addAll(ringAtoms);
			}
		}
		for (List<MolAtom> ring : rings) {
			for (MolAtom a : ring) {
				charged |= a.getCharge() != 0;
			}
		}
		StructureCheckerErrorType type;
		// Exactly one metal bonded to rings is a plain metallocene.
		if (bondedMetals.size() == 1) {
			type = StructureCheckerErrorType.METALLOCENE;
		} else if (bondedMetals.size() > 1 || !metals.isEmpty() && charged && rings.size() >= 2) {
			type = StructureCheckerErrorType.METALLOCENE_AMBIGUOUS;
		} else {
			return null;
		}
		// The error count is the number of transition metals, bonded or not.
		return new MetalloceneCheckerResult(this, atoms, bonds, type, molecule, getErrorDescription(metals.size()),
				rings, metals, getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	private static boolean inMulticenterSgroup(Molecule molecule, MolAtom atom) {
		for (int i = 0; i < molecule.getSgroupCount(); i++) {
			if (molecule.getSgroup(i) instanceof MulticenterSgroup && molecule.getSgroup(i).hasAtom(atom)) {
				return true;
			}
		}
		return false;
	}
}
