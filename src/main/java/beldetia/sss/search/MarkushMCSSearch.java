package beldetia.sss.search;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Query atoms may map to an extra imaginary target atom (imagIndex) instead of a real one, marking
 * them as left out of the common part. Each mapping has a penalty, and only hits strictly cheaper
 * than the best so far are accepted.
 */
public class MarkushMCSSearch extends HomologySGSearch {

    /**
     * the virtual atom index which is used to mark MCS atoms
     */
    private  int imagIndex = Integer.MAX_VALUE;
    /**
     * the best i.e. lowest penalty for query atom mappings
     */
    private long lowestPenalty = Long.MAX_VALUE;
    /**
     * array which contains graph union walking lengths. (a query atom's value is the graph union walking length of the corresponding input ligand)
     */
    private int[] graphUnionWalkLenV = null;
    /**
     * penalty which are assigned to mapping between query imaginary atom and target atom.
     */
    private final  int imagAtomPenalty=30;

     private ArrayList<SearchHit> hitList = null;
    private int lastHitInd = -1;

    private final boolean isCheckingCommutativity=false;
    /**
     * if the penalty reaches this proportion of the maximal penalty, the candidate is rejected
     */
    private final float maxPropOfNonMatched=0.3F;

    public MarkushMCSSearch() {
        isZeroLineProhibited = true;
    }

    @Override
    public void setQuery(Molecule mol) {
        init();
        super.setQuery(mol);
    }

    @Override
    public void setTarget(Molecule mol) {
        init();
        super.setTarget(mol);
    }

    @Override
    public void setSearchOptions(SearchOptions options) {
        super.setSearchOptions(options);
        // These settings are forced after every options change and override the caller's values.
        searchOptions.setSearchType(2);
        searchOptions.setKeepQueryOrder(true);
    }

    @Override
    protected SearchHit findFirstHit() throws SearchException {
        init();
        SearchHit hit=null;
        hitList = new ArrayList<SearchHit>();
        // Every accepted hit is cheaper than the one before, so the last hit is the best. It is
        // returned first, and findNextHit then walks backwards.
        while ((hit = super.findNextHit()) != null) {
            hitList.add(hit);
        }
        if (hitList.size() == 0) {
            return null;
        }
        lastHitInd = hitList.size() - 1;
        return hitList.get(lastHitInd);
    }

    @Override
    protected SearchHit findNextHit() throws SearchException {
        if (hitList == null) {
            // Without a prior findFirstHit, the search starts through findFirst0.
            return findFirst0();
        }
        // Stops after index 0 has been returned.
        if (lastHitInd>0) {
            return hitList.get(--lastHitInd);
        }
        return null;
    }

    @Override
    protected SearchHit[] findAllHits() throws SearchException {
        findFirstHit();
        SearchHit[] hits = new SearchHit[hitList.size()];
        for (int i = 0; i < hitList.size(); i++) {
            hits[i] = hitList.get(i);
        }
        return hits;
    }

    @Override
    protected void clearRowColumn(int qAtom, int tAtom) {
        // The imaginary column is never cleared, so any number of query atoms may map to it, as
        // with homology target atoms.
        boolean targetHgOrMCS = isHomologyAtom(tAtom) || tAtom == imagIndex;
        boolean queryHg = isOtherAtomHomology(qAtom);
        if (!queryHg) {
            map.clearRowExcept(qAtom, tAtom);
        }
        if (!targetHgOrMCS) {
            map.clearColumnExcept(qAtom, tAtom);
        }
    }

    @Override
    protected void initMaps() throws SearchException {
        // One target slot is appended for the imaginary atom before the map is built. With 10
        // target atoms, strAtoms becomes 11 and imagIndex becomes 10.
        strAtoms++;
        imagIndex = strAtoms - 1;
        super.initMaps();
    }

    private void init() {
        // Resetting the best penalty keeps hits from an earlier query or target from setting the
        // bar. Cached walk lengths depend on the target.
        lowestPenalty = Long.MAX_VALUE;
        graphUnionWalkLenV = null;
        hitList = null;
    }

    @Override
    protected boolean statCheck() {
        return true;
    }

    /**
     * always return true because imaginary atom is used to mark mcs atoms and not mean matching to hydrogen atoms
     */
    @Override
    protected boolean compareHydrogens(int queryAtom, int targetAtom) {
        return true;
    }

    @Override
    protected boolean compareAtoms(int queryAtom, int targetAtom) throws SearchException {
        // Any query atom may map to the imaginary atom.
        if (targetAtom == imagIndex) {
            return true;
        }
        return super.compareAtoms(queryAtom, targetAtom);
    }


    /**
     * @param t index of target atom
     * @return -1 for the target imaginary atom, otherwise the normal parent, that keeps target order logically intact
     */
    @Override
    protected int getUserDefParent(int t) {
      if (t == imagIndex) {
            return -1;
        }
      return  super.getUserDefParent(t);
    }

    @Override
    protected boolean isUnMappableHit(int i) {
        if (i == imagIndex) {
            return true;
        }
        return super.isUnMappableHit(i);
    }

    @Override
    public boolean canBeNonMapped(int currAtom) {
        // A query atom can stay unmapped only while the imaginary atom is still allowed for it.
        return map.getMap(currAtom, imagIndex);
    }

    /**
      * Same as the base method, but clears the candidate from the map if its penalty is too high.
      *
      * @param d depth of query dfs
      * @return true if there was an untried candidate node for the query node value of which is the d-th element of idx array
      */

     @Override
     protected boolean findNextSNforThisQN(int d) {
         if (super.findNextSNforThisQN(d))  {
              if (! isCommutativityOK()) {
                   map.clearMap(d, idx[d]);
               }
             // A candidate is kept only if the estimate is below the best hit and below 30% of the
             // all-imaginary cost. With 10 query atoms that limit is 10*30*0.3 = 90. A rejected
             // candidate is cleared from the map, but true is still returned.
             long penalty = getPenaltyOfMap();
             if (lowestPenalty > penalty && penalty < qryAtoms * imagAtomPenalty * maxPropOfNonMatched) {
                   return true;
               }
               map.clearMap(d, idx[d]);
               return true;
         }
         return false;
     }

    private boolean isCommutativityOK() {
        if (!isCheckingCommutativity) {
            return true;
        }
        return true;
    }

    @Override
    protected boolean isCompatibleIdx(int d) {
        //never mapped by the rest of the neighbors
        if (idx[d] == imagIndex) {
            return true;
        }
        return super.isCompatibleIdx(d);
    }

    /**
     * Filters tetrahedral check for atoms.
     *
     * @param ta1 index of first Tetrahedral atom.
     * @param ta2 index of second Tetrahedral atom.
     * @param ta3 index of third Tetrahedral atom.
     * @param ta4 index of fourth Tetrahedral atom.
     * @return true if check can be skipped
     */
    @Override
    protected boolean canSkipCTChecking(int ta1, int ta2, int ta3, int ta4) {
        if (ta2 == imagIndex || ta3 == imagIndex || ta1 == imagIndex || ta4 == imagIndex) {
            return true;
        }
        return super.canSkipCTChecking(ta1, ta2, ta3, ta4);
    }


    private long getPenaltyOfMap(){
        long penalty=0;
        // every penalty which are assigned to mapping between target and query atoms is added
        for (int i = 0; i < depth; i++) {
            // idx holds 1-based target indices for matched levels.
            penalty += getPenalty(idx[i] - 1);
        }
        //penalty for atom which is being mapped
        if (depth<sub.matomLength) penalty+=getPenalty(idx[depth]);
         //min penalty for atom which has not been mapped yet
        for (int i=depth+1;i<sub.matomLength;i++) {
            long atomPenalty=imagAtomPenalty;
            for (int t=0;t<matomLength;t++) {
                if (map.getMap(i,t)) {
                    long p=getPenalty(t);
                    if (p<atomPenalty) atomPenalty=p;
                }
            }
            penalty+=atomPenalty;
        }
        return penalty;
    }

    @Override
    protected boolean isValidHit(SearchHit hit) throws SearchException {
        long penalty=getPenaltyOfMap();
        // An equal penalty is rejected. The best is updated only when the base check also accepts
        // the hit.
        if (penalty >= lowestPenalty) {
            return false;
        }
        boolean validationRes = super.isValidHit(hit);
        if (validationRes) {
            lowestPenalty = penalty;
        }
        return validationRes;
    }

    /**
     * penalty which is assigned to mapping a query atom to the ith target atom
     *
     * @param i index of target atom
     * @return 30 for the imaginary atom, otherwise the graph union walk length of the ith target atom
     */
    private long getPenalty(int i) {
        if (i == imagIndex) {
            return imagAtomPenalty;
        }
        // Cached per target atom; -1 means not computed yet. A walk of 3 entries gives a penalty
        // of 2.
        if (graphUnionWalkLenV == null) {
            graphUnionWalkLenV = new int[matomLength];
            Arrays.fill(graphUnionWalkLenV, -1);
        }
        if (graphUnionWalkLenV[i] == -1) {
            int sgIndex = atomIdxInAtomsArray[i];
            graphUnionWalkLenV[i] = sg.getGraphUnionWalk(sgIndex).length - 1;
        }
        return  graphUnionWalkLenV[i];
    }

    /**
     * same as base method but neighbours may be mapped to homology atoms or to the imaginary atom;
     * the imaginary atom itself is never tested
     */
   @Override
   protected boolean testNode(int i, int j) throws SearchException {
        int qi, si, dep;
        int hashCode;
        boolean mapHasChanged = false, notFinishedBacktrack, found;

       // The imaginary atom has no neighbours, so it is not tested and the map stays unchanged.
       if (j == imagIndex) {
           return false;
       }
       qi = sub.bondidx[i];
        si = bondidx[j];
        /**
          * the m[i, j] of a query atom and target atom pair can be set to
          * 0 (false) if and only
          * 1) the two atoms have different number of adjacent atoms
          * OR
          * 2) there is no bijection between their neighbor atoms that
          * preserves bond types and makes each query neighbor atom map
          * to a target atom
          * the code below filters out some of the cases and, if necessary,
          * calls an algorithm for finding bijection whose complexity is
          * O(number of neighbors !), typically O(4!) since most atoms
          * have at most 4 neighbors
          */
        if (abonds[j] < 16) {
            // Query neighbour count * 16 + target neighbour count. One query neighbour with two
            // target neighbours gives 18. With 16 or more target neighbours, hashCode is -1 and
            // the general backtracking runs.
            hashCode = sub.abonds[i] * 16 + abonds[j];
        } else {
            hashCode = -1;
        }
        switch (hashCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // the query atom has no neighbor atoms
                return false;
            // Cases 17 to 20 have one query neighbour and one to four target neighbours. The pair
            // survives if any target neighbour bond fits or the query neighbour can map to
            // homology atom j.
            case 17:
                // if the query atom has one neighbor atom
                if (!areCompatibleBondsAndMapped(qi, si) && !isMappableToHomology(sub.bto[qi], j)) {
                    mapHasChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 18:
                // if the query atom has two neighbor atoms
                if (!areCompatibleBondsAndMapped(qi, si) &&
                        !areCompatibleBondsAndMapped(qi, si + 1) &&
                        !isMappableToHomology(sub.bto[qi], j)) {
                    mapHasChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 19:
                // if the query atom has three neighbor atoms
                if (!areCompatibleBondsAndMapped(qi, si) &&
                        !areCompatibleBondsAndMapped(qi, si + 1) &&
                        !areCompatibleBondsAndMapped(qi, si + 2) &&
                        !isMappableToHomology(sub.bto[qi], j)) {
                    mapHasChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 20:
                // if the query atom has four neighbor atoms
                if (!areCompatibleBondsAndMapped(qi, si) &&
                        !areCompatibleBondsAndMapped(qi, si + 1) &&
                        !areCompatibleBondsAndMapped(qi, si + 2) &&
                        !areCompatibleBondsAndMapped(qi, si + 3) &&
                        !isMappableToHomology(sub.bto[qi], j)) {
                    mapHasChanged = true;
                    map.clearMap(i, j);
                }
                break;
            default:
                // if no compatible and unused target atom is found for a query
                // atom then  the pair of these query and target atoms sets to 0
                dep = 0;
                notFinishedBacktrack = true;
                java.util.Arrays.fill(sub.ind, 0);
                java.util.Arrays.fill(usd, 0, usdLength, false);
                found = false;

                while (notFinishedBacktrack) {
                    if (dep < sub.abonds[i]) {
                        if (sub.ind[dep] < usdLength) {
                             // find Next Atom N for Neighbor
                            if (isMappableToHomology(sub.bto[qi+dep],j)) {
                                // usdLength is a marker for a neighbour mapped to homology or to
                                // the imaginary atom. After the decrement at the found step, it
                                // occupies slot usdLength-1, which hasOtherNeighNotMatchedToMCS
                                // checks for.
                                sub.ind[dep] = usdLength;
                                found=true;
                            } else {
                                found = false;
                                while (!found && sub.ind[dep] < abonds[j]) {
                                    found = !usd[sub.ind[dep]] &&
                                            areCompatibleBondsAndMapped(qi + dep, si + sub.ind[dep]) &&
                                            isCompatibleWithTheRest(dep, si, bto[si + sub.ind[dep]]);
                                    sub.ind[dep]++;
                                }
                            }
                             //neighbor which can be mapped to the imaginary atom
                            if (!found && map.getMap(sub.bto[qi + dep], imagIndex) &&
                                    hasOtherNeighNotMatchedToMCS(i,qi,dep,j)) {
                                sub.ind[dep] = usdLength;
                                found=true;
                            }
                        }
                        if (found) {
                            sub.ind[dep]--;
                            usd[sub.ind[dep]] = true;
                            dep++;
                        } else {
                            sub.ind[dep] = 0;
                            dep--;
                            if (dep >= 0) {
                                usd[sub.ind[dep]] = false;
                                sub.ind[dep]++;
                            } else {
                                map.clearMap(i, j);
                                mapHasChanged = true;
                                notFinishedBacktrack = false;
                            }
                        }
                    } else {
                        notFinishedBacktrack = false;
                    }
                }
        }
       // Once the pair is excluded, the homology matcher at j also refuses query atom i.
       if (!map.getMap(i, j) && isHomologyAtom(j)) {
           homologyMatchers[j].prohibitMatching(i);
       }
      return mapHasChanged;
    }

    private boolean hasOtherNeighNotMatchedToMCS(int q, int qi, int d, int t) {
        for (int n=0;n<sub.abonds[q];n++) {
              if ((sub.ind[n] != usdLength - 1 && n != d) || isMappableToHomology(sub.bto[qi + n],t)) {
                 return true;
              }
         }

        return false;
    }

    private boolean isMappableToHomology(int q, int t) {
        return isHomologyAtom(t) && map.getMap(q, t);
    }

    private boolean isMappableToMCSAtom(int q) {
        return map.getMap(q, imagIndex);
    }

    /**
     * checks that every matched query atom is still mapped to its target atom or to the imaginary atom
     */
    @Override
    protected boolean checkMapOfMatched() {
        for (int i = 0; i < depth; i++) {
            // A matched atom stays valid if its real target or the imaginary atom is still
            // allowed. Otherwise the zero line is flagged.
            if (!map.getMap(i, idx[i] - 1) && !isMappableToMCSAtom(i))  {
                foundZeroLineInMap = true;
                return false;
            }
        }
        return true;
    }
}
