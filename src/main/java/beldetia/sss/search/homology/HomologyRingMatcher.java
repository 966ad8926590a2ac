/*
 * Shared ring logic for homology matchers. It decides which matched atoms may map onto a homology
 * group that stands for a ring system. findCriticals turns each acceptable ring into one critical
 * part, or a lone non-ring atom into a single-atom critical, and clears the mappings of rings that
 * fail the type or mappability tests. Subclasses tune this through the canBeFused, aromatic and
 * canAlkylSubstitute flags. When aromatic is set, buildUpStructures and lazy expandCritical run
 * checkArylSubstitution, which uses prohibitMatching and clearCriticalAndOptional to drop
 * criticals whose border atoms lack aromatic bonds.
 */
package beldetia.sss.search.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Common (protected) base class for homology ring systems
 */
public abstract class HomologyRingMatcher extends HomologyMatcher {

    /**
     * When false, isRingTypeOK rejects fused rings, atoms with more than two ring bonds cannot
     * start a match, and clearRing no longer spares atoms with four ring bonds.
     */
    boolean canBeFused = true;
    /**
     * Turns on the aromatic-bond checks in checkArylSubstitution and prohibitMatching, and in
     * isInitialAtom for non-fusable rings.
     */
    boolean aromatic = false;
    /**
     * When false and completeHG is set, a heavy atom with fewer than two ring bonds cannot be an
     * initial atom.
     */
    boolean canAlkylSubstitute = true;

    protected HomologyRingMatcher(int hgIdx, HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
    }

    @Override
    protected void findCriticals() {
        // With lazy initialisation, criticals are built later through expandCritical, so nothing
        // is precomputed here.
        if (lazyInit) {
            return;
        }
        boolean[] checkedAtoms = null;
        checkedAtoms = ArrayTools.initBooleanArrayAndFill(checkedAtoms, searcher.getAtomCountMatched(), false);
        // Atoms of an accepted ring are marked so the ring yields one critical only once. Atoms of
        // a rejected ring stay unmarked, so any of them still mappable is tested again.
        for (int i = 0; i < searcher.getAtomCountMatched(); i++) {
            if (checkedAtoms[i]) { // already checked as the part of a ring
                continue;
            }
            if (!isHgMappable(i)) {
                continue;
            }
            int ringIndex = searcher.getRingIndex(i);
            if (ringIndex < 0) { //  single hetero atom
                // A lone atom outside any ring becomes a critical only if isMatchingOnSameHg
                // accepts it.
                if (isMatchingOnSameHg(i)) {
                    int[] crit = {i}; // single atom critical part
                    addNewCritical(crit);
                }
            } else {
                // A ring is rejected if its type fails isRingTypeOK or any of its atoms can no
                // longer map; the mappability loop runs only after the type test passes.
                boolean removeRingAtoms = !isRingTypeOK(ringIndex);
                int[] ringAtoms = searcher.getRing(ringIndex);
                if (!removeRingAtoms) {
                    removeRingAtoms = !isRingHGMappable(ringAtoms);
                }
                if (removeRingAtoms) {
                    clearRing(ringAtoms);
                } else {
                    addNewCritical(ringAtoms);
                    for (int j = 0; j < ringAtoms.length; j++) {
                        checkedAtoms[ringAtoms[j]] = true;
                    }
                }
            }
        }
    }

    /**
     * Returns false at the first ring atom whose homology mapping is already excluded; an empty
     * array yields true.
     */
    protected boolean isRingHGMappable(int[] ringAtoms) {
        for (int j = 0; j < ringAtoms.length; j++) {
            if (!isHgMappable(ringAtoms[j])) { // H'n mapping already determined
                return false;
            }
        }
        return true;
    }

    /**
     * Tests run in order: fusion (only when canBeFused is false), then presence of carbon (atomic
     * number 6), then the homology property checks.
     */
    protected boolean isRingTypeOK(int ringIndex) {
        if (!canBeFused && searcher.homologyRingClassifier.getFused(ringIndex)) {
            return false;
        }
        // the ring must contain at least one carbon atom
        if (searcher.homologyRingClassifier.getAtomNumber(ringIndex, 6) == 0) {
            return false;
        }
        if (!isHomologyPropOK(ringIndex)) {
            return false;
        }
        return true;
    }

    /**
     * All three HomologyPropertyChecker tests must pass; the DT count check gets false as its last
     * argument.
     */
    private boolean isHomologyPropOK(int ringIndex) {
        if (!HomologyPropertyChecker.isRingPropOK(homologyProperties, searcher.homologyRingClassifier, ringIndex)) {
            return false;
        }
        if (!HomologyPropertyChecker.isDTCountOK(homologyProperties, searcher.homologyRingClassifier, ringIndex, false)) {
            return false;
        }
        if (!HomologyPropertyChecker.isTextNoteOK(homologyProperties, searcher.homologyRingClassifier, ringIndex)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public void add(int atomIdx) {
        // With completeHG set, ring handling is skipped and the base class decides.
        if (completeHG) {
            super.add(atomIdx);
            return;
        }
        int ringIdx = searcher.getRingIndex(atomIdx);
        if (ringIdx >= 0) {
            int[] ringAtoms = searcher.getRing(ringIdx);
            // A failing ring only clears this atom's mapping and counts it as added, without
            // calling the base add.
            boolean needToStepBack = !isRingTypeOK(ringIdx) || !isRingHGMappable(ringAtoms);
            if (needToStepBack) {
                clearHGMap(atomIdx);
                atomsAdded++;
                return;
            }
            // Walks the ring in stored order, restricting each atom to homology mapping, and stops
            // at the first atom already matched; later ring atoms are left as they are.
            for (int i = 0; i < ringAtoms.length; i++) { // collect critical atoms
                if (searcher.isAtomAlreadyMatched(ringAtoms[i])) {
                    break;
                }
                allowOnlyHGMap(ringAtoms[i]);
            }
        }
        super.add(atomIdx);
    }

    @Override
    protected boolean isOutWardConnection(int parent, int currAtom, int crit) {
        // Without completeHG, isExpansionBond is always true, so an atom is outward only when it
        // cannot map or belongs to another critical.
        if (completeHG) {
            return super.isOutWardConnection(parent, currAtom, crit);
        }
        int critInd = getCritical(currAtom);
        if (critInd == crit) { // part of the current critical
            return false;
        }
        boolean res = !isHgMappable(currAtom) || !isExpansionBond(parent, currAtom);
        res = res || ((critInd != crit) && (critInd > -1));
        return res;
    }

    /**
     * Accepts at once when the atom has more than one heavy neighbour or any bond type above 3.
     * Otherwise the column of atomNum plus the summed bond orders must not exceed 17. For example,
     * column 16 with one double bond gives 18 and is rejected, while column 14 with one single
     * bond gives 15 and passes.
     */
    protected boolean isPossibleRingAtom(int atomIdx, int atomNum) {
        int bondNum = searcher.getBondCount(atomIdx, true);
        int heavyConnNum = 0; // number of other heavy atoms binding to atomIdx
        int bindingElectrons = 0; // number of electrons 'engaged' in binding by atomIdx
        boolean dontCheck = false; // in case of big bonds, other checking is more appropriate
        for (int i = 0; i < bondNum; i++) {
            int otherAtomNum = searcher.getAtomTypeMatched(searcher.getNeighAtomMatched(atomIdx, i), true);
            int bondType = searcher.getBondType(atomIdx, i, true);
            if (bondType > 3) { // big bonds: we have to check first neigh later
                dontCheck = true;
            } else {
                bindingElectrons += bondType;
            }
            if (otherAtomNum != PeriodicSystem.H) { // other atom is not H
                heavyConnNum++;
            }
        }
        if ((heavyConnNum > 1) || dontCheck)  {
            return true;
        }
        int columnNum = PeriodicSystem.getColumn(atomNum);
        if ((columnNum + bindingElectrons) > 17) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isExpansionBond(int parent, int currAtom) {
        // Any bond expands the critical unless completeHG hands the decision to the base class.
        if (completeHG) {
            return super.isExpansionBond(parent, currAtom);
        }
        return true;
    }

    @Override
    public boolean isInitialAtom(int atomNum, int atomIdx, MolAtom atom) {
        // This ring bond count drives all three rejections below.
        int ringBNum = searcher.countRingBonds(atomIdx);
        if (!canAlkylSubstitute && completeHG && atomNum != PeriodicSystem.H && ringBNum < 2) {
            return false;
        }
        if (!canBeFused) {
            if (ringBNum > 2) { // anyway there will be h'n to map on other side
                return false;
            }
            // For a non-fusable aromatic ring, a ring atom must already carry an aromatic bond to
            // start a match.
            if (aromatic && ringBNum > 0 && !hasAromaticBond(atomIdx, true)) {
                return false;
            }
        }
        return super.isInitialAtom(atomNum, atomIdx, atom);
    }

    @Override
    public void buildUpStructures() {
        super.buildUpStructures();
        if (aromatic) {
            checkArylSubstitution();
        }
    }

    @Override
    protected void expandCritical(int i) {
        super.expandCritical(i);
        if (aromatic && lazyInit) {
            checkArylSubstitution();
        }
    }

    private void checkArylSubstitution() {
        // Border entries encode an atom index as -b-1, so -1 is atom 0 and -3 is atom 2. In
        // completeHG mode, a non-negative entry, or a decoded atom with no aromatic bond that does
        // not match on the same group, clears the whole critical. Otherwise, each decoded atom
        // with more than one bond and no aromatic bond is prohibited.
        if (aromatic && (borderAtoms != null)) {
            for (int crit = 0; crit < borderAtoms.length; crit++) {
                for (int borderAtom : borderAtoms[crit]) {
                    if (completeHG) {
                        // query: cHn-cHn-cH; target: cHn-c-cH
                        boolean illegalFusion = borderAtom >= 0;
                        if (!illegalFusion) {
                            int realBorder = -borderAtom - 1;
                            illegalFusion = !hasAromaticBond(realBorder, true);
                            if (illegalFusion) {
                                illegalFusion = !isMatchingOnSameHg(realBorder);
                            }
                        }
                        if (illegalFusion) {
                            clearCriticalAndOptional(crit);
                            // The critical is already cleared, so its remaining border atoms need
                            // no check.
                            break;
                        }
                    } else {
                        borderAtom = (borderAtom >= 0) ? (borderAtom) : (-borderAtom - 1);
                        if (searcher.getBondCount(borderAtom, true) > 1 && !hasAromaticBond(borderAtom, true)) {
                            prohibitMatching(borderAtom);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void prohibitMatching(int atomIdx) {
        super.prohibitMatching(atomIdx);
        // For aromatic rings, the prohibition is carried toward the critical this atom is optional
        // to, taking opts[0] and the path that getPathToCrit returns.
        if (aromatic) {
            int[] opts = getAllOptional(atomIdx);
            if (opts.length > 0) {
                int critPart = opts[0];
                int[] pathToCrit = getPathToCrit(critPart, atomIdx);
                if (completeHG) {
                    // The last path entry is decoded as the critical atom; without an aromatic
                    // bond there, the critical and its optionals are cleared.
                    int critAtom = -pathToCrit[pathToCrit.length - 1] - 1;
                    if (!hasAromaticBond(critAtom, true)) {
                        clearCriticalAndOptional(critPart);
                    }
                } else {
                    if (pathToCrit.length > 1) {
                        // The next atom on the path is decoded and prohibited if it has more than
                        // one bond and no aromatic bond. The recursion walks along the path until
                        // a step fails this test.
                        int neighIdx = (pathToCrit[1] >= 0) ? (pathToCrit[1]) : (-pathToCrit[1] - 1);
                        if ((searcher.getBondCount(neighIdx, true) > 1) && !hasAromaticBond(neighIdx, true)) {
                            prohibitMatching(neighIdx);
                        }
                    }
                }
            }
        }
    }

    @Override
    void clearCriticalAndOptional(int c) {
        // Cleared as a ring, so spiro atoms may keep their mapping, then every optional atom of c
        // is cleared.
        clearRing(criticalParts[c]);
        for (int oAtom = 0; oAtom < optionalParts[c].length; oAtom++) {
            clearHGMap(optionalParts[c][oAtom]);
        }
    }
    
    /**
     * With canBeFused, atoms with four ring bonds are deferred and are cleared only if fewer than
     * two neighbours remain mappable. The deferral lets that count see the other ring atoms
     * already cleared. Deferred atoms are taken last first, and clearing one lowers the count for
     * the next.
     */
    private void clearRing(int[] ringAtoms) {
        IntVector spiroAtoms = new IntVector();
        for (int rInd = 0; rInd < ringAtoms.length; rInd++) {
            int cAtom = ringAtoms[rInd];
            if (canBeFused && searcher.countRingBonds(cAtom) == 4) {
                spiroAtoms.add(cAtom);
            } else {
                clearHGMap(cAtom);
            }
        }
        while (spiroAtoms.size() > 0) {
            int spiroAtom = spiroAtoms.removeLast();
            int numOfmatchable = 0;
            int[] neigh = searcher.getNeighbours(spiroAtom, true);
            for (int n : neigh) {
                if (isHgMappable(n)) {
                    numOfmatchable++;
                }
            }
            if (numOfmatchable < 2) {
                clearHGMap(spiroAtom);
            }
        }
    }

}
