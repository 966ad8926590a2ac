/*
 * Scans every bond once and flags single bonds where one end is an alkali or alkaline earth metal
 * and the other end is not a metal. The result carries both the flagged bonds and the distinct
 * metals on them, and no match gives a null result.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds counterions drawn with a covalent bond: single bonds between an alkali or alkaline earth
 * metal and a nonmetal, such as sodium bonded to the oxygen of a carboxylate.
 */
public class CovalentCounterIonChecker extends AbstractStructureChecker {

	public CovalentCounterIonChecker() {
		super(StructureCheckerErrorType.COVALENT_COUNTERION);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolAtom> metals = new ArrayList<MolAtom>();
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getBondCount(); i++) {
			MolBond bond = molecule.getBond(i);
			// Atom1 is tested first, so when both ends qualify, atom1 is taken as the metal and
			// atom2 is the partner judged by isMetal.
			MolAtom metal = isCounterion(bond.getAtom1()) ? bond.getAtom1() : isCounterion(bond.getAtom2()) ? bond.getAtom2() : null;
			// Only single bonds count: an Na-O single bond to a carboxylate oxygen is reported,
			// while Na=O is not.
			if (metal != null && bond.getType() == 1 && !PeriodicSystem.isMetal(bond.getOtherAtom(metal).getAtno())) {
				bonds.add(bond);
				// A metal bonded to several nonmetals, for example calcium to two carboxylate
				// oxygens, gives two bonds but is listed once.
				if (!metals.contains(metal)) {
					metals.add(metal);
				}
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, metals, bonds, errorType,
				molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	private static boolean isCounterion(MolAtom atom) {
		return PeriodicSystem.isAlkaliMetal(atom.getAtno()) || PeriodicSystem.isAlkalineEarthMetal(atom.getAtno());
	}

}
