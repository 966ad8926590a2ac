/*
 * Oxime token that finds its attachment points in the parent by scanning the parent molecule for
 * carbonyl carbons, not by locant.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * "...oxime", the suffix processing is special
 */
public class OximeStr extends SpecialStr {
	OximeStr() {
		super("oxime");		
	}

	@Override
	protected MolAtom[] getConnectionPointInParent(Str parentn) {
		MolAtom[] carbonylCarbons = getAllCO(parentn.getParentMol());
		// Gives null unless the number of carbonyl carbons equals the multiplicity; for example,
		// multiplicity 2 needs exactly two entries.
		return (carbonylCarbons == null || carbonylCarbons.length != multiplicity) ? null : carbonylCarbons;
	}

	private MolAtom[] getAllCO(Molecule mol) {
		ArrayList carbons = new ArrayList();
		MolAtom[] atoms = mol.getAtomArray();
		for (MolAtom atom : atoms) {
			if (atom.getAtno() != 6)
				continue;
			int bondcount = atom.getBondCount();
			// A carbon is added once for each C=O double bond it has, so a carbon with two such
			// bonds appears twice.
			while (--bondcount >= 0) {
				MolBond bond = atom.getBond(bondcount);
				if (bond.getType() != 2 || bond.getOtherAtom(atom).getAtno() != 8)
					continue;
				carbons.add(atom);
			}
		}
		if (carbons.isEmpty())
			return null;
		return (MolAtom[])carbons.toArray(new MolAtom[carbons.size()]);
	}
}
