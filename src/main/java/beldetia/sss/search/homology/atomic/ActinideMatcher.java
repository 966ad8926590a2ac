/*
 * Accepts actinide metals, atomic number 131 and the atomic number of the "M" symbol for homology
 * type 18. It uses one static test that isInitialAtom also calls.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * H group checker for actinide metals.
 */
public class ActinideMatcher extends AtomicMatcher {
	public ActinideMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

    	homologyType = 18;
    }

    public boolean isInitialAtom(final int atomIdx, final int qAtomIdx, final MolAtom qAtom) {
    	return isAcceptedAtomType(atomIdx) || atomIdx == 131;
    }

    /**
     * The 131 test here already covers the extra 131 check in isInitialAtom, so that check adds no
     * cases.
     */
    public final static boolean isAcceptedAtomType(final int atno) {
    	return (PeriodicSystem.isActinideMetal(atno) || atno == 131
    			|| atno == MolAtom.numOf("M"));
    }
}
