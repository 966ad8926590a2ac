/*
 * Prepares a molecule for logP prediction according to the method type. NONE returns the input
 * object itself. Every other type works on a copy: hydrogens are made implicit, charge-separated
 * N-O bonds are rewritten and the result is aromatized, with the neutralizing types also stripping
 * charges before aromatization.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.training.Preprocessor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class LogPPredictionPreProcessor implements Preprocessor<Molecule> {
	
	LogPPredictor.MethodType methodType = LogPPredictor.MethodType.IONIC;

	void setMethodType(LogPPredictor.MethodType newType) {
		this.methodType = newType;
	}

	@Override
	public Molecule preprocess(Molecule structure) {
		if (methodType.equals(LogPPredictor.MethodType.NONE))
			return structure;
		Molecule mol = structure.cloneMoleculeWithDocument();
		mol.implicitizeHydrogens(511);
		standardizeIonicNO(mol);
		if (methodType.equals(LogPPredictor.MethodType.NEUTRAL)
				|| methodType.equals(LogPPredictor.MethodType.TRUE)
				|| methodType.equals(LogPPredictor.MethodType.AMPHOTER))
			neutralizeMolecule(mol);
		mol.aromatize(1);
		return mol;
	}

	/**
	 * Gives a nitro group or N-oxide written charge-separated (N+ with a single-bonded O-) its N=O
	 * form, as the calculator plugins' standardization does, so it gets the neutral form's atom
	 * types instead of ionic ones.
	 */
	public static void standardizeIonicNO(Molecule mol) {
		for (int i = 0; i < mol.getAtomCount(); i++) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno() != 7 || atom.getCharge() != 1 || atom.getImplicitHcount() != 0)
				continue;
			for (int j = 0; j < atom.getBondCount(); j++) {
				MolAtom o = atom.getLigand(j);
				if (o.getAtno() == 8 && o.getCharge() == -1 && atom.getBond(j).getType() == 1) {
					atom.getBond(j).setType(2);
					atom.setCharge(0);
					o.setCharge(0);
					break;
				}
			}
		}
	}

	/**
	 * Neutralizes charged O, N, S and P atoms, bare anions and carbanions by adjusting implicit
	 * hydrogens: an O- with one bond and no H gains one H, and an NH3+ loses one.
	 */
	protected static void neutralizeMolecule(Molecule mol) {
		int atomCount = mol.getAtomCount();
		for (int i = 0; i < atomCount; i++) {
			MolAtom atom = mol.getAtom(i);
			int charge = atom.getCharge();
			int atno = atom.getAtno();
			boolean anion = isSingleAnion(atom, charge);
			if (atno == 8 || atno == 7 || atno == 16 || atno == 15 || anion
					|| (atno == 6 && charge == -1)) {
				if (charge != 0) {
					int Hc = atom.getImplicitHcount();
					if (charge < 0) {
						int valence = atom.getBondCount()
								+ (Hc - charge);
						// A nitrogen that would exceed three connections, or a cation with fewer
						// hydrogens than its charge, ends the whole pass, leaving it and all later
						// atoms unchanged.
						if (atno == 7 && valence > 3)
							return;
						atom.setImplicitHcount(Hc - charge);
						atom.setCharge(0);
					} else if (Hc > 0) {
						if (Hc - charge < 0)
							return;
						atom.setImplicitHcount(Hc - charge);
						atom.setCharge(0);
					}
				}
			}
		}
	}

	/**
	 * True for an unbonded, hydrogen-free negative atom such as a lone halide ion.
	 */
	private static boolean isSingleAnion(MolAtom atom, int charge) {
		return charge < 0 && atom.getImplicitHcount() == 0
				&& atom.getBondCount() == 0;
	}

}
