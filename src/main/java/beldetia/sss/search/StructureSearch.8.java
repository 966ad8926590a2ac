package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import java.util.ArrayList;

class StructureSearch extends Search {

    /*
    * Molecule graph of the target, the internal representation
    */
    int[] matom;
    protected int matomLength = -1;
    int[] isotope;//TODO: better not !!use!! at all?

    SearchMap map;

    protected int[] idx; // idx[i] - 1: target atom currently mapped onto query atom i
    protected boolean[] usd;
    protected int usdLength = -1;//TODO: do we need this var?
    MolAtom[] atoms;
    int atomsLength = -1;
    int[] atomIdxInAtomsArray;
    int[] abonds;  // number of abonds for each matom
    int[] bondidx; // bondidx[i]: for the i<th> matom: beginning index in array "bto" of the neighbors
    int[] bto; // bto[bondidx[i] + k];  for the i<th> matom: k<th> neighbor


//TODO: AY: check all int array variables and think about their structures
    // TODO: maybe I should count indexes differently in order to use short[] instead of int[]
    int[] acharge;

    private int steps = -1;

    private boolean hasAtomStereo;
    //TODO: fill it + reduce if several atoms belong to a group
    //TODO: if hasPrimitiveAtom then fill this array
    private int[] stereoGroupNumber;

    protected int strAtoms = 0;     // atoms in the Target Molecule
    int qryAtoms = 0;  // atoms in the Query Molecule
    protected StructureSearch sub;
    int depth;

    protected int[] chneib = new int[10];

    protected boolean foundZeroLineInMap = false;
    // LO: If false, the decision about empty map should be postponed to another time (probably later on in the actual refine process).
    boolean isZeroLineProhibited = true; //TODO: set this value for both ends instead of true

    /*
    * Connected component indexes of each query fragment (usually every structure is one component)
    */
    protected int[] component = null;

    /*
     * Reference to the Molecule object which contains information about molfile
     */
    protected Molecule molecule;
    private boolean optHasUserComparators = false;
    private boolean optIsExactStereoMatching = false;
    private boolean isTetrahedralStereoSearch = true;
    private boolean isFastSearch = true;
    InitializationIndicator targetInit = new InitializationIndicator();
    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1;
    boolean needToRepeatChiralCheck = false;

    //TODO: AY: it might worth instantiating it in the Malloc class...
    private int[] lPCount;
    private boolean hasLP;
    ArrayList<MolComparator> usedMolComparators = null;
    MolComparator[] userDefinedComparators = null;


    MoleculeMatcher[] moleculeMatchers;


    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException() {
            super();
        }

        ParityCannotBeEvaluatedYetException(String m) {
            super(m);
        }
    }

    private final boolean equalParities(int i, int t) throws ParityCannotBeEvaluatedYetException {
        if (setChiralNeighbors(i)) {
            return MolAtom.isSameParityClass(sub.chneib[0], sub.chneib[1], sub.chneib[2], sub.chneib[3],
                    this.chneib[0], this.chneib[1], this.chneib[2], this.chneib[3]);
        } else {
            throw new ParityCannotBeEvaluatedYetException();
        }
    }

    protected boolean testChiralityInTheMiddle(int d) {
        if (!optIsExactStereoMatching && !sub.hasAtomStereo) {
            return true;
        }
        if (!isTetrahedralStereoSearch) {
            return true;
        }
        // Finds the first chiral query atom whose check waits for atom d. This relies on
        // chiralAtomWaitsFor being sorted so that equal entries are contiguous.
        int index = ArrayTools.binarySearchForFirst(sub.chiralAtomWaitsFor, d, 0, sub.chiralAtomsLenght - 1);
        if (index >= 0) {
            // Temporarily stores idx[d] in 1-based form, so that idx[d] - 1 yields the current
            // target while the check runs. It is restored on every return path.
            idx[depth]++;
            //LO: chirality can be only checked when the first waiting atom processed.
            for (; index < sub.chiralAtomsLenght; index++) {
                if (sub.chiralAtomWaitsFor[index] == d) {
                    int chiralAtom = sub.chiralAtoms[index];
                    if (!compareChiralities(chiralAtom, idx[chiralAtom] - 1)) {
                        idx[depth]--;
                        return false;
                    }
                } else {
                    break;
                }
            }
            idx[depth]--;
        }
        return true;
    }
    /**
     * This method checks the correctness of the actual hit: component grouping, chirality, stereo groups
     * and the comparators are tested against the previously mapped atoms.
     * @return false we can cut off this search branch
     * 			true otherwise
     */
    protected boolean isCompatibleIdx(int d) {
        int idx_d = 0;
        int compDT = 0, compIT = 0;
        boolean foundComponent = false;
        // True when the query has no component-level grouping, or when atom d is ungrouped. In
        // both cases no grouping constraint needs to be found for d.
        boolean foundCLGComponent = ((sub.componentLevelGrouping==null) || (sub.componentLevelGrouping[d] == -1));

        if (d != 0) {
            idx_d = idx[d];
            // Target atoms beyond the grouping array count as ungrouped (-1).
            if (componentLevelGroupingLength > idx_d) {
                compDT = componentLevelGrouping[idx_d];
            } else {
                compDT = -1;
            }
            for (int i = 0; i < d; i++) {
                // Earlier query atoms hold their target 1-based, while idx[d] is still 0-based at
                // this point.
                int idx_i = idx[i] - 1;

                if (targetInit.isComponentNumberNeeded && !foundCLGComponent) {
                    if (componentLevelGroupingLength > idx_i) {
                        compIT = componentLevelGrouping[idx_i];
                    } else {
                        compIT = -1;
                    }
                    // Query atoms in the same group must land in the same target group. Once one
                    // such pair matches, the remaining atoms are not rechecked.
                    if (sub.componentLevelGrouping[d] == sub.componentLevelGrouping[i]) {
                        if (compIT != compDT) {
                            return false;
                        } else {
                            foundCLGComponent = true;
                        }
                    }
                    // Query atoms in different non-ungrouped groups must not share a target group.
                    if ((sub.componentLevelGrouping[d] != sub.componentLevelGrouping[i])
                            && ((sub.componentLevelGrouping[i] != -1) && (sub.componentLevelGrouping[d] != -1))) {
                        if (compDT == compIT) {
                            return false;
                        }
                    }
                }

                // Only in the non-fast search: query atoms in the same connected component must
                // map into the same target component. One matching earlier atom is enough.
                if (!isFastSearch && !foundComponent && (sub.component[d] == sub.component[i])) {
                    if (component[idx_d] != component[idx_i]) {
                        return false;
                    } else {
                        foundComponent = true;
                    }
                }
            }
            // if this query atom is in the middle of a chirality compare -> test partial chirality
            if (!testChiralityInTheMiddle(d)) {
                return false;
            }
            if (hasAtomStereo && optIsExactStereoMatching) {
                if ((sub.hasAtomStereo) && (sub.stereoGroupNumber[d] != -1)) {
                    int qSGNd = sub.stereoGroupNumber[d];
                    int qSGTd = sub.stereoGroupType[d];
                    for (int i = 0; i < d; i++) {
                        // Query atoms with the same stereo group type but different group numbers
                        // must not map into one target stereo group.
                        if ((sub.stereoGroupType[i] == qSGTd) && (sub.stereoGroupNumber[i] != qSGNd)) {
                            int idx_i = idx[i] - 1;
                            if (stereoGroupNumber[idx_i] == stereoGroupNumber[idx_d]) {
                                return false;
                            }
                        }
                    }
                }
            }
            if (usedMolComparators != null) {
                // Comparators read idx as 1-based for positions 0 to d, so idx[d] is bumped before
                // the calls and undone on every exit.
                idx[d]++;
                int mcNo = usedMolComparators.size();
                for (int i=0;i<mcNo;i++) {
                    MolComparator mc = usedMolComparators.get(i);
                    if (!mc.compareHit(this.idx,d+1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
            if (optHasUserComparators) {
                idx[d]++;
                // User comparators run in reverse array order. The first one that rejects ends the
                // check.
                for (int i=userDefinedComparators.length-1;i>=0;i--) {
                    if (!userDefinedComparators[i].compareHit(this.idx,d+1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
        }
        return true;
    }

    /**
     * This method try to find the next appropriate mapping (used in hit enumeration/next hit)
     * @return true if a new mapping is found, false otherwise
     */
    protected boolean findNextSNforThisQN(int d) {
        //LO: All inherited structureSearch classes use the same method to find new mapping.
        boolean inSearch = true;
        while (inSearch) {
            if (idx[d] < strAtoms) {
                // Moves to the next true cell in row d whenever the current target is unmapped or
                // incompatible. When none is left, idx[d] is set to strAtoms, which ends the loop
                // with false.
                if (!map.getMap(d, idx[d]) || !isCompatibleIdx(d)) {
                    int nextTrue = map.getNextTrue(d, idx[d] + 1);
                    if (nextTrue == -1) {
                        idx[d] = strAtoms;
                    } else  {
                        idx[d] = nextTrue;
                    }
                } else {
                    //idx[d] is compatible, return true
                    return true;
                }
            } else {
                inSearch = false;
            }
        }
        //idx[d] is out of range, return false
        return false;
    }

    /**
     * This is the method of Refine part of the algorithm
     * LO: This is implementation covers for all inherited search classes.
     * @return
     * 		true, if the map has changed
     * 		false, if the map is unchanged or a query atom has no potential atom mapping left
     */
    protected boolean refine() throws SearchException {
        // Adds a rough cost for this refine pass to the step counter: remaining query atoms times
        // target atoms, divided by 500 and rounded to nearest. Example: 10 query atoms left and
        // 100 target atoms give (1000 + 250) / 500 = 2 steps.
        steps += ((qryAtoms - depth) * strAtoms + 250) / 500;
        boolean isMapChanged = false;
        IntVector queryQueue = new IntVector();
        IntVector targetQueue = new IntVector();

        for (int queryAtomInd = 0; queryAtomInd < qryAtoms; queryAtomInd++) {
            // Assumes the row is all zero until a surviving cell is seen. A row with no true cell
            // at all keeps the flag true.
            foundZeroLineInMap = true; // LO: await that there is a non-zero row in the target mapping.
            for (int targetAtomInd = map.getNextTrue(queryAtomInd, 0);
                 targetAtomInd < strAtoms && targetAtomInd != -1;
                 targetAtomInd = map.getNextTrue(queryAtomInd, targetAtomInd + 1)) {
                // Test mapping between query atom "i" and target atom "j".
                boolean isZeroed = testNode(queryAtomInd, targetAtomInd);
                isMapChanged = (isZeroed) || isMapChanged;

                if (foundZeroLineInMap && !isZeroed) {
                    foundZeroLineInMap = false;
                }
            }
            // A query atom with no possible target left means no hit can exist on this branch, so
            // refining stops early when that is prohibited. The map may already have been partly
            // cleared at that point.
            if (foundZeroLineInMap && isZeroLineProhibited) {
                /* LO: the map already changed and this direction is prohibited */
                return false;
            }
        }
        // Both queues are empty here, so this call does no work as written. Only pairs queued by
        // addNeighbourCartesian would be processed.
        refineForNeighbours(queryQueue, targetQueue);
        isMapChanged = refineForHomologies() || isMapChanged;

        isMapChanged = refineByMatchers() || isMapChanged;
        return isMapChanged;
    }


    private void refineForNeighbours(IntVector queryQueue, IntVector targetQueue) throws SearchException {
        // Pairs are taken from the end of both queues together. The two vectors must always be
        // pushed in step so that matching positions hold a query/target pair.
        while (!queryQueue.isEmpty()) {
            int queryAtomInd = queryQueue.removeLast();
            int targetAtomInd = targetQueue.removeLast();
            if (map.getMap(queryAtomInd, targetAtomInd)) {
                boolean isZeroed = testNode(queryAtomInd, targetAtomInd);
                if (isZeroed) {
                    addNeighbourCartesian(queryAtomInd, targetAtomInd, queryQueue, targetQueue);
                }
            }
        }
    }

    /**
     * Queues every query neighbour against every target neighbour. Example: 3 query and 4 target
     * neighbours add 12 pairs. Duplicates are possible and are filtered only by the map check when
     * they are dequeued.
     */
    private void addNeighbourCartesian(int queryAtomInd, int targetAtomInd, IntVector queryQueue, IntVector targetQueue) {
        int[] tNeigh = getNeighbours(targetAtomInd);
        int[] qNeigh = sub.getNeighbours(queryAtomInd);
        for (int qInd : qNeigh) {
            for (int tInd : tNeigh) {
                queryQueue.add(qInd); //LO: somewhat lowering performance by adding all the element.
                targetQueue.add(tInd);
            }
        }
    }

    /**
     * Calls the refine process of each molecule matcher
     * @return true, if any map changed, false otherwise
     */
    private boolean refineByMatchers() {
        boolean isMapChanged = false;
        for (MoleculeMatcher matcher : moleculeMatchers) {
            isMapChanged |= matcher.refine();
        }
        return isMapChanged;
    }
    /**
     * @return
     * 		Currently returns always false
     */
    protected boolean refineForHomologies() throws SearchException {
        return false;
    }

    protected void clearAmbiguousHits() {
    }

    boolean isMappable(int i) {
        for (int q = 0; q < sub.matomLength; q++) {
            if (map.getMap(q, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Query bond and target bond's atoms are mapped and bonds are compatible
     */
    protected final boolean areCompatibleBondsAndMapped(int queryBond, int targetBond) throws SearchException {
        return map.getMap(sub.bto[queryBond], bto[targetBond]) && compareBonds(queryBond, targetBond);
    }

    /**
     * Go through all query atoms in the map row i
     * @param i query mol - atom index
     * @param j target mol - atom index
     * @return
     * 		true, if any map cell changed to 0
     * 		false otherwise
     */
    protected boolean testNode(int i, int j) throws SearchException {
        boolean isMapChanged = false;
        int qi = sub.bondidx[i];		// query node index
        int si = bondidx[j];			// target node index
        int hashCode;
        // Encodes query degree times 16 plus target degree into a single switch key. Example:
        // query degree 2 and target degree 3 give 35. Target degrees of 16 or more force -1, the
        // default branch, so the key stays unambiguous.
        if (abonds[j] < 16) {
            hashCode = sub.abonds[i] * 16 + abonds[j];
        } else {
            hashCode = -1;
        }
        switch (hashCode) {
            // A query atom with no bonds has no neighbour constraint, so the cell is never cleared
            // here.
            case 0: //0*0
            case 1: //0*1
            case 2: //0*2
            case 3: //0*3
            case 4: //0*4
            case 5: //0*5
            case 6: //0*6
            case 7: //0*7
            case 8: //0*8
                return false;
            // Keys 17 to 20 cover a single query bond. The cell survives if any one target bond is
            // compatible and leads to an atom that is still mappable.
            case 17: //1*1
                if (!areCompatibleBondsAndMapped(qi, si)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 18: //1*2
                if (!areCompatibleBondsAndMapped(qi, si)
                        && !areCompatibleBondsAndMapped(qi, si + 1)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 19: //1*3
                if (!areCompatibleBondsAndMapped(qi, si)
                        && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 20: //1*4
                if (!areCompatibleBondsAndMapped(qi, si)
                        && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2)
                        && !areCompatibleBondsAndMapped(qi, si + 3)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            // Two query bonds against two target bonds: either the straight or the crossed pairing
            // must work. The atom check on the two target neighbours applies in both pairings.
            case 34: //2*2
                if (!((areCompatibleBondsAndMapped(qi, si) &&
                        areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                        (areCompatibleAtoms(bto[si], bto[si + 1]))) ||
                        (areCompatibleBondsAndMapped(qi, si + 1) &&
                                areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si], bto[si + 1])))) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            // Two query bonds against three target bonds: tries every ordered choice of two
            // distinct target bonds, first bond first, stopping at the first pairing that fits.
            case 35:
                //2*3
                //check unambiguous bond assignments
                boolean found = false;
                if (areCompatibleBondsAndMapped(qi, si) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                                areCompatibleAtoms(bto[si], bto[si + 1])) ||
                        (areCompatibleBondsAndMapped(qi + 1, si + 2) &&
                                areCompatibleAtoms(bto[si], bto[si + 2])))) {
                    found = true;
                } else if (areCompatibleBondsAndMapped(qi, si + 1) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si + 1], bto[si])) ||
                        (areCompatibleBondsAndMapped(qi + 1, si + 2) &&
                                areCompatibleAtoms(bto[si + 1], bto[si + 2])))) {
                    found = true;
                } else if (areCompatibleBondsAndMapped(qi, si + 2) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si + 2], bto[si])) ||
                        (areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                                areCompatibleAtoms(bto[si + 2], bto[si + 1]))))
                    found = true;
                if (!found) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            // Any other degree pair, including query degree above target degree and target degree
            // of 16 or more, goes here. It runs a backtracking search for an injective assignment
            // of query bonds to target bonds.
            default:
                int dep = 0;
                boolean notFinishedBacktrack = true;

                // Resets the per-query-bond cursor and the used flags for target bonds. Both are
                // shared arrays and would otherwise carry state from the previous call.
                for (int m = 0; m < sub.indLength; m++) {
                    sub.ind[m] = 0;
                }
                for (int m = 0; m < usdLength; m++) {
                    usd[m] = false;
                }
                while (notFinishedBacktrack) {
                    if (dep < sub.abonds[i]) {
                        found = false;
                        // Advances the cursor for query bond dep until it finds an unused target
                        // bond that is compatible and mapped. The cursor ends one past the
                        // matching bond.
                        while (!found && sub.ind[dep] < abonds[j]) {
                            found = !usd[sub.ind[dep]]
                                    && areCompatibleBondsAndMapped(qi + dep, si + sub.ind[dep])
                                    && isCompatibleWithTheRest(dep, si, bto[si + sub.ind[dep]]);
                            sub.ind[dep]++;
                        }
                        if (found) {
                            // Steps back onto the matching bond, marks it as used, and descends to
                            // the next query bond.
                            sub.ind[dep]--;
                            usd[sub.ind[dep]] = true;
                            dep++;
                        } else {
                            sub.ind[dep] = 0;
                            // When no target bond is left for this query bond, the previous choice
                            // is released and the search moves past it. Backtracking below 0 means
                            // no complete assignment exists, so the cell is cleared.
                            if (--dep >= 0) {
                                usd[sub.ind[dep]] = false;
                                sub.ind[dep]++;
                            } else {
                                map.clearMap(i, j);
                                isMapChanged = true;
                                notFinishedBacktrack = false;
                            }
                        }
                    } else {
                        // Every query bond has a distinct target bond, so the cell is kept.
                        notFinishedBacktrack = false;
                    }
                }
        }
        return isMapChanged;
    }

    protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom) {
        return true;
    }

    protected boolean areCompatibleAtoms(int i, int j) {
        return true;
    }

    /**
     * Maps the ith q-node neighbors onto t-node
     * This method can be used from the MoleculeMatcher.
     *
     * i - q node index
     */
    protected boolean setChiralNeighbors(int i) {
        // Builds matching neighbour lists in sub.chneib (query) and chneib (target) for the parity
        // test. It returns false when parity cannot be decided yet.
        int ncq = sub.abonds[i];	// number of bonds of the query atom
        int bondIndex = sub.bondidx[i];
        // In case of lone pairs the neighbour set from molfile molecule
        if ((sub.hasLP || hasLP) && isLPStereoCentre(i)) {
            try {
                // Sets an appropriate neighbour set. The corresponding method builds up information from molfile molecule.
                return setChiralNeighboursFromMolecule(i);
            } catch (ParityCannotBeEvaluatedYetException e) {
                return false;
            }
        }
        for (int k = 0; k < ncq; k++) {
            // Where can we find the k-th neighbor of the query atom.
            int neib = sub.bto[bondIndex + k];
            // If the neighboring atom evaluated after the central atom then the
            // stereo center has to be left unmapped and it doesn't care.
            if ((neib > depth) || (k >= 10)) {
                return false;
            }
            // If neighbor atom is hidden but matching on it needs needs it's hydrogen
            // neighbors explicitly, than we set neihbour value as Integer.MAX_VALUE
            //XXX: produce better solution
            sub.chneib[k] = sub.isPlainH(neib) ? Integer.MAX_VALUE : neib;
            // Where can we find the matching target atom.
            neib = idx[neib] - 1;
            chneib[k] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
        }
        // This part is in work regarding to the chirality problem caused by the
        // addition of "implicit explicit hydrogen" (implicit hydrogen that can be
        // mapped onto a hydrogen atom).
        if (ncq == 3) {	// 3-coordinate
            sub.chneib[3] = Integer.MAX_VALUE;
            int ncs = abonds[idx[i] - 1];	// number of bonds of the target atom
            if (ncs == 4) {  // 4-coordinate -> we have to find out explicit hydrogen
                bondIndex = bondidx[idx[i] - 1];
                for (int k = 0; k < 4; k++) {
                    int neib = bto[bondIndex + k];
                    // check if neighbor can be found in the first 3 neighbors
                    boolean found = false;
                    for (int j = 0; j < 3 && !found; j++) {
                        found = chneib[j] == neib;
                    }
                    if (!found) {	// found the 4th neighbor whose index is neib
                        chneib[3] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
                        return true;
                    }
                }
                return true;
            }
            chneib[3] = Integer.MAX_VALUE;  // symbolic value for the implicit hydrogen
        }
        return true;
    }



    protected boolean setChiralNeighboursFromMolecule(int i) throws ParityCannotBeEvaluatedYetException {
        MolAtom qca = sub.atoms[sub.atomIdxInAtomsArray[i]];
        int ncq = setQueryChiralNeighboursFromMolecule(sub.molecule, qca);
        if (ncq < 3) {
            return false;
        }
        MolAtom tca = atoms[atomIdxInAtomsArray[(idx[i] - 1)]];
        try {
            int nct = setTargetChiralNeighboursFromMolecule(ncq, sub.molecule, qca, molecule, tca);
            if (nct == 4) {
                return true;
            } else {
                return false;
            }
        } catch (SearchException e) {
            e.printStackTrace();  //TODO: AY: think of proper handling here
            return false;
        }
    }

    protected int setTargetChiralNeighboursFromMolecule(int nqn, Molecule qMol, MolAtom qAtom,
                                                        Molecule tMol, MolAtom tAtom)
            throws SearchException, ParityCannotBeEvaluatedYetException {
        for (int i = 0; i < nqn; i++) {
            // Integer.MAX_VALUE marks hydrogen and 2147483646 marks a lone pair. Both are copied
            // through unchanged rather than being mapped.
            if (sub.chneib[i] == Integer.MAX_VALUE) {
                chneib[i] = Integer.MAX_VALUE;
                continue;
            } else if (sub.chneib[i] == 2147483646) {
                chneib[i] = 2147483646;
                continue;
            }
            int qNeighInternalIdx = sub.idxAtomInMatomArray[sub.chneib[i]];
            if (qNeighInternalIdx < 0) {
                // The query neighbour has no internal index, so no target neighbour can be derived
                // for it.
                throw new SearchException(
                        "Could not assign chiral neighbor: (neighbor " + i +
                                " of query atom " + qMol.indexOf(qAtom) + " is missing.");
            }
            chneib[i] = atomIdxInAtomsArray[(idx[qNeighInternalIdx] - 1)];
        }
        addImplHChiralNeighbours(nqn, tAtom, tMol);
        return 4;
    }

    protected void addImplHChiralNeighbours(int nqn, MolAtom tAtom, MoleculeGraph tMol) throws ParityCannotBeEvaluatedYetException {
        // This part is in work regarding to the chirality problem caused by the
        // addition of "implicit explicit hydrogen" (implicit hydrogen that can be
        // mapped onto a hydrogen atom).
        if (nqn == 3) {
            // implicit or hydrogen
            int tBondCount = tAtom.getBondCount();
            // A three-bonded target centre gets H in the fourth slot when it has implicit
            // hydrogen, and the lone-pair marker otherwise.
            if (tBondCount == 3) {
                if (tAtom.getImplicitHcount() >= 1) {
                    chneib[3] = Integer.MAX_VALUE;
                } else {
                    chneib[3] = 2147483646;
                }
            } else if (tBondCount == 4) {

                /*
                 * LO: Go through the 4 explicit neighbor and search whether the
                 * third neighbor belongs to them.
                 *
                 * WARNING: it searches for the first neighbor which is not
                 * already a neighbor in for the query atom. It doesn't check if
                 * those atom are really the same.
                 */
                for (int k = 0; k < 4; k++) {
                    //There is a potential neighbour.
                    MolAtom tna = tAtom.getLigand(k);
                    int neib = tMol.indexOf(tna);
                    boolean found = false;
                    for (int j = 0; j < 3 && !found; j++) {
                        found = chneib[j] == neib;
                    }
                    if (!found) {
                        if (MoleculePropertiesUtil.isPlainH(tna)) {
                            chneib[3] = Integer.MAX_VALUE;
                        } else if (tna.getAtno() == 130) {		// is LP?
                            chneib[3] = 2147483646;
                        } else {
                            chneib[3] = neib;
                        }
                        return;
                    }
                }
                return;
            } else {
                /* LO: This case should never happen, but in case it does something went wrong. */
                throw new ParityCannotBeEvaluatedYetException(nqn + "");
            }
        }
    }

    protected int setQueryChiralNeighboursFromMolecule(Molecule mol, MolAtom atom) {
        int ncq = atom.getBondCount();
        for (int k = 0; k < ncq; k++) {
            MolAtom qna = atom.getLigand(k);
            final int qneib = mol.indexOf(qna);
            int qneibInternal = sub.idxAtomInMatomArray[qneib];
            // If the neighboring atom evaluated after the central atom then the
            // stereo center has to be left unmapped and it doesn't care.
            if ((qneibInternal > depth) || (k >= 10)) {
                return -1;
            }
            // If neighbor atom is hidden but matching on it needs its hydrogen
            // neighbors explicitly, than we set neighbour value as Integer.MAX_VALUE
            //XXX: produce better solution
            if (MoleculePropertiesUtil.isPlainH(qna)) {
                sub.chneib[k] = Integer.MAX_VALUE;
            } else if (qna.getAtno() == 130) {	// is LP?
                sub.chneib[k] = 2147483646;
            } else {
                sub.chneib[k] = qneib;
            }
        }
        if (ncq == 3) {	// 3-coordinate
            sub.chneib[3] = Integer.MAX_VALUE;
        }
        return ncq;
    }


    private int findLPNeighbor(MolAtom ma) {
        int bondCount = ma.getBondCount();
        for (int i = 0; i < bondCount; ++i) {
            MolAtom n = ma.getLigand(i);
            if (n.getAtno() == 130) {
                return molecule.indexOf(n);
            }
        }
        return -1;
    }

    private boolean isLPStereoCentre(int i) {
        int j = idx[i] - 1;
        // Both the query atom and its mapped target must carry lone pairs before the
        // Molecule-based neighbour path is used.
        if (sub.lPCount == null || sub.lPCount[i] == 0 || lPCount == null || lPCount[j] == 0) {
            return false;
        }

        MolAtom qma = sub.atoms[sub.atomIdxInAtomsArray[i]];
        MolAtom tma = atoms[atomIdxInAtomsArray[j]];
        if (sub.hasXLP(qma) || hasXLP(tma)) {
            return true;
        }
        return false;
    }

    private boolean hasXLP(MolAtom ma) {
        return findLPNeighbor(ma) != -1;
    }

    final boolean isPlainH(int i) {
        // Plain hydrogen here means atomic number 1 with no isotope and no charge.
        return (matom[i] == 1)
                && (isotope[i] == 0)
                && (acharge[i] == 0);
    }


    /**
     * LO: Compares the optically active atoms of the query and target structure. If any atom fails to match the search is considered to be failed.
     * @return false if any chirality check fails, true otherwise
     */
    private boolean testChirality() throws SearchException{
        if (!optIsExactStereoMatching && !sub.hasAtomStereo) {
            return true;
        }
        if (!isTetrahedralStereoSearch) {
            return true;
        }
        for (int i = 0; i < qryAtoms; i++) {
            if (!compareChiralities(i,idx[i] - 1)) {
                return false;
            }
        }
        // SMARTS atom trees are re-evaluated against the full hit only when a chiral recheck was
        // flagged.
        if (sub.smartsAtomTrees != null && needToRepeatChiralCheck) {
            for (int i = 0; i < qryAtoms; i++) {
                if (sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]] != null) {
                    if (!SmartsAtomMatcher.evaluateSmartsAtomTree(sub, sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]], i, this, idx[i] - 1)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    boolean isNewOrderedHit(ArrayList<SearchHit> list, SearchHit searchHit) {
        // Duplicates are filtered only in order-sensitive search when the query has explicit H and
        // the target atom count differs from its internal count. Otherwise every hit is treated as
        // new.
        if (searchOptions.isOrderSensitiveSearch() && sub.hasExplicitHydrogen && atomsLength != matomLength) {
            int[] actHit = searchHit.getSingleHit();
            for (int i = 0; i < list.size(); i++) {
                boolean sameAsThisHit = true;
                int[] listElem = list.get(i).getSingleHit();
                for (int j = 0; j < actHit.length; j++) {
                    if (actHit[j] != listElem[j]) {
                        sameAsThisHit = false;
                        break;
                    }
                }
                if (sameAsThisHit) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    boolean isNewHitIgnoreOrder(ArrayList<SearchHit> list, SearchHit searchHit) {
        final int[] actHit = searchHit.getSingleHit();
        for (int i = 0; i < list.size(); i++) {
            int[] listElem = list.get(i).getSingleHit();
            boolean sameAsThisHit = true;
            for (int j = 0; j < actHit.length; j++) {
                // Treats two hits as equal when each contains every atom of the other, regardless
                // of order. Hits are assumed to have the same length.
                if (!ArrayTools.foundInArray(listElem, actHit[j]) || !ArrayTools.foundInArray(actHit, listElem[j])) {
                    sameAsThisHit = false;
                    break;
                }
            }
            if (sameAsThisHit) {
                return false;
            }
        }
        return true;
    }
}
