/*
 * Fallback matcher for homology type 12, with lazy initialisation and a single optional set; the
 * group may expand over any bond. On the target side, when add reaches the last matched atom and
 * every matched atom could still map onto a homology group that has neighbours, it clears the
 * critical atom, so the group cannot take the whole structure.
 */
package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Matches types which are not yet supported
 */
class UnknownMatcher extends HomologyMatcher {

    /**
     * When true, add skips the whole-structure check.
     */
    boolean entireQuery = false;

    UnknownMatcher(int hgIdx, HomologySGSearch structureSearch) {
	super(hgIdx, structureSearch);
        homologyType = 12;
        lazyInit = true;
        ligandOnOptional = true;
        multiOptional = false;
    }

    @Override
    protected boolean isOutWardConnection(int parent, int currAtom, int crit) {
        int critInd = getCritical(currAtom);
        if (critInd == crit) { // part of the current critical
            return false;
        }
        boolean res = !isHgMappable(currAtom) || !isExpansionBond(parent, currAtom);
        res = res || ((critInd != crit) && (critInd > -1));
        return res;
    }

    @Override
    protected boolean isExpansionBond(int parent, int currAtom) {
        return true;
    }

    @Override
    public void add(int atomIdx) {
        super.add(atomIdx);
        if (searcher.isQuerySide()) {
            return;
        }
        // The check runs once, on the highest matched atom index.
        if ((atomIdx < (searcher.getAtomCountMatched() - 1)) || entireQuery) {
            return;
        }
        if (searcher.getNeighbours(hgIndex).length > 0) {
            boolean allHGmapped = true;
            for (int i = 0; (i < searcher.getAtomCountMatched()) && allHGmapped; i++) {
                allHGmapped = isHgMappable(i);
            }
            if (allHGmapped) {
                clearHGMap(criticalParts[0][0]); // prohibit everything
            }
        }
    }

}
