/*
 * Marks asymmetric atoms whose chirality is neither R nor S. Before delegating to the superclass,
 * check1 binds the shared Stereochemistry instance to the molecule, and check relies on that
 * binding to judge each atom.
 */
package beldetia.checkers;

import beldetia.calculations.Stereochemistry;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class RacemateChecker extends AtomChecker {
	private final Stereochemistry stereo = new Stereochemistry();

	public RacemateChecker() {
		super(StructureCheckerErrorType.RACEMATE);
	}


    @Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// This must come before super.check1, because check queries stereo by atom index in this
		// molecule.
		stereo.setMolecule(molecule);
		return super.check1(molecule);
	}


	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		int idx = molecule.indexOf(atom);
		if (stereo.isAsymmetricAtom(idx)) {
			int chirality = molecule.getChirality(idx);
			// Any chirality value other than R or S counts as an error. Atoms that are not
			// asymmetric are never flagged.
			return chirality != Molecule.CHIRALITY_R && chirality != Molecule.CHIRALITY_S;
		}
		return false;
	}

}
