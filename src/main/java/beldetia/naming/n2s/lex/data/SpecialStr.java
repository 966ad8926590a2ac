package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * These structure tokens can not have parent, they does not have explicit skeleton structure.
 */
public class SpecialStr extends Str {
	public SpecialStr(String namein) {
		super(namein);	
	}

	public Str cloneMe() {
		return clone();
	}

	public Molecule createParentMolecule() {
		// These tokens have no skeleton, so building a parent molecule always fails.
		throw new RuntimeException("Special structure");	
	}

	public MolAtom getAtomInCore(Locant locant) {
		return null;
	}
}
