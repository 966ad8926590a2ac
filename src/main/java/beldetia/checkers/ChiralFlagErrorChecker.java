package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Finds a chiral (absolute stereo) flag on a molecule that has no stereo center with an R or S
 * configuration.
 */
public class ChiralFlagErrorChecker extends AbstractStructureChecker {

	public ChiralFlagErrorChecker() {
		super(StructureCheckerErrorType.CHIRAL_FLAG);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// Without the flag there is nothing to check.
		if (!molecule.isAbsStereo()) {
			return null;
		}
		// One R or S center anywhere is enough to justify the flag.
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			int chirality = molecule.getChirality(i);
			if (chirality == Molecule.CHIRALITY_R || chirality == Molecule.CHIRALITY_S) {
				return null;
			}
		}
		// The result marks the whole molecule, so it lists no atoms or bonds and counts one error.
		return new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), new ArrayList<MolBond>(), errorType,
				molecule, getErrorDescription(1), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
