/*
 * Repairs valence errors of the reported atoms in three passes. Hydrogens bonded to them are
 * collected and removed, then nitrogen atoms try a charge change. A final valence check of every
 * reported atom decides the returned value.
 */
package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

@Fixes(StructureCheckerErrorType.VALENCE)
public class ValenceFixer extends AbstractStructureFixer
{
	/**
	 * With i starting at 1 and stopping below this limit, the loop runs once: a charge of 0 tries
	 * +1 and then -1.
	 */
	private static final int CHARGE_CORRECTION_LIMIT = 2;

	/**
     * The fixer removes hydrogens bonded to the affected atoms and
     * fixes valence errors of nitrogen atoms by changing their charge.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		boolean valid = true;
		Molecule mol = result.getMolecule();
		List<MolAtom> hydrogensToRemove = new ArrayList<>();
		for (MolAtom atom : result.getAtoms())
		{
			Integer atomIndex = mol.indexOf(atom);
			int[][] ctab = mol.getCtab();
			for (int i = 0; i < ctab[atomIndex].length; i++)
			{
				if (mol.getAtom(ctab[atomIndex][i]).getAtno() == 1)
				{
					hydrogensToRemove.add(mol.getAtom(ctab[atomIndex][i]));
				}
			}
		}
		// Hydrogens are removed only after the scan, so the ctab indices read above stay in step
		// with the atoms.
		for (MolAtom h : hydrogensToRemove)
		{
			mol.removeAtom(h);
		}
		for (MolAtom atom : result.getAtoms())
		{
			if (atom.getAtno() == 7)
			{
				atom.valenceCheck();
				int formalCharge = atom.getCharge();
				for (int i = 1; i < CHARGE_CORRECTION_LIMIT && atom.hasValenceError(); i++)
				{
					if (atom.hasValenceError())
					{
						atom.setCharge(formalCharge + (1 * i));
						atom.valenceCheck();
					}
					if (atom.hasValenceError())
					{
						atom.setCharge(formalCharge - (1 * i));
						atom.valenceCheck();
					}
				}
				// If neither charge cleared the error, the original charge is put back.
				if (atom.hasValenceError())
				{
					atom.setCharge(formalCharge);
				}
			}
		}
		for (MolAtom atom : result.getAtoms())
		{
			atom.valenceCheck();
			valid &= !atom.hasValenceError();
		}
		return valid;
	}

}
