/*
 * Sets homology type 0 and accepts every atomic number except 1, so only hydrogen is rejected.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 *  H group checker for any atom except hydrogen.
 */
public class AnyAtomMatcher extends AtomicMatcher {
	public AnyAtomMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

    	homologyType = 0;
    }

    public boolean isInitialAtom(final int atomIdx, final int qAtomIdx, final MolAtom qAtom) {
    	return isAcceptedAtomType(atomIdx);
    }

    public final static boolean isAcceptedAtomType(final int atno) {
    	// Any other value passes, including zero or negative ones.
    	return (atno != 1);
    }
}
