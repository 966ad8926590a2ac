/*
 * Reports the bonds whose isQuery is true. The result lists them in bond index order, with an
 * empty atom list, or is null when none is found.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds query bonds (any, single or double, single or aromatic, ... or bonds with a query string).
 */
public class QueryBondChecker extends AbstractStructureChecker {

	public QueryBondChecker() {
		super(StructureCheckerErrorType.QUERY_BOND);
	}

	@Override
	protected StructureCheckerResult check1(Molecule molecule) {
		List<MolBond> bonds = new ArrayList<MolBond>();
		for (int i = 0; i < molecule.getBondCount(); i++) {
			if (molecule.getBond(i).isQuery()) {
				bonds.add(molecule.getBond(i));
			}
		}
		return bonds.isEmpty() ? null : new DefaultStructureCheckerResult(this, new ArrayList<MolAtom>(), bonds,
				errorType, molecule, getErrorDescription(bonds.size()), getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

}
