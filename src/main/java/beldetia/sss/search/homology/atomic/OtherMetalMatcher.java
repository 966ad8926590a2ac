/*
 * Sets homology type 15 and accepts atomic numbers that PeriodicSystem reports as other metals.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * H group checker for other metals.
 */
public class OtherMetalMatcher extends AtomicMatcher {
	public OtherMetalMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

    	homologyType = 15;
    }

    public boolean isInitialAtom(final int atomIdx, final int qAtomIdx, final MolAtom qAtom) {
    	// Adds 131 to the static test, with atomIdx used directly as an atomic number.
    	return isAcceptedAtomType(atomIdx) || atomIdx == 131;
    }

    public final static boolean isAcceptedAtomType(final int atno) {
    	return PeriodicSystem.isOtherMetal(atno);
    } 
}
