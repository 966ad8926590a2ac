package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

@Fixes(StructureCheckerErrorType.COVALENT_COUNTERION)
public class CovalentCounterionFixer extends AbstractStructureFixer
{

	/**
     * The fixer converts covalently bonded counterions to ionic form: each bond between a metal
     * of the result and its ligand is removed, the metal gets one positive charge and the ligand
     * one negative charge for it.
     * {@inheritDoc}
     */
	@Override
	public boolean fix(StructureCheckerResult result)
	{
		Molecule mol = result.getMolecule();
		for (MolBond bond : result.getBonds())
		{
			// The end that is among the result's atoms counts as the metal; if neither end is,
			// atom2 is taken.
			MolAtom metal = result.getAtoms().contains(bond.getAtom1()) ? bond.getAtom1() : bond.getAtom2();
			MolAtom ligand = bond.getOtherAtom(metal);
			mol.removeBond(bond);
			// Each removed bond adds one charge, so a metal with two such bonds ends at +2 and
			// each ligand at -1.
			metal.setCharge(metal.getCharge() + 1);
			ligand.setCharge(ligand.getCharge() - 1);
			ligand.valenceCheck();
		}
		return true;
	}

}
