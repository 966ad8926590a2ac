package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * 
 * Matches Alkynyl group and all of its derivatives with single major CLG.
 * 
 */
class AlkynylMatcher extends AlkenylMatcher {

    /**
     * Creates a new instance of AlkynylMatcher.
     * 
     * @param hgIdx CLG atom index.
     * @param structureSearch Searcher instance.
     */
    AlkynylMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        // Everything except the type code is inherited from AlkenylMatcher.
        homologyType = 5;
    }

    @Override
    protected boolean checkEssentialBond(int parent, int currAtom, int bondType) {
        // The roles are swapped compared with alkenyl. Types 0 and 3 are recorded as the required
        // bond, while 2, 5 and 7 are followed without being recorded.
        switch (bondType) {
            case 0:
            case 3:
                if (completeHG && toProcessExp.size() < lastToProcLen) {
                    lastToProcLen = toProcessExp.size();
                    critBondA1.add(parent);
                    critBondA2.add(currAtom);
                }
                return true;
            case 2:
            case 5:
            case 7:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean hasIncompatibleDoubleOrTripleBond(int atomIdx) {
        // Here triple bonds are the expected kind, so the alkenyl rejection does not apply.
        return false;
    }

}
