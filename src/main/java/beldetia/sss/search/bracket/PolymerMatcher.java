/*
 * Adapts polymer-aware substructure search so that a query and a target holding polymer S-groups
 * can be compared in either direction. Each side is first registered with setQuery or setTarget
 * and then rewritten once by transform, which clones the molecule, optionally polymerizes monomer
 * S-groups in place and builds per-side PolymerData. During matching, a BracketComparator supplied
 * through setComparator turns search indexes into transformed indexes. compareCrossings, checkHit
 * and the ladder, phase-shift and cyclization checks then map these to pre-transformation indexes
 * through each side's tr2Or and or2Tr arrays. When the search ends, restoreHitIndexes maps a hit
 * back to the atom indexes of the molecules as they were given.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

//class used for handling polymerization transformation, 
//general query extraction and crossing bond comparison during searching for polymers
//We can search for polymer targets by polymer query and vice versa.
public class PolymerMatcher {

    /**
     * Shared with both PolymerData objects by setSearchOptions, and read by transform and
     * restoreHitIndexes, so it must be set before either runs.
     */
    SearchOptions sOpts = null;
    private BracketComparator bComp = null;

    /**
     * Per-side state: working molecule, pre-transformation clone, index maps and bracket data; it
     * stays uninitialized when the molecule has no polymer S-group.
     */
    private PolymerData targetData = new PolymerData();
    private PolymerData queryData = new PolymerData();

    /**
     * returns the query as it was before the transformation
     */
    public Molecule getOrigQuery() {
        return queryData.origMolecule;
    }

    /**
     * returns the target as it was before the transformation
     */
    public Molecule getOrigTarget() {
        return targetData.origMolecule;
    }

    /**
     * With perfect search every compared field must be equal; otherwise a query subtype or
     * connectivity of 0 acts as a wildcard. The connectivity wildcard also waives the flipping
     * comparison.
     */
    public static boolean areMatching(Sgroup qSg, Sgroup tSg, MolSearchOptions sOpts) {
        boolean isPerfectSearch = sOpts.isPerfectSearchType();
        boolean matching = compareTypes(qSg, tSg, isPerfectSearch);
        matching &= (qSg.getSubType() == 0 && !isPerfectSearch) || (qSg.getSubType() == tSg.getSubType());
        matching &= (qSg.getConnectivity() == 0 && !isPerfectSearch) || (qSg.getConnectivity() == tSg.getConnectivity());
        matching &= (qSg.getConnectivity() == 0 && !isPerfectSearch) || (PolymerUtil.getFlipping(qSg) == PolymerUtil.getFlipping(tSg));

        // Under copolymer matching, a target S-group nested in a polymer parent is matched only by
        // a query S-group that is nested the same way; a top-level target S-group does not
        // constrain the query.
        if (sOpts.isCopolymerMatching()) {
            matching &= !isParentPolymer(tSg) || isParentPolymer(qSg);
        }
        matching &= compareSRUs(qSg, tSg);
        return matching;
    }

    /**
     * Besides exact equality, a type 11 query also accepts type 2 or 3 targets, but only outside
     * perfect search.
     */
    private static boolean compareTypes(Sgroup qSg, Sgroup tSg, boolean isPerfectSearch) {
        int qType = qSg.getType();
        int tType = tSg.getType();
        boolean matching = qType == tType;
        if (qType == 11 && (!isPerfectSearch)) {
            matching |= (tType == 2 || tType == 3);
        }
        return matching;
    }

    /**
     * Only applies when both sides are repeating units; any other pair passes, and a query with
     * connectivity 0 skips the ladder-type comparison.
     */
    private static boolean compareSRUs(Sgroup qSg, Sgroup tSg) {
        if (!(qSg instanceof RepeatingUnitSgroup && tSg instanceof RepeatingUnitSgroup)) {
            return true;
        } else {
            RepeatingUnitSgroup qRSg = (RepeatingUnitSgroup) qSg;
            RepeatingUnitSgroup tRSg = (RepeatingUnitSgroup) tSg;
            if (qRSg.getConnectivity() == 0) {
                return true;
            }
            return qRSg.containsLadderTypePolymer() == tRSg.containsLadderTypePolymer();
        }
    }

    /**
     * Returns early when the chosen side is already initialized, so repeated calls between
     * setQuery/setTarget are cheap. A molecule without a polymer S-group is left untouched and its
     * side stays uninitialized, which later methods treat as no polymer constraint.
     */
    public void transform(boolean transformQuery) {
        if ((!transformQuery || queryData.isInitialized) &&
                (transformQuery || targetData.isInitialized)) {
            return;
        }
        PolymerData polymerData = transformQuery ? queryData : targetData;
        Molecule mol = polymerData.molecule;

        PolymerizationUtil pu = polymerData.pu;
        pu = new PolymerizationUtil();

        if (PolymerUtil.hasPolymerSgroup(mol)) {
            // The clone is taken before polymerize edits mol in place, so origMolecule keeps the
            // atoms and S-groups as given while molecule becomes the transformed working copy.
            polymerData.origMolecule = mol.cloneMolecule();
            if (sOpts.areMonomersTransformed()) {
                pu.polymerize(mol);
            }
            polymerData.init();
            polymerData.pu = pu;
            polymerData.isInitialized = true;
        }
    }

    //both SG<CO> and SRU's
    static boolean isParentPolymer(Sgroup sg) {
        // Looks only at the immediate parent S-group, not further ancestors.
        Sgroup parent = sg.getParentSgroup();
        if (parent != null && PolymerUtil.isPolymerSgroup(parent)) return true;
        return false;
    }

    public void setSearchOptions(SearchOptions searchOptions) {
        sOpts = searchOptions;
        queryData.sOpts = searchOptions;
        targetData.sOpts = searchOptions;
    }

    /**
     * origMolecule initially aliases the given molecule; transform replaces it with a clone only
     * when it actually rewrites the molecule.
     */
    public void setQuery(Molecule molecule) {
        queryData.molecule = molecule;
        queryData.origMolecule = molecule;
        queryData.unInitialize();
    }

    public void setTarget(Molecule molecule) {
        targetData.molecule = molecule;
        targetData.origMolecule = molecule;
        targetData.unInitialize();
    }

    /**
     * Hit entries are indexed by query atom. A non-negative value is a target atom index, a value
     * v from -1 down to minus the target map length encodes target atom -v-1, and anything lower
     * is a fake-exit marker copied through unchanged.
     */
    public int[] restoreHitIndexes(int[] origHit) {
        if (!queryData.isInitialized && !targetData.isInitialized) {
            return origHit;
        }
        int[] newHit = null;
        int origQLength;
        // Sentinel also used by PolymerizationUtil.getMap for unmapped atoms; slots never written
        // keep this value.
        int starHit = -2147483645;

        // With monomer transformation the result is first sized to the polymerized query, which
        // can hold added star atoms, not the pre-transformation atom count.
        if (queryData.isInitialized) {
            origQLength = sOpts.areMonomersTransformed() ? queryData.pu.getMap(queryData.origMolecule).length :
                    queryData.origMolecule.getAtomCount();
        } else {
            origQLength = origHit.length;
        }

        newHit = ArrayTools.initArrayAndFill(newHit, origQLength, starHit);

        // An uninitialized side gets an identity map so the loop below can translate both sides
        // uniformly; this stores the map into the side's state.
        if (!queryData.isInitialized) {
            queryData.tr2Or = getRangeTill(queryData.molecule.getAtomCount());
        }
        if (!targetData.isInitialized) {
            targetData.tr2Or = getRangeTill(targetData.molecule.getAtomCount());
        }
        for (int i = 0; i < origHit.length; i++) {
            int newQInd = queryData.tr2Or[i];
            if (origHit[i] < -targetData.tr2Or.length) { // fake exit
                newHit[newQInd] = origHit[i];
            } else {
                // Negative encodings are translated through the same map and re-encoded. For
                // example, with a target map of length 5, origHit[i] = -3 refers to target atom 2;
                // if tr2Or[2] is 4 the stored value becomes -5.
                int newTInd = (origHit[i] >= 0) ? targetData.tr2Or[origHit[i]] : -targetData.tr2Or[-origHit[i] - 1] - 1;
                newHit[newQInd] = newTInd;
            }
        }

// In case we searched in monomer mode, return to the original atom indexes
        if (sOpts.areMonomersTransformed()) {
            // Second pass: maps from polymerized-molecule indexes to atom indexes from before
            // polymerize, dropping atoms that polymerize added.
            int[] nonPolymerizatedHit = null;
            int origAtomNumQ = queryData.isInitialized ? queryData.pu.getOrigAtomNum() : origQLength;
            nonPolymerizatedHit = ArrayTools.initArrayAndFill(nonPolymerizatedHit, origAtomNumQ, starHit);
            int[] or2nonPolyQ = queryData.isInitialized ? queryData.pu.getMap(queryData.origMolecule) : getRangeTill(origQLength);
            int[] or2nonPolyT = targetData.isInitialized ? targetData.pu.getMap(targetData.origMolecule) :
                    getRangeTill(targetData.origMolecule.getAtomCount());

            for (int i = 0; i < newHit.length; i++) {
                int nonPolQInd = or2nonPolyQ[i];
                // Atoms added by polymerize map to the large negative sentinel and have no
                // original atom, so they are dropped from the hit.
                if (nonPolQInd < -1) {
                    continue;
                }
                int nonPolTInd = -1;
                // The same three-way encoding as in the first pass, now against the target's
                // polymerization map.
                if (newHit[i] >= -or2nonPolyT.length) { // not fake exit hit
                    nonPolTInd = newHit[i] >= 0 ? or2nonPolyT[newHit[i]] : -or2nonPolyT[-newHit[i] - 1] - 1;
                } else {
                    nonPolTInd = newHit[i];
                }
                nonPolymerizatedHit[nonPolQInd] = nonPolTInd;
            }
            newHit = nonPolymerizatedHit;
        }

        return newHit;
    }

    private static int[] getRangeTill(int len) {
        int[] tr2Or = new int[len];
        for (int i = 0; i < tr2Or.length; i++) tr2Or[i] = i;
        return tr2Or;
    }

    /**
     * An unpolymerized query imposes no bracket constraint, while a polymer query can never match
     * a target side that was not transformed.
     */
    public boolean compareCrossings(int qTrMol1, int tTrMol1) {
        if (!queryData.isInitialized) {
            return true;
        }
        if (!targetData.isInitialized) {
            return false;
        }
        // Transformed indexes are mapped to pre-transformation indexes because crossBrack and
        // sgInd are indexed that way; only the first S-group of each atom is consulted.
        int qOrMol = queryData.tr2Or[qTrMol1];
        int tOrMol = targetData.tr2Or[tTrMol1];
        int[] qCrossedBr = queryData.crossBrack[qOrMol];
        int[] tCrossedBr = targetData.crossBrack[tOrMol];

        int[] targetSgV = targetData.sgInd[tOrMol];
        int[] querySgV = queryData.sgInd[qOrMol];
        if (targetSgV != null && targetSgV.length > 0 && querySgV != null && querySgV.length > 0) {
            Sgroup qSg = queryData.molecule.getSgroup(querySgV[0]);
            // Atoms flagged in isNeighBorderAtom cannot sit on a phase-shiftable target S-group.
            // Otherwise, when phase-shifted matching is on and the query S-group is top-level and
            // either phase-shiftable or connectivity 0, the bracket count check is skipped.
            if (targetData.isPhaseShiftable(targetSgV[0]) && queryData.isNeighBorderAtom != null &&
                    queryData.isNeighBorderAtom[querySgV[0]]) {
                return false;
            } // copolymer matching
            else if (targetData.isPhaseShiftable(targetSgV[0]) && !isParentPolymer(qSg) &&
                    sOpts.isPhaseShiftedMatching() &&
                    (queryData.isPhaseShiftable(querySgV[0]) || qSg.getConnectivity() == 0)) {
                return true;
            }
        }

        if (qCrossedBr == null) {
            return true;
        }
        if (tCrossedBr == null) {
            return false;
        }

        // The query atom must cross no more brackets than its target atom, e.g. query crossing 1
        // and target crossing 2 passes, but not the reverse.
        return qCrossedBr.length <= tCrossedBr.length;
    }

    public boolean compareEndGrExistence(int qTrMol1, int tTrMol1) {
        return true;
    }

    /**
     * Called with the hit grown by one atom; only the last query atom (internalHitLength - 1) is
     * tested against its target, and internalHit entries hold target search indexes plus one.
     */
    public boolean checkHit(int[] internalHit, int internalHitLength) {
        if (!queryData.isInitialized) {
            return true;
        }
        if (!targetData.isInitialized) {
            return false;
        }
        if (!checkLadderType(internalHit, internalHitLength)) {
            return false;
        }
        if (!checkPhaseShift(internalHit, internalHitLength)) {
            return false;
        }
        return true;
    }

    /**
     * For ladder-type S-groups, whose head/tail list has 4 entries, two query border atoms sharing
     * a head/tail label must map to target border atoms that share a label too.
     */
    private boolean checkLadderType(int[] internalHit, int internalHitLength) {

        int qIndex = internalHitLength - 1;
        int tIndex = internalHit[qIndex] - 1;
        int origQIndex = searchInd2OrigPolimerizatedInd(qIndex, true);
        int origTIndex = searchInd2OrigPolimerizatedInd(tIndex, false);
        if (origQIndex == -1 || origTIndex == -1) {
            return true;
        }
        if ((queryData.sgInd[origQIndex]) == null || queryData.sgInd[origQIndex].length == 0) {
            return true; // not sgroup atom
        }
        int qSgIndex = queryData.sgInd[origQIndex][0];
        if (queryData.headTailBorder[qSgIndex].size() != 4) {
            return true; //non-ladder-type polymer matching is general matching. Nothing is to check.
        }
        // borderAtoms and headTailBorder of one S-group are parallel lists, so the position found
        // here indexes the head/tail label.
        int bordIndLastQ = queryData.borderAtoms[qSgIndex].indexOf(origQIndex);
        if (bordIndLastQ == -1) {
            return true; // not border atom
        }
        int headTail = queryData.headTailBorder[qSgIndex].get(bordIndLastQ);
        int bordIndOtherQ = -1;
        for (int i = 0; i < queryData.headTailBorder[qSgIndex].size(); i++) {
            if (i != bordIndLastQ && queryData.headTailBorder[qSgIndex].get(i) == headTail) {
                bordIndOtherQ = i;
                break;
            }
        }
        int origQIndexOther = queryData.borderAtoms[qSgIndex].get(bordIndOtherQ);
        int qIndexOther = bComp.getSearchIndOfAtom(queryData.or2Tr[origQIndexOther], true);
        // The partner can only be checked once its search index is at most qIndex, i.e. it has
        // already been matched.
        if (qIndexOther > qIndex) {
            return true;
        } // we haven't hit the other atom yet, so we cannot check.
        int tIndexOther = internalHit[qIndexOther] - 1;
        int origTIndexOther = searchInd2OrigPolimerizatedInd(tIndexOther, false);
        int tSgIndex = targetData.sgInd[origTIndex][0];
        int bordIndT = targetData.borderAtoms[tSgIndex].indexOf(origTIndex);
        int bordIndTOther = targetData.borderAtoms[tSgIndex].indexOf(origTIndexOther);
        if (bordIndT == -1 || bordIndTOther == -1) {
            return false;
        }

        if (targetData.headTailBorder[tSgIndex].get(bordIndT) !=
                targetData.headTailBorder[tSgIndex].get(bordIndTOther)) {
            return false;
        } // target is head-head or tail-tail, while query is not -> wrong.
        return true;
    }

    // returns -1 on VAS- or star hit        
    public int searchInd2OrigInd(int index, boolean isQuery) {
        // Goes from search index to transformed atom through the comparator, then to the
        // polymerized index through tr2Or, then to the index before polymerization through the
        // polymerization map.
        int transfInd = isQuery ? bComp.getOrigQueryAtom(index) : bComp.getOrigTargetAtom(index);
        if (transfInd == -1) {
            return -1;
        }
        return isQuery ? queryData.pu.getMap(queryData.origMolecule)[queryData.tr2Or[transfInd]] :
                targetData.pu.getMap(targetData.origMolecule)[targetData.tr2Or[transfInd]];
    }

    // returns -1 on VAS- or star hit
    private int searchInd2OrigPolimerizatedInd(int index, boolean isQuery) {
        // Stops one step earlier than searchInd2OrigInd, at the pre-transformation index of the
        // polymerized molecule, which is how PolymerData arrays are indexed.
        int transfInd = isQuery ? bComp.getOrigQueryAtom(index) : bComp.getOrigTargetAtom(index);
        if (transfInd == -1) {
            return -1;
        } // VAS- or star hit        
        return isQuery ? queryData.tr2Or[transfInd] : targetData.tr2Or[transfInd];
    }

    /**
     * The cyclization-bond check runs first and can reject a hit even when no ring data exists.
     */
    private boolean checkPhaseShift(int[] internalHit, int internalHitLength) {

        if (!checkCyclizationBond(internalHit, internalHitLength)) {
            return false;
        }

        // A null array on the query side means nothing to check, while a query with ring data
        // needs it on the target too.
        if (queryData.ringNeighBef == null) {
            return true;
        } //no cycle to worry about
        else if (targetData.ringNeighBef == null) {
            return false;
        } //query has a cycle here, but the target has none

        int qIndex = internalHitLength - 1;
        int tIndex = internalHit[qIndex] - 1;
        int origQIndex = searchInd2OrigPolimerizatedInd(qIndex, true);
        int origTIndex = searchInd2OrigPolimerizatedInd(tIndex, false);
        if (origQIndex == -1 || origTIndex == -1) {
            return true;
        }
        int[] qNeigh = queryData.ringNeighBef[origQIndex];
        int[] tNeigh = targetData.ringNeighBef[origTIndex];
        if (qNeigh == null) {
            return true;
        } // 'current' query atom is not in cycle
        else if (tNeigh == null) {
            return false;
        } // 'current' target atom is not in cycle
        else if (tNeigh.length < qNeigh.length) {
            return false;
        }

        // Every ring neighbour of the query atom that was already matched must map onto one of the
        // target atom's ring neighbours; unmatched or later neighbours are skipped.
        for (int i = 0; i < qNeigh.length; i++) {
            int qOrNeighInd = qNeigh[i];
            int qNeighInd = bComp.getSearchIndOfAtom(queryData.or2Tr[qOrNeighInd], true);
            if (qNeighInd == -1 || qNeighInd >= qIndex) {
                continue;
            }
            int neighHitInd = internalHit[qNeighInd] - 1;
            int origNeighHitInd = searchInd2OrigPolimerizatedInd(neighHitInd, false);
            if (origNeighHitInd == -1) {
                continue;
            }
            if (!ArrayTools.foundInArray(tNeigh, origNeighHitInd)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkCyclizationBond(int[] internalHit, int internalHitLength) {
        // Applies only when the last matched target atom crosses a bracket of a phase-shiftable
        // target S-group and both atoms belong to S-groups; every other case passes.
        int sti = internalHit[internalHitLength - 1] - 1;
        int oti = searchInd2OrigPolimerizatedInd(sti, false);
        int oqi = searchInd2OrigPolimerizatedInd(internalHitLength - 1, true);
        if (oti == -1 || oqi == -1) {
            return true;
        }

        if (targetData.crossBrack == null || targetData.crossBrack[oti] == null ||
                targetData.crossBrack[oti].length == 0) {
            return true;
        }
        if (targetData.sgInd[oti] == null || targetData.sgInd[oti].length == 0) {
            return true;
        }
        if (queryData.sgInd[oqi] == null || queryData.sgInd[oqi].length == 0) {
            return true;
        }
        int tSg = targetData.sgInd[oti][0];
        if (!targetData.isPhaseShiftable(tSg)) {
            return true;
        }

// Find the connected border atom of the target. It is the other end of the cyclization bond.

        int otni = getConnectedBorderAtom(oti, targetData.borderAtoms[tSg], false);

        // Find this target atom -> stni on searchMol. We are not sure it was hit in this match.
        int stni = bComp.getSearchIndOfAtom(targetData.or2Tr[otni], false);

        // search its search index in hit
        int sqni = -1;
        // Looks for the query atom matched to the cyclization partner; ending at internalHitLength
        // means the partner has not been hit yet, so the check is deferred.
        for (sqni = 0; sqni < internalHitLength; sqni++) {
            if (internalHit[sqni] - 1 == stni) {
                break;
            }
        }
        if (sqni == internalHitLength) {
            return true;
        } // sGroup hit complete

        // The partner's query atom is compared in the transformed query; a bond there means the
        // query also holds the connection.
        int tqi = queryData.or2Tr[oqi];
        int tqni = bComp.getOrigQueryAtom(sqni);
        if (tqni == -1) {
            return true;
        } // not an atom of PolymerBonds or CombinedMol
        int oqni = queryData.tr2Or[tqni];
        // find it in query. If it is the atom we search for -> we have connection, nothing to check more!
        if (queryData.molecule.getAtom(tqi).isBoundTo(queryData.molecule.getAtom(tqni))) {
            return true;
        }
        //(else) this connection 'appeared' during transformation        

        //we have cyclization bond on target, while we connect non-pshiftable groups
        int qSg = queryData.sgInd[oqi][0];
        // A bond that exists only in the transformed target is accepted when both query atoms
        // cross brackets of a non-phase-shiftable S-group; otherwise the hit is rejected.
        if (!queryData.isPhaseShiftable(qSg) && queryData.crossBrack[oqi] != null &&
                queryData.crossBrack[oqni] != null && queryData.crossBrack[oqi].length > 0 &&
                queryData.crossBrack[oqni].length > 0) {
            return true;
        }

        return false;
    }

    /**
     * With exactly two border atoms the other one is returned directly. Otherwise it returns the
     * first border atom bonded to oi in the transformed molecule but not in the original, i.e. the
     * bond created by transformation, or -1 if none.
     */
    private int getConnectedBorderAtom(int oi, IntVector borderAtoms, boolean isQuery) {
        if (borderAtoms.size() == 2) {
            return borderAtoms.get(0) == oi ? borderAtoms.get(1) : borderAtoms.get(0);
        }

        int[] or2Tr = isQuery ? queryData.or2Tr : targetData.or2Tr;
        Molecule mol = isQuery ? queryData.molecule : targetData.molecule;
        Molecule origMol = isQuery ? queryData.origMolecule : targetData.origMolecule;

        int ti = or2Tr[oi];
        for (int i = 0; i < borderAtoms.size(); i++) {
            int coi = borderAtoms.get(i);
            if (coi == oi) {
                continue;
            }
            int cti = or2Tr[coi];
            if (mol.getAtom(ti).isBoundTo(mol.getAtom(cti)) && !origMol.getAtom(oi).isBoundTo(origMol.getAtom(coi))) {
                return coi;
            }
        }
        return -1;
    }

    public void setComparator(BracketComparator comp) {
        this.bComp = comp;
    }

    /**
     * Fixed options used by getGeneralRepresentation: polymer matching and monomer transformation
     * on, end-group matching off.
     */
    public void setFingerprintOptions() {
        SearchOptions so = new SearchOptions(2);
        so.setPolymerMatching(true);
        so.setEndgroupMatching(false);
        so.setMonomerTransform(true);
        setSearchOptions(so);
    }

    /**
     * Returns a transformed clone when the molecule has polymer S-groups, and the same instance
     * otherwise, so callers must not assume a copy.
     */
    public static Molecule getGeneralRepresentation(Molecule mol) {
        if (PolymerUtil.hasPolymerSgroup(mol)) {
            Molecule transformedMol = mol.cloneMolecule();
            PolymerMatcher pm = new PolymerMatcher();
            pm.setQuery(transformedMol);

            pm.setFingerprintOptions();
            pm.transform(true);                    
            return transformedMol;
        }
        else return mol; 
    }

}
