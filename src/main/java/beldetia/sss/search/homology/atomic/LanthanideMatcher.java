/*
 * Sets homology type 17 and accepts atomic numbers that PeriodicSystem reports as lanthanide
 * metals.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * H group checker for lanthanide metals.
 */
public class LanthanideMatcher extends AtomicMatcher {
	public LanthanideMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

    	homologyType = 17;
    }

    public boolean isInitialAtom(final int atomIdx, final int qAtomIdx, final MolAtom qAtom) {
    	// isInitialAtom widens the static test by also admitting 131, and it reads atomIdx as an
    	// atomic number.
    	return isAcceptedAtomType(atomIdx) || atomIdx == 131;
    }

    public final static boolean isAcceptedAtomType(final int atno) {
    	return PeriodicSystem.isLanthanideMetal(atno);
    }
}
