/*
 * Picks the fragment with the most atoms as the molecule to train on; a single-fragment molecule
 * is returned as is, and on ties the earliest fragment wins.
 */
package beldetia.calculations.training.logp;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

public class LogPDefaultModel extends LogPTrainingModel {

	@Override
	protected Molecule getMolecule(Molecule orig) {
		return getLargestFragment(orig);
	}

	protected Molecule getLargestFragment(Molecule mol) {
		if (mol.getFragCount() <= 1)
			return mol;
		MoleculeGraph[] frags = mol.findFrags(mol.getClass());
		int max = 0;
		for (int i = 1; i < frags.length; i++) {
			if (frags[i].getAtomCount() > frags[max].getAtomCount())
				max = i;
		}
		return (Molecule) frags[max];
	}


}
