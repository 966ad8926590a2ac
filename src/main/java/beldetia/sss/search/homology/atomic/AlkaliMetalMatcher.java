/*
 * Sets homology type 14 and accepts atomic numbers that PeriodicSystem reports as alkali or
 * alkaline earth metals.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * H group checker for alkali and alkaline earth metals.
 */
public class AlkaliMetalMatcher extends AtomicMatcher {
	public AlkaliMetalMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

    	homologyType = 14;
    } 

    public boolean isInitialAtom(final int atomIdx, final int qAtomIdx, final MolAtom qAtom) {
    	// atomIdx is passed through as an atomic number, and 131 is also admitted, which
    	// isAcceptedAtomType alone rejects.
    	return isAcceptedAtomType(atomIdx) || atomIdx == 131;
    }

    public final static boolean isAcceptedAtomType(final int atno) {
    	return (PeriodicSystem.isAlkaliMetal(atno) || PeriodicSystem.isAlkalineEarthMetal(atno));
    } 
}
