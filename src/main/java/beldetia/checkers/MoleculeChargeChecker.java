/*
 * Adds up the atom charges of a molecule that is not a reaction and, when the net charge is not
 * zero, reports every charged atom.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

public class MoleculeChargeChecker extends AbstractStructureChecker {

	public MoleculeChargeChecker() {
		super(StructureCheckerErrorType.MOLECULE_CHARGE);
	}

    @Override
	protected StructureCheckerResult check1(Molecule molecule) {
    	// Reactions are skipped entirely and never give a result.
    	if (molecule instanceof RxnMolecule) {
    		return null;
    	}
		int charge = 0;
		List<MolAtom> chargedAtoms = new ArrayList<MolAtom>();
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			int atomCharge = molecule.getAtom(i).getCharge();
			if (atomCharge != 0) {
				chargedAtoms.add(molecule.getAtom(i));
			}
			// Opposite charges cancel here. For example, +1 and -1 sum to 0, so no result is made
			// even though two atoms are charged.
			charge += atomCharge;
		}
		// The description count is the number of charged atoms, not the net charge. For example,
		// charges +2 and -1 give a net of +1 and a count of 2.
		return charge == 0 ? null : new DefaultStructureCheckerResult(this, chargedAtoms,
				new ArrayList<MolBond>(), StructureCheckerErrorType.MOLECULE_CHARGE, molecule,
				getErrorDescription(chargedAtoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
