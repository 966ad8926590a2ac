package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

class StructureSearch extends Search {

    protected StructureSearch sub;

    private int initMode = 1;
    int[] matom;
    protected int matomLength = -1;
    int[] isotope;
    SearchMap map;
    protected int[] idx;

    private boolean initialized = false;

    private boolean chiralityInitialized = false;
    MolAtom[] atoms;

    // this array is storing index association between atom
    // Searchmap and atoms array
    int[] atomIdxInAtomsArray;
    int[] abonds;
    int[] bondidx;
    int[] bto;
    private int btoLength = -1;
    int[] hcount;
    protected int hcountLength = -1;
    private int steps = -1;
    private boolean hasSpecialHToHandle = false;

    boolean convertExplHToHCount = false;

    int[] ringCount;
    int[] smallestRingSize;
    private boolean hasAtomStereo;
    int[] parity;
    protected int strAtoms = 0;
    int qryAtoms = 0;
    int depth;
    ArrayList<SearchHit> hits = null;

    protected boolean isHitArrayNeeded = true;

    protected boolean _IAmTheQuery = false;

    /**
    Set when the map contains a query row without any possible match;
    the matching process then steps back.
    */
    protected boolean foundZeroLineInMap = false;
    boolean isZeroLineProhibited = true;

    // Connected component index of each atom: -1 not yet assigned, -2 not mappable
    protected int component[] = null;

    private boolean hasMultiValent = false;

    protected Molecule molecule;

    private boolean isTetrahedralStereoSearch = true;

    private boolean isFastSearch = true;
    private boolean isComponentInitialized = false;
    protected volatile boolean stopping = false;

    /*
    polymerMatcher instance, null if no polymer matching is used
    */
    PolymerMatcher polymerMatcher = null;

    private final static Logger logger =
            Logger.getLogger(StructureSearch.class.getName() + ".general");

    protected boolean isMarkushSearch = false;

    private boolean hasSpecificAtomStereo = false;

    /**
     * Thrown when a parity cannot be evaluated yet.
     */
    protected class ParityCannotBeEvaluatedYetException extends Exception {

        ParityCannotBeEvaluatedYetException() {
            super();
        }

        ParityCannotBeEvaluatedYetException(String msg) {
            super(msg);
        }
    }

    protected boolean preCheck() {
        // The atom, bond and stereo counts below are only compared when both sides have initMode 0
        // with no special H handling, or both have initMode 2. In any other combination the counts
        // are not comparable, so preCheck passes.
        if (!(sub.initMode == 0 && !sub.hasSpecialHToHandle && initMode == 0 && !hasSpecialHToHandle
              || sub.initMode == 2 && initMode == 2)) {
            return true;
        }
        String inputFormat = getQuery().getInputFormat();
        if (inputFormat == null || inputFormat.equals("cxsmarts")) {
            inputFormat = "smarts";
        }
        // For non-subgraph searches that are not SMARTS or Markush, the atom counts and bond
        // counts must be equal. CXSMARTS and a missing input format are both treated as SMARTS
        // here.
        if (!searchOptions.isSubgraphSearch()
            && !isMarkushSearch && 0 == sub.initMode && 0 == initMode && !inputFormat.equals("smarts")
            && (strAtoms != qryAtoms || btoLength != sub.btoLength)) {
            logger.fine("atom or bond length mismatch");
            return false;
        }
        if (chiralityInitialized && sub.chiralityInitialized && sub.hasSpecificAtomStereo && !hasSpecificAtomStereo
            && searchOptions.getStereoModel() != 1 && !hasMultiValent) {
            logger.fine("hasSpecificAtomStereo mismatch");
            return false;
        }
        if (chiralityInitialized && sub.chiralityInitialized && searchOptions.getStereoModel() != 1) {
            if (searchOptions.getStereoSearchType() == 2 && !hasMultiValent) {
                if (sub.hasAtomStereo && !hasAtomStereo) {
                    logger.fine("hasAtomStereo mismatch - chirality");
                    return false;
                }
                if ((searchOptions.getSearchType() == 4
                     || searchOptions.getSearchType() == 5)
                    && sub.hasAtomStereo != hasAtomStereo) {
                    logger.fine("hasAtomStereo mismatch - full or duplicate search");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected SearchHit findFirstHit()
            throws SearchException {
        stopping = false;
        return findFirst0();
    }

    /**
     * Finds the first hit of the query in the target.
     *
     * @return the first hit, or null if there is none.
     */
    protected SearchHit findFirst0()
            throws SearchException {
        if (!statCheck()) {
            logger.fine("statCheck() failed.");
            clearHits();
            return null;
        }
        initSearch();
        strAtoms = matomLength;
        qryAtoms = sub.matomLength;
        // With an empty query, search type 5 never matches, and type 4 matches only an empty
        // target. Every other search type matches with an empty hit.
        if (qryAtoms == 0) {
            if (searchOptions.getSearchType() == 5) {
                return null;
            }
            if (searchOptions.getSearchType() == 4) {
                if (strAtoms == 0) {
                    return new SearchHit(new int[0]);
                }
                return null;
            }
            return new SearchHit(new int[0]);
        }

        if (!preCheck()) {
            logger.fine("preCheck() failed.");
            return null;
        }
        depth = 0;
        initMaps();
        // If a query row has no candidate even before the search starts, there can be no hit. The
        // map is still pushed at depth 0 so that the map stack stays balanced.
        if (foundZeroLineInMap && isZeroLineProhibited) {
            this.pushMap(depth);
            return null;
        }
        return findNext0();
    }

    /**
     * This function checks the atom-bond statistics of the query and the
     * searched compound to make sure we do not search a structure in a smaller one.
     */
    protected boolean statCheck() {
        Molecule targetToCheck = polymerMatcher == null ? molecule : polymerMatcher.getOrigTarget();
        Molecule queryToCheck = polymerMatcher == null ? sub.molecule : polymerMatcher.getOrigQuery();

        AtomBondStat targetStat = new AtomBondStat(targetToCheck);
        AtomBondStat queryStat = new AtomBondStat(queryToCheck);
        return AtomBondStat.compare(queryStat, targetStat, searchOptions, 4);
    }

    @Override
    protected SearchHit findNextHit() throws SearchException {
        stopping = false;
        initRecursiveSMARTS();
        return findNext0();
    }


    //we have to reset the search if distinct first is needed
    private void initRecursiveSMARTS() throws SearchException {
        if (!searchOptions.isDistinctFirstAtomMatching()) {
            return;
        }
        // With distinct first-atom matching, every level above 0 is unwound. The next search
        // therefore continues at the first query atom, moving on to a new target atom there.
        for (int i = depth; i > 0; i--) {
            idx[depth] = 0;
            depth--;
            popMap(depth);
        }
    }

    /**
     * De facto implementation of the searchNext.
     */
    private SearchHit findNext0() throws SearchException {
        long startTime = System.currentTimeMillis();
        // If either side is not yet initialized, or the options have changed, the search restarts
        // from the beginning instead of continuing the previous enumeration.
        if (!sub.initialized || !initialized || searchOptions.isDirty()) {
            return findFirst0();
        }

        if (qryAtoms == 0) {
            return null;
        }

        SearchHit actHit = null;
        boolean finished = false;
        steps = -1;

        if (depth < 0) {
            return actHit;
        }
        int exhaustiveModeLimit = searchOptions.getExhaustiveModeLimit();
        int timeoutLimitSteps = searchOptions.getTimeoutLimit();
        //End of initialisation ----------------------------------------------------

        while (actHit == null && !finished) {
            boolean stepBack = false;
            steps++;
            if (stopping) {
                return null;
            }

            // Once the step count reaches the exhaustive limit, fast mode is switched off, but
            // only while still in fast mode and only when the limit is not -1. The step timeout is
            // checked only when this switch does not happen in the same step.
            if (steps >= exhaustiveModeLimit && isFastSearch && exhaustiveModeLimit != -1) {
                if (searchOptions.verbose) {
                    System.err.println("StructureSearch.findNext(): switching to exhaustive mode at step " +
                                       steps + ".");
                }
                if (!switchToExhaustiveMode()) {
                    return null;
                }
            } else if (steps > timeoutLimitSteps && timeoutLimitSteps != -1 ||
                       isTimeoutMSReached(startTime, steps)) {
                // isTimeoutMSReached is evaluated a second time here only to choose the message.
                // Because it depends on the wall clock, it can give a different result from the
                // check above.
                String message = isTimeoutMSReached(startTime, steps) ? "Search.findNext(): Timed out at " +
                                                                        searchOptions.getTimeoutLimitMilliseconds() + " milliseconds." : "Search.findNext(): Timed out at step " +
                                                                                                                                         steps + ".";
                logException(logger, message);
                if (searchOptions.isThrowExceptionOnTimeout()) {
                    String queryShortString = getShortString(this.molecule, true);
                    String targetShortString = getShortString(sub.molecule, false);
                    String exceptionMessage = message + "\n" + "Query:" + queryShortString + "\n" + "  Target:" + targetShortString;
                    throw new SearchTimeoutException(exceptionMessage);
                }
                return actHit;
            }

            if (depth < qryAtoms) {

                /* We are not on leaf level yet */
                /* We have to find the next structure node with which the actual
                query node matches*/
                if (findNextSNforThisQN(depth)) {
                    /*if we found such a node*/
                    addToHit(depth, idx[depth]);
                    // The chosen target column is cleared so that no deeper query atom can map to
                    // the same target atom. idx is advanced afterwards, so a later return to this
                    // level resumes from the next target atom.
                    clearRowColumn(depth, idx[depth]);
                    idx[depth]++;
                    depth++;

                    if (depth < qryAtoms) {

                        // Refinement is repeated until it reports no change, because each pass can
                        // remove candidates that make further removals possible.
                        while (refine()) {
                            // refine until nothing changes
                        }
                        if (logger.isLoggable(Level.FINEST)) {
                            printMap(logger);
                        }

                        // A query row with no remaining candidate means this branch cannot
                        // complete, so it is abandoned before its map state is pushed.
                        if (foundZeroLineInMap && isZeroLineProhibited) {
                            stepBack = true;
                        }
                        if (!stepBack) {
                            pushMap(depth);
                        }
                    }
                } else {
                    stepBack = true;
                }
            } else {

                /* All query atoms are assigned: the complete hit candidate is checked here. */
                boolean changed = false;
                foundZeroLineInMap = false;
                logger.fine("Checking the hit.");
                changed |= refineForHomologies();
                changed |= refine();

                // Reaching this point means every query atom is assigned. If a final refine pass
                // still changed the map, or left a query row with no candidate, the candidate is
                // rejected and the search falls through to step back one level.
                if (changed || foundZeroLineInMap) {
                    // To decrease depth below.
                } else if (isTetrahedralStereoSearch && (hasAtomStereo && sub.hasAtomStereo || sub.smartsAtomTrees != null) && (!
                        testChirality())) {
                    // To decrease depth below.
                } else {
                    // idx[i] has already been incremented past the matched target atom when the
                    // level was entered, so the target index is idx[i] - 1. For example, idx = {3,
                    // 1} gives the hit {2, 0}.
                    int[] singleHit = new int[qryAtoms];
                    for (int i = 0; i < singleHit.length; i++) {
                        singleHit[i] = idx[i] - 1;
                    }
                    actHit = new SearchHit(singleHit);

                    if (!isValidHitInner(actHit)) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("\nHit candidate dropped by isValidHitInner (0-based): " +
                                         Arrays.toString(actHit.getSingleHit()) + "\n");
                        }
                        actHit = null;
                    }

                    if (isHitArrayNeeded && actHit != null) {

                        // restore atom, group and polymer (if available) hit
                        actHit = (SearchHit)restoreHitIndexes(actHit);
                        actHit = (SearchHit)restoreRearrangedHitIndices(actHit);
                        actHit.setSingleHit(restorePolymerTransformation(actHit.getSingleHit()));

                        if (isValidHit(actHit)) {
                            storeHit(actHit);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.fine("\nHit found (0-based): " + Arrays.toString(actHit.getSingleHit()) + "\n");
                            }
                        } else {
                            actHit = null;
                        }
                    }
                }
                depth--;
                popMap(depth);
                if (depth >= 0) {
                    // This undoes the pairing of the level being left; idx[depth] - 1 is the
                    // target atom that was added at that level. The last argument tells whether
                    // this removal follows an accepted hit.
                    removeFromHit(depth, idx[depth] - 1, actHit != null);
                }

            }
            /* Backtracking: the index of the current level is reset
            and the search goes back to the previous level.
            */
            if (stepBack) {
                do {
                    idx[depth] = 0;
                    depth--;

                    if (depth < 0) {
                        finished = true;
                    } else {
                        popMap(depth);
                        if (depth >= 0) {
                            removeFromHit(depth, idx[depth] - 1, false);
                        }
                    }
                }
                // Backtracking keeps stepping back while depth is above sub.atomsLength and the
                // query atom at that level has matom equal to 1, so such levels are never tried
                // again on their own. The loop ends once depth drops below zero, which marks the
                // whole search as finished.
                while (depth > sub.atomsLength &&
                       sub.matom[depth] == 1);
            }
        }
        return actHit;
    }

    private boolean isTimeoutMSReached(long startTime, int stepCount) {
        int stepLimitForTimeoutCheck = 10;
        // The clock is read only on every 10th step to keep the per-step cost low. This means the
        // millisecond timeout can be noticed up to 9 steps late.
        if (stepCount % stepLimitForTimeoutCheck == 0) {
            int timeoutLimitMilliseconds = searchOptions.getTimeoutLimitMilliseconds();
            return timeoutLimitMilliseconds != -1 &&
                   System.currentTimeMillis() - startTime > timeoutLimitMilliseconds;
        }
        return false;
    }

    private void storeHit(SearchHit actHit) {
        // A copy is stored so that later changes made through setSingleHit on the returned hit
        // cannot change the stored list.
        SearchHit clone = new SearchHit(actHit.getSingleHit(), actHit.getGroupHit());
        hits.add(clone);
    }

    // Helper functions
    protected void removeFromHit(int q, int t, boolean afterHit) {
        logger.fine("Removed from hit: q-" + (q + 1) + "  t-" + (t + 1));
    }

    protected void addToHit(int q, int t) {
        logger.fine("Added to hit: q-" + (q + 1) + "  t-" + (t + 1));
    }

    final void pushMap(int depth) {
        map.pushMap(depth);
    }

    private final void popMap(int depth) throws SearchException {
        map.popMap(depth);
    }

    /**
     * Switches to exhaustive mode and continues from the current state. The earlier
     * query-target atom pairings are checked for compatibility; at the first incompatible
     * one the search steps back to that level.
     *
     * @return always true
     */
    private boolean switchToExhaustiveMode() throws SearchException {
        isFastSearch = false;
        sub.isFastSearch = false;
        sub.calculateComponents();
        calculateComponents();
        // If a complete hit candidate was pending, it is first taken back one level so that the
        // loop below only checks levels that are actually assigned.
        if (depth == qryAtoms) {
            depth--;
            idx[depth]--;
        }

        boolean ok = true;
        // Each earlier pairing is checked by temporarily moving depth and idx back to that level.
        // At the first incompatible level, the search rewinds to it and resets the idx of all
        // deeper levels.
        for (int i = 0; ok && i < depth; i++) {
            int oldDepth = depth;
            depth = i;
            idx[i]--;
            boolean isWrong = !isCompatibleIdx(i);
            idx[i]++;
            depth = oldDepth;
            if (!isWrong) {
                continue;
            }
            oldDepth = depth;
            depth = i;
            idx[depth]--;
            for (int j = depth + 1; j < oldDepth; j++) {
                idx[j] = 0;
            }
            popMap(depth);
            ok = false;
        }

        // The map is rebuilt to reflect the current assignments: the columns of already chosen
        // targets are cleared, and so is the next candidate at the current level.
        for (int j = 0; j < depth; j++) {
            clearRowColumn(j, idx[j] - 1);
        }
        clearRowColumn(depth, idx[depth]);
        // Always true.
        return true;
    }

    /**
     * Finds all hits of the query in the target.
     *
     * @return all hits found, or null if there is none.
     */
    @Override
    protected SearchHit[] findAllHits() throws SearchException {
        stopping = false;
        // hits is filled by storeHit while findNext0 runs. If the search was stopped midway, no
        // partial result is returned.
        SearchHit hit = findFirst0();
        if (hit == null) {
            return null;
        }
        while (hit != null) {
            hit = findNext0();
        }
        if (stopping) {
            return null;
        }

        SearchHit[] hitsArray = null;
        if (hits.size() > 0) {
            hitsArray = new SearchHit[hits.size()];
            for (int i = 0; i < hitsArray.length; i++) {
                hitsArray[i] = hits.get(i);
            }
        }
        return hitsArray;
    }


    static boolean isHydrogen(int atomIndex, Molecule mol) {
        if (atomIndex >= mol.getAtomCount() || atomIndex < 0) {
            return false;
        }
        return mol.getAtom(atomIndex).getAtno() == 1;
    }

    protected boolean isValidHit(SearchHit actHit) throws SearchException {
        if (!searchOptions.isOrderSensitiveSearch()) {
            if (!isNewHitIgnoreOrder(hits, actHit)) {
                return false;
            }
        }
        return isNewOrderedHit(hits, actHit);
    }

    protected boolean isValidHitInner(SearchHit searchHit) throws SearchException {
        int hit[] = searchHit.getSingleHit();
        // this "if" makes sure that all target atoms will be part of the hit
        // if search mode is not a substructure search
        if (!searchOptions.isSubgraphSearch()) {
            for (int i = 0; i < matomLength; i++) {
                if (isHitRequiredOnAtom(i)) {
                    if (!ArrayTools.foundInArray(hit, i)) {
                        return false;
                    }
                }
            }
        }
        for (int i = 0; i < sub.matomLength; i++) { // sub.matomLength is equal with hit.length
            if (!this.checkSasDrawnQProp(i, hit[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * We check here whether the atom on i-th index should be checked to have
     * correspondent part in hit array.
     *
     * @param i the atom index which should be checked
     * @return true if atom on i-th index should have correspondent in hit
     */
    private boolean isHitRequiredOnAtom(int i) {
        // A target atom must be covered by the hit unless its matom is 1. An atom with matom 1 is
        // still required when isotope matching mode 1 is used and the atom has an isotope.
        return matom[i] != 1 || searchOptions.getIsotopeMatching() == 1 && isotope[i] != 0;
    }

    private boolean checkSasDrawnQProp(int q, int t) {
        if (sub.substCountLength < 1) {
            return true;
        }
        // substCount values of 1000000 or more encode a flag in their lowest three digits. For
        // example, 1000002 gives canBeH = 2, while 1000000 gives 0, which means no check is done.
        if (sub.substCount[q] < 1000000) {
            return true;
        }
        int canBeH = (sub.substCount[q] - 1000000) % 1000;
        if (canBeH < 1) {
            return true;
        }

        // the q-th query atom can be H

        int[] qNeigh = this.sub.getNeighbours(q);
        int[] tNeigh = this.getNeighbours(t);
        for (int tn : tNeigh) {
            if (atomIdxInAtomsArray[tn] < 0) {
                continue;
            }
            // Target neighbours that are not in the atoms array, and those with matom 1 that have
            // no mass number, are skipped. Every other neighbour must be mapped by some neighbour
            // of the query atom.
            if (matom[tn] == 1 && atoms[atomIdxInAtomsArray[tn]].getMassno() == 0) {
                continue;
            }
            boolean found = false;
            for (int qn : qNeigh) {
                if (map.getMap(qn, tn)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;    // target neighbour, which is not H, is not matched by the query
            }
        }

        return true;
    }

    public int[] getNeighbours(int atom) {
        StructureSearch searcher = this;
        int bondNum = searcher.abonds[atom];
        int[] ret = new int[bondNum];
        int bondInd;

        int bondOffset = searcher.bondidx[atom];
        // The neighbours of an atom are stored as a slice of bto that starts at bondidx[atom] and
        // is abonds[atom] entries long.
        for (bondInd = bondOffset; bondInd < bondOffset + bondNum; bondInd++) {
            ret[bondInd - bondOffset] = searcher.bto[bondInd];
        }
        return ret;
    }

    @Override
    public boolean isMatching()
            throws SearchException {
        stopping = false;
        return isMatching0();
    }

    private boolean isMatching0() throws SearchException {
        isHitArrayNeeded = false;
        boolean isM = (findFirst0() != null);
        isHitArrayNeeded = true;
        return isM;
    }


    /**
     * Fills the component array with the connected component index of each atom.
     * Target atoms that no query atom can be mapped to get -2.
     */
    protected void calculateComponents() {
        if (isFastSearch || isComponentInitialized) {
            return;
        }

        int startingAtom = 0;
        int actualComponent = 0;
        // -1 marks atoms not yet visited. On the target side, atoms that no query atom can map to
        // are set to -2 first, so the flood fill never starts from them and never passes through
        // them.
        component = ArrayTools.initArrayAndFill(component, matomLength, -1);
        isComponentInitialized = true;

        if (!_IAmTheQuery) {
            // Marking the atoms that no query atom can be mapped to
            for (int a = 0; a < matomLength; a++) {
                boolean zeroCol = true;
                for (int i = 0; i < sub.matomLength; i++) {
                    if (map.getMap(i, a)) {
                        zeroCol = false;
                        break;
                    }
                }
                if (zeroCol) {
                    component[a] = -2;
                }
            }
        }

        while (startingAtom < matomLength) {
            while (startingAtom < matomLength && component[startingAtom] != -1) {
                startingAtom++;
            }
            if (startingAtom >= matomLength) {
                break;
            }
            calculateComponentsSearch(startingAtom, actualComponent);
            actualComponent++;
        }
    }

    /**
     * This is a recursive depth-first fill that stops at any atom already labelled, including
     * those marked -2. Recursion depth grows with the size of the component.
     */
    protected void calculateComponentsSearch(int atom, int actualComponent) {
        if (component[atom] != -1) {
            return;
        }

        component[atom] = actualComponent;

        for (int i = 0; i < this.abonds[atom]; i++) {
            this.calculateComponentsSearch(this.bto[this.bondidx[atom] + i], actualComponent);
        }
    }

    protected void initQuery() throws SearchException {
        sub.initAtoms();
    }

    protected void initTarget() throws SearchException {
        initAtoms();
    }

    @Override
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        Hashtable<String, Boolean> ht = new Hashtable<String, Boolean>();
        for (int i = 0; i < getQuery().getAtomCount(); i++) {
            String key;
            boolean isFwdMatching;
            int esgt = sub.atoms[i].getStereoGroupType();
            if (esgt == 3) {
                key = "&" + sub.atoms[i].getStereoGroupNumber();
            } else if (esgt == 2) {
                key = "|" + sub.atoms[i].getStereoGroupNumber();
            } else {
                // Atoms in OR and AND stereo groups share one key per group number. Other atoms
                // count only when they carry real stereo and are not treated as absolute, and all
                // of those share the key "rel".
                if (!sub.hasAtomStereo || sub.atomStereo[i] == 0 || sub.atomStereo[i] == 64 || esgt == 1
                    || esgt == 0 && (searchOptions.isQueryAbsoluteStereo() || getQuery().isAbsStereo())) {
                    continue;
                }
                key = "rel";
            }
            if (!ht.containsKey(key)) {
                try {
                    if (sub.parity != null && parity != null) {
                        // The direction is decided only by the first atom seen for each key. When
                        // parities are missing or cannot be evaluated yet, forward matching is
                        // assumed.
                        isFwdMatching = (sub.parity[i] == parity[hit[i]]) == equalParities(i, hit[i]);
                    } else {
                        isFwdMatching = true;
                    }
                } catch (ParityCannotBeEvaluatedYetException e) {
                    isFwdMatching = true;
                }
                ht.put(key, isFwdMatching);
            }
        }
        return ht;
    }

    public boolean isFastSearch() {
        return isFastSearch;
    }

    public void setFastSearch(boolean fastSearch) {
        isFastSearch = fastSearch;
    }

    protected boolean isMultivalent(int targetAtom, boolean isTetrahedral) {
        int bNum = abonds[targetAtom];
        // Implicit H atoms count as bonds when hcount covers this atom. The limit is 4 bonds for
        // tetrahedral centres and 3 otherwise.
        bNum += hcountLength > targetAtom ? hcount[targetAtom] : 0;
        return isTetrahedral ? bNum > 4 : bNum > 3;
    }

    protected int[][] getSSR() {
        switch (searchOptions.getSSRType()) {
            case CSSR:
                return molecule.getCSSR();
            case SSSR:
                return molecule.getSSSR();
            default:
                return molecule.getSSSR();
        }
    }

    protected boolean isRingCountOk(int queryAtom, int targetAtom) {
        return sub.ringCount[queryAtom] == ringCount[targetAtom];
    }

    protected boolean isSmallestRingSizeOk(int queryAtom, int targetAtom) {
        // A query value of -1 means the smallest ring size is not constrained.
        return sub.smallestRingSize[queryAtom] == -1 ||
               sub.smallestRingSize[queryAtom] == smallestRingSize[targetAtom];
    }

    /**
     * For the query, when explicit H atoms are converted to H count, returns the H count
     * property adjusted with the explicit H count of the atom. The original value is
     * recorded in the "origHmissing" or "origH0" atom property.
     */
    private int modifyHCountWithExplicitH(MolAtom atom, int qProp) {
        if (_IAmTheQuery && convertExplHToHCount) {
            int atno = atom.getAtno();
            // For atomic numbers 137 and 138, the query property is returned unchanged.
            if (atno == 137 || atno == 138) {
                return qProp;
            }
            int hCount = atom.getExplicitHcount();
            if (hCount > 0) { // explicit H exists
                // A missing H count (-1) becomes the explicit H count. For other values the
                // explicit count is added, except for Daylight formats, where the value is kept as
                // it is.
                if (qProp == -1) {
                    atom.putProperty("origHmissing", "1");
                    return hCount; // convert -1 to number of explicit H
                }
                if (qProp == 0) {
                    atom.putProperty("origH0", "1");
                }
                if (!MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat())) {
                    return hCount + qProp;
                }
            }
        }
        return qProp;
    }

}
