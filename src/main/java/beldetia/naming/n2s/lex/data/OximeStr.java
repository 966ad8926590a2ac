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
		MolAtom[] atao = getAllCO(parentn.getParentMol());
		// Null unless the count of C=O carbons equals the multiplicity exactly, e.g. a dioxime
		// needs exactly two.
		return (atao == null || atao.length != multiplicity) ? null : atao;
	}

	private MolAtom[] getAllCO(Molecule progr) {
		ArrayList sre = new ArrayList();
		MolAtom[] atao = progr.getAtomArray();
		for (MolAtom smeta : atao) {
			if (smeta.getAtno() != 6)
				continue;
			int bondcount = smeta.getBondCount();
			// A carbon with two C=O bonds is added once for each bond.
			while (--bondcount >= 0) {
				MolBond broa = smeta.getBond(bondcount);
				if (broa.getType() != 2 || broa.getOtherAtom(smeta).getAtno() != 8)
					continue;
				sre.add(smeta);
			}
		}
		if (sre.isEmpty())
			return null;
		return (MolAtom[])sre.toArray(new MolAtom[sre.size()]);
	}
}
