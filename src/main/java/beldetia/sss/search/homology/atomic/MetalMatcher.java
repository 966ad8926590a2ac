/*
 * Sets homology type 13 and accepts any metal known to PeriodicSystem, plus atomic numbers 131 and
 * 132. It also accepts 136 when the atom's lower-cased alias is one of the listed strings.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.common.util.ArrayTools;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * H group checker for metals. The checker accepts 4 different metal-like pseudoatoms: M, Mh, Ah, Qh.
 */
public class MetalMatcher extends AtomicMatcher {
	/**
	 * The alias is lower-cased before lookup, so matching ignores case and these entries must stay
	 * lower case.
	 */
	private static final String[] acceptedStrings = {
		"mh", "m", "ah", "qh",
	};

	public MetalMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

   		homologyType = 13;
    }

    public boolean isInitialAtom(final int atomIdx, final int qAtomIdx, final MolAtom qAtom) {
    	return isAcceptedAtomType(atomIdx, qAtom);
    }

    public final static boolean isAcceptedAtomType(final int atno, final MolAtom a) {
    	// A null atom or a null alias leaves only the number tests, so 136 is then rejected.
    	final String aliasstr = (a != null ? a.getAliasstr() : null);

    	return (PeriodicSystem.isMetal(atno) || atno == 131
    			|| atno == 132
    			|| (atno == 136 && aliasstr != null && ArrayTools.foundInArray(acceptedStrings, aliasstr.toLowerCase())));
    }
}
