/*
 * Flags atoms that carry attached data. It collects the indices of every data s-group, then
 * gathers those groups' atoms that are also atoms of the molecule, and reports them in one result
 * with no bonds.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Atom checking for attached data (Data S-group in Marvin).
 */
public class AttachedDataChecker extends AbstractStructureChecker {

	public AttachedDataChecker() {
		super(StructureCheckerErrorType.ATTACHED_DATA);
	}

    @Override
	protected StructureCheckerResult check1(Molecule molecule) {
    	// A molecule without any s-group cannot hold a data s-group, so no result is produced.
    	if (molecule.getSgroupCount() == 0) {
    		return null;
    	}
		List<Integer> dataSgroupIndices = new ArrayList<Integer>();
		for (int i = 0; i < molecule.getSgroupCount(); i++) {
			if (molecule.getSgroup(i) instanceof DataSgroup) {
				dataSgroupIndices.add(i);
			}
		}
		// There are s-groups, but none of them is a data s-group.
		if (dataSgroupIndices.isEmpty()) {
			return null;
		}
		List<MolAtom> atoms = new ArrayList<MolAtom>();
		List<MolAtom> molAtoms = Arrays.asList(molecule.getAtomArray());
		for (int index : dataSgroupIndices) {
			List<MolAtom> attachedAtoms = Arrays.asList(molecule.getSgroup(index).getAtomArray());
			for (MolAtom a : attachedAtoms) {
				// Only atoms found in the molecule's own atom array are marked. An atom listed by
				// two data s-groups is added twice, because the list does not remove duplicates.
				if (molAtoms.indexOf(a) != -1) {
					atoms.add(a);
				}
			}
		}
		// The description count is the number of data s-groups, not the number of marked atoms.
		return new DefaultStructureCheckerResult(this, atoms, new ArrayList<MolBond>(), errorType, molecule, getErrorDescription(dataSgroupIndices.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
