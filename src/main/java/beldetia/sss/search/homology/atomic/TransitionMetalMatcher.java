/*
 * Sets homology type 16 and accepts atomic numbers that PeriodicSystem reports as transition
 * metals.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * H group checker for transition metals.
 */
public class TransitionMetalMatcher extends AtomicMatcher {
    public TransitionMetalMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

    	homologyType = 16;
    }

    public boolean isInitialAtom(final int atomIdx, final int qAtomIdx, final MolAtom qAtom) {
    	// Besides the static test, 131 is admitted, and atomIdx is read as an atomic number.
    	return isAcceptedAtomType(atomIdx) || atomIdx == 131;
    }

    public final static boolean isAcceptedAtomType(final int atno) {
    	return  PeriodicSystem.isTransitionMetal(atno);
    }
}
