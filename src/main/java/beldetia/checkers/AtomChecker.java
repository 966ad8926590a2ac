package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A checker that judges each atom on its own: the result lists the atoms that
 * {@link #check(Molecule, MolAtom)} finds wrong.
 */
public abstract class AtomChecker extends AbstractStructureChecker {

	public AtomChecker(StructureCheckerErrorType errorType) {
		super(errorType);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// The atoms are listed in the molecule's index order.
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			if (check(molecule, molecule.getAtom(i))) {
				atoms.add(molecule.getAtom(i));
			}
		}
		// Null means no atom has the problem. A result always holds at least one atom and no
		// bonds.
		return atoms.isEmpty() ? null : new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(),
				errorType, molecule, getErrorDescription(atoms.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	/**
	 * Checks one atom.
	 * @param molecule the molecule of the atom
	 * @param atom the atom
	 * @return true if the atom has the problem
	 */
	protected abstract boolean check(Molecule molecule, MolAtom atom);
}
