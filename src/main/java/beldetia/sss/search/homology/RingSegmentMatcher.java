/*
 * Matcher for homology type 11 that maps a ring segment. The segment starts at an accepted hetero
 * atom with exactly two ring bonds and grows only along ring bonds. Initialisation is lazy, and
 * add passes only its first atom to the base class. On the target side, add clears an atom when
 * the segment would occupy its whole ring, and prohibitMatching drops optional atoms cut off from
 * the critical atom.
 */
package beldetia.sss.search.homology;

import beldetia.common.util.IntVector;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 *  Find ring segments that are connected to the rest of the ring system 
 *  by connection bonds
 */
public class RingSegmentMatcher extends HomologyMatcher {

    RingSegmentMatcher(int hgIdx, HomologySGSearch structureSearch) {
	// One critical and one optional set are used, so the code below reads only criticalParts[0]
	// and optionalParts[0].
	super(hgIdx, structureSearch);
        homologyType = 11;
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
    }

    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx, MolAtom atom) {
        if (!isAcceptedHeteroAtomType(atomNum)) {
            return false;
        }
        if (searcher.countRingBonds(atomIdx) != 2) {
            return false;
        }
        if (!checkHMatching(atomIdx, false)) {
            return false;
        }
        return true;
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
        // The parent may arrive encoded as -p-1 and is decoded first; only ring bonds count as
        // expansion.
        parent = (parent < 0) ? (-parent - 1) : (parent);
        return searcher.isRingBond(parent, currAtom);
    }

    @Override
    public void add(int atomIdx) {
        if (atomsAdded == 0) { // first call?
            super.add(atomIdx);
        } else {
            atomsAdded++;
        }
        if (searcher.isQuerySide()) {
            return;
        }
        // An optional or critical atom with a higher index than atomIdx, or with an unmappable
        // ring neighbour, means the ring is not fully taken. For example, optionals {3, 5} with
        // atomIdx 4 return at once because 5 > 4.
        for (int o : optionalParts[0]) {
            if (isNotTheWholeRingOccupied(o, atomIdx)) {
                return;
            }
        }
        if (isNotTheWholeRingOccupied(criticalParts[0][0], atomIdx)) {
            return;
        }
        clearHGMap(atomIdx); // whole ring occupied
    }

    private boolean isNotTheWholeRingOccupied(int o, int q) {
        if (o > q) {
            return true;
        }
        int[] neigh = searcher.getNeighbours(o, true);
        for (int n : neigh) {
            if (searcher.isRingBond(n, o) && !isHgMappable(n)) { // ring atom not taken
                return true;
            }
        }
        return false;
    }

    @Override
    public void prohibitMatching(int q) {
        clearHGMap(q);
        // Prohibiting the critical atom itself skips this step; otherwise, optional atoms no
        // longer linked to the critical through mappable atoms lose their mapping.
        if ((atomsAdded > 0) && (q != criticalParts[0][0])) {
            IntVector reachables = getAtomsReachableFromCritical();
            for (int o : optionalParts[0]) {
                if (!reachables.contains(o)) {
                    clearHGMap(o);
                }
            }
        }
    }

    /**
     * Depth-first search from the critical atom over still-mappable neighbours, along any bond,
     * not only ring bonds.
     */
    private IntVector getAtomsReachableFromCritical() {
        IntVector reachables = new IntVector();
        IntVector toCheck = new IntVector();
        toCheck.add(criticalParts[0][0]);
        while (toCheck.size() > 0) {
            int current = toCheck.removeLast();
            reachables.add(current);
            int[] neigh = searcher.getNeighbours(current, true);
            for (int n: neigh) {
                if (isHgMappable(n) && !reachables.contains(n)) {
                    toCheck.add(n);
                }
            }
        }

        return reachables;
    }

}
