package beldetia.sss.search;

import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

/**
 * This class extends <CODE>StructureSearch</CODE>. It performs fast substructure search between reaction queries and target molecules or reactions.
 * When searching for a reaction query in a reaction target, the substructure search containment rules are applied to the whole reaction. If a reaction query is to be searched in a reactant
 * molecule, the rules of the substructure search are extended with two additional rules: for every reactant in the reaction query there must be a corresponding target component which is a reactant;
 * this condition also holds for agents
 * and products.
 * The notation of reaction atom-mapping is taken into account as well.
 * @see StructureSearch
 *
 */
public class ReactionSearch extends StructureSearch {
    /**
     * Reactant number of the query.
     */
    private int queryReactantCount;
    /** Agent number of the query. */
    private int queryAgentCount;
    /** Product number of the query. */
    private int queryProductCount;
    /**
     * Reactant number of the target.
     */
    private int targetReactantCount;
    /** Agent number of the target. */
    private int targetAgentCount;
    /** Product number of the target. */
    private int targetProductCount;
    /**
     * Array of length of the query atom number which contains the component type indices of the query atoms.
     */
    private int query[];
    /** Length of the query array. */
    private int queryLength = -1;
    /**
     * Array of length of the target atom number which contains the component type indices of the target atoms.
     */
    private int target[];
    /** Indicates whether the target array, among other structures of
      * <CODE>ReactionSearch</CODE>, was created. */
    private boolean targetInitialized;
    /** Length of the target array. */
    private int targetLength = -1;
    /** Assigned array of the atom-maps of the <CODE>Atoms</CODE> of the query.*/
    private int queryMap[];
    /** Assigned array of the atom-maps of the <CODE>Atoms</CODE> of the target.*/
    private int targetMap[];
    /** Index of the other target atom having the same atom-map as the indexed target atom, or -1.*/
    private int targetMapPair[];
    /** Reaction stereo attributes of the mapped query atoms. */
    private int queryReactionStereo[];
    /** Reaction stereo attributes of the mapped target atoms. */
    private int targetReactionStereo[];
    /** Index of the other query atom having the same atom-map as the indexed query atom, or -1.*/
    private int queryMapPair[];
    /** Assigned array which contains the target component indices to each query
     * component. Indicates that the component types have matched.
     * If the corresponding element of the array is -1 this identity has not yet been established.
     */
    private int queryComponentPair[];
    /** Length of the queryComponentPair array. */
    private int queryComponentPairLength = -1;
    /** Reactor is used to determine the reaction stereo of target stereo centers without reaction stereo attribute. */
    private Reactor reactor;
    /** The target reaction is reacted by Reactor at the reaction stereo check of stereo centers.*/
    private Reaction reaction;
    /** StructureSearch is used to determine the reaction stereo of target stereo centers without reaction stereo attribute. */
    private StructureSearch searcher;

    /** Creates the query arrays.
     * @see StructureSearch#initQuery()
     */
    protected void initQuery() throws SearchException {
        // The query must be an RxnMolecule here; findFirst0 returns early only when the query is a
        // reaction and the target is not.
        RxnMolecule q = (RxnMolecule) super.getQuery();
        super.initQuery();
        // The per-atom query arrays are sized from the full atom count, since they are indexed by
        // the atom's position in the whole reaction.
        int ac = q.getAtomCount();
        int i;
        // Arrays are reallocated only when they must grow, so they can be longer than queryLength,
        // and only the first queryLength entries are meaningful.
        if (queryLength == -1 || queryLength < ac) {
            query = new int[ac];
            queryMap = new int[ac];
            queryMapPair = new int[ac];
            queryReactionStereo = new int[ac];
        }
        queryLength = ac;
        queryReactantCount = q.getReactantCount();
        queryAgentCount = q.getAgentCount();
        queryProductCount = q.getProductCount();
        // Component type indices run reactants first, then agents, then products; with 2
        // reactants, 1 agent and 1 product the single product gets index 3.
        int c = queryReactantCount + queryAgentCount + queryProductCount;
        if (queryComponentPairLength == -1 || queryComponentPairLength < c)
            queryComponentPair = new int[c];
        queryComponentPairLength = c;
        // query is indexed by the atom's position in the whole reaction, not by its position
        // inside the component.
        for (i = 0; i < queryReactantCount; i++) {
            Molecule m = q.getReactant(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++)
                query[q.indexOf(m.getAtom(j))] = i;
        }
        for (i = 0; i < queryAgentCount; i++) {
            Molecule m = q.getAgent(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++)
                query[q.indexOf(m.getAtom(j))] = queryReactantCount + i;
        }
        for (i = 0; i < queryProductCount; i++) {
            Molecule m = q.getProduct(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++)
                query[q.indexOf(m.getAtom(j))] =
                        queryReactantCount + queryAgentCount + i;
        }

        // initMapPair only fills entries still at -1, so reused arrays must be reset first or
        // pairs from the previous query would survive.
        for (i = 0; i < queryLength; i++) {
            queryMapPair[i] = -1;
            queryReactionStereo[i] = 0;
        }
        initMapPair(q, queryMap, queryMapPair, queryLength);
        // Reaction stereo is kept only for mapped atoms; unmapped atoms stay 0 and are skipped by
        // the stereo check in isValidHit.
        for (int k = 0; k < queryLength; k++) {
            MolAtom atom = q.getAtom(k);
            if (queryMap[k] > 0) {
                queryReactionStereo[k] = atom.getReactionStereo();
            }
        }
    }

    /**
     * Pairs each atom with a positive map to the earliest earlier atom with the same map, and
     * writes both directions; maps [3,0,3] give mapPair [2,-1,0]. Maps of 0 or below are never
     * paired, and mapPair must be reset to -1 before the call.
     */
    private void initMapPair(RxnMolecule r, int[] maps, int[] mapPair,
            int length) {
        for (int i = 0; i < length; i++) {
            MolAtom atom = r.getAtom(i);
            if (mapPair[i] == -1) {
                maps[i] = atom.getAtomMap();
                if (maps[i] > 0)
                    for (int j = 0; j < i; j++)
                        if (maps[i] == maps[j]) {
                            mapPair[i] = j;
                            mapPair[j] = i;
                            break;
                        }
            }
        }
    }

    /** Creates the target arrays.
     * @see StructureSearch#initTarget()
     */
    protected void initTarget() throws SearchException {
        RxnMolecule t = (RxnMolecule) super.getTarget();
        super.initTarget();
        int ac = t.getAtomCount();
        // targetMapPair is created only when unpaired map matching is off, and compareAtoms reads
        // it only in that case.
        if (targetLength == -1 || target.length < ac) {
            target = new int[ac];
            targetMap = new int[ac];
            targetReactionStereo = new int[ac];
            if (!searchOptions.isReactionUnpairedMapMatching())
                targetMapPair = new int[ac];
        }
        targetLength = ac;
        targetReactantCount = t.getReactantCount();
        targetAgentCount = t.getAgentCount();
        targetProductCount = t.getProductCount();
        int i;
        for (i = 0; i < targetReactantCount; i++) {
            Molecule m = t.getReactant(i);
            int c = m.getAtomCount();
            for (int j = 0; j < c; j++)
                target[t.indexOf(m.getAtom(j))] = i;
        }
        for (i = 0; i < targetAgentCount; i++) {
            Molecule m = t.getAgent(i);
            int c = m.getAtomCount();
            for (int j = 0; j < c; j++)
                target[t.indexOf(m.getAtom(j))] = targetReactantCount + i;
        }
        for (i = 0; i < targetProductCount; i++) {
            Molecule m = t.getProduct(i);
            int c = m.getAtomCount();
            for (int j = 0; j < c; j++)
                target[t.indexOf(m.getAtom(j))] =
                        targetReactantCount + targetAgentCount + i;
        }

        for (i = 0; i < targetLength; i++)
            targetReactionStereo[i] = 0;
        // targetMap is filled for every atom here, so a target atom's map is read even when
        // pairing is skipped.
        for (i = 0; i < targetLength; i++) {
            MolAtom atom = t.getAtom(i);
            targetMap[i] = atom.getAtomMap();
            if (targetMap[i] > 0) {
                targetReactionStereo[i] = atom.getReactionStereo();
            }
        }
        // Without unpaired map matching, each target atom needs to know its partner across the
        // arrow; compareAtoms rejects unpaired query maps on paired target atoms.
        if (!searchOptions.isReactionUnpairedMapMatching()) {
            if (targetMapPair == null || targetMapPair.length < ac)
                targetMapPair = new int[ac];
            for (int k = 0; k < targetLength; k++)
                targetMapPair[k] = -1;
            initMapPair(t, targetMap, targetMapPair, targetLength);
        }
        // Lets reactionStereoType skip initTarget; setTarget clears the flag again.
        targetInitialized = true;
    }

    /* ------------------ searching  -----------------------------*/
    /** Carries out a substructure search. If the query is a <CODE>RxnMolecule</CODE> object, the target must be a <CODE>RxnMolecule</CODE> too,
     * and the query's reactant, agent and product number should not be more than the target's. Otherwise it returns <CODE>null</CODE>.
     * @see Search#findFirst0()
     * @return the first <CODE>SearchHit</CODE> found or null if there was no hit
     */
    protected SearchHit findFirst0() throws SearchException {
        isHitArrayNeeded = true;
        // A reaction query cannot match a non-reaction target, and initTarget would fail its
        // RxnMolecule cast.
        if (getQuery() instanceof RxnMolecule) {
            if (!(getTarget() instanceof RxnMolecule))
                return null;
        }
        // initialize caches, and check coherencies:
        initQuery();
        initTarget();
        // The component count pre-check runs only when no target atom is excluded. Each query
        // component needs its own target component of the same type, so a query with 2 reactants
        // cannot match a target with 1.
        if (super.excludedTargetAtomCount() == 0)
            if (queryReactantCount > targetReactantCount
                    || queryAgentCount > targetAgentCount
                    || queryProductCount > targetProductCount)
                return null;
        return super.findFirst0();
    }

    /** Sets the target object.
     * @param mol the target molecule, which can be any <CODE>Molecule</CODE> or <CODE>RxnMolecule</CODE> object
     */
    public void setTarget(Molecule mol) {
        super.setTarget(mol);
        // The cached target arrays belong to the previous target until initTarget runs again.
        targetInitialized = false;
    }

    /** Checks if the searched hit is a valid match between the structures.
     * @param searchHit the hit which will be checked
     * @see StructureSearch#isValidHit(SearchHit)
     */
    protected boolean isValidHit(SearchHit searchHit) throws SearchException {
        if (!super.isValidHit(searchHit))
            return false;
        // hit[i] is the target atom for query atom i.
        int[] hit = searchHit.getSingleHit();
        int i;
        //checks if the the reactant, agent and product numbers are set correctly
        for (i = 0; i < queryComponentPairLength; i++)
            queryComponentPair[i] = -1;
        // Builds a one-to-one map from query components to target components: all atoms of one
        // query component must land in a single target component, and no two query components may
        // share one.
        for (i = 0; i < queryLength; i++) {
            int h;
            // Math.abs(Integer.MIN_VALUE) stays negative, so that entry is handled separately and
            // mapped to atom 0. The two other listed values are skipped, and other negatives are
            // taken by absolute value.
            if (hit[i] == Integer.MIN_VALUE)
                h = 0;
            else if (hit[i] == -2147483641 || hit[i] == -2147483646)
                continue;
            else
                h = Math.abs(hit[i]);
            int qc = queryComponentPair[query[i]];
            int tc = target[h];
            if (qc == -1) {
                for (int j = 0; j < queryComponentPairLength; j++)
                    if (queryComponentPair[j] == tc)
                        return false;
                queryComponentPair[query[i]] = tc;
            } else {
                if (target[h] != qc)
                    return false;
            }
        }
        //check the reaction stereo of the reactant atoms
        for (i = 0; i < queryLength; i++)
            if (query[i] < queryReactantCount) {
                // Only reactant atoms with a positive reaction stereo attribute and a map partner
                // are checked.
                if (queryReactionStereo[i] <= 0 || queryMapPair[i] == -1)
                    continue;
                // The second target atom is the hit of the query atom's map partner, so the target
                // pair follows the query mapping.
                if (reactionStereoType(hit[i], hit[queryMapPair[i]]) !=
                        queryReactionStereo[i])
                    return false;
            }
        return true;
    }

    /** Compares the type of query and target component.
     * @param i index of query atom
     * @param j index of target atom
     * @return <CODE>true</CODE> if query and target atom belongs to the same component type, otherwise <CODE>false</CODE>
     */
    private boolean compareComponentTypes(int i, int j) {
        // Compares component kinds, not identities; with 2 reactants and 1 agent, index 2 is an
        // agent and 3 or more are products.
        if (query[i] < queryReactantCount)
            return target[j] < targetReactantCount;
        else if (query[i] < queryReactantCount + queryAgentCount)
            return target[j] >= targetReactantCount &&
                    target[j] < targetReactantCount + targetAgentCount;
        else
            return target[j] >= targetReactantCount + targetAgentCount;
    }

    /** Compares the nodes of a query graph to the respective nodes of a target graph with Atom comparison operators which involve the substructure search rules and the atom-map matching.
     * @param queryAtom index of the query atom
     * @param targetAtom  index of the target atom with which the comparison has to be done
     * @return <CODE>true</CODE> if there is match, otherwise <CODE>false</CODE>
     */
    protected boolean compareAtoms(int queryAtom, int targetAtom)
            throws SearchException {
        int qi = sub.atomIdxInAtomsArray[queryAtom];
        int ti = atomIdxInAtomsArray[targetAtom];
        if (queryAtom < sub.atomIdxInAtomsArrayLength &&
                targetAtom < atomIdxInAtomsArrayLength)
            if (qi != -1 && ti != -1) {
                if (!compareComponentTypes(qi, ti))
                    return false;
            }
        // Atoms outside the index table or marked -1 count as unmapped, with map 0, and skip the
        // component type test above.
        int qm = (queryAtom >= sub.atomIdxInAtomsArrayLength || -1 ==
                qi)?
                0 : queryMap[qi];
        int tm = (targetAtom >= atomIdxInAtomsArrayLength || -1 ==
                ti)?
                0 : targetMap[ti];
        // A mapped query atom whose map is paired must land on a mapped target atom. When unpaired
        // matching is off, an unpaired query map may not land on a paired target map.
        if (0 != qm) {
            if (0 == tm && ti != -1) {
                if (queryMapPair[qi] != -1)
                    return false;
            }
            if (queryMapPair[qi] == -1 &&
                    !searchOptions.isReactionUnpairedMapMatching())
                if (tm != 0) {
                    if (targetMapPair[ti] != -1)
                        return false;
                }
        }
        return super.compareAtoms(queryAtom, targetAtom);
    }

    /** Returns the reaction stereo attribute of the specified target atom, or determines its actual reaction stereo by reacting the target.
     * @param i index of the target atom which reaction stereo has to be examined
     * @param j index of its mapped pair atom
     * @return 0 no stereo chemistry information,
     * 1 inverts the configuration,
     * 2 retains the configuration
     */
    public int reactionStereoType(int i, int j) throws SearchException {
        // This is public and can be called before any search, so the target arrays are built on
        // demand.
        if (!targetInitialized)
            initTarget();
        // A stored attribute wins; only 0 triggers deriving the stereo by running the reaction.
        int result = targetReactionStereo[i];
        if (result != 0) {
            return result;
        }
        RxnMolecule t = (RxnMolecule) super.getTarget();
        // For a reaction inside an RgMolecule the work, including setReactionStereo below, is done
        // on a clone.
        if (t.getParent() != null && t.getParent() instanceof RgMolecule)
            t = (RxnMolecule) t.clone();
        MolAtom ratom = t.getAtom(i);
        int rparity = t.getLocalParity(i);
        int ratomstereo = StructureSearch.getAtomStereo(ratom, rparity);
        // Unless both atoms give atom-stereo value 32, no reaction stereo is derived and 0 is
        // returned.
        if (ratomstereo != 32)
            return 0;
        MolAtom patom = t.getAtom(j);
        int pparity = t.getLocalParity(j);
        int patomstereo = StructureSearch.getAtomStereo(patom, pparity);
        if (patomstereo != 32)
            return 0;

        Molecule reactants[] = new Molecule[targetReactantCount];
        for (int r = 0; r < targetReactantCount; r++)
            reactants[r] = t.getReactant(r);

        // The reactant atom is marked as retaining. If the computed product then matches the drawn
        // product the result is retain (2), otherwise invert (1). The previous attribute is
        // restored afterwards.
        int oldStereo = ratom.getReactionStereo();
        ratom.setReactionStereo(2);

        // Reactor, Reaction and searcher are created once and reused across calls.
        if (reactor == null)
            reactor = new Reactor();
        if (reaction == null)
            reaction = new Reaction();

        Molecule[] products = null;
        try {
            reaction.setReaction(t);
            reactor.setReaction(reaction);
            reactor.setReactants(reactants);
            products = reactor.react();
        } catch (ReactionException e) {
            throw new SearchException(
                    "Error during reaction processing: " + e);
        } finally {
            ratom.setReactionStereo(oldStereo);
        }
        if (searcher == null)
            searcher = new StructureSearch();
        // Converts j's component type index to a product index; with 2 reactants and 1 agent, type
        // 4 gives product 1. This assumes j lies in a product.
        int p = target[j] - targetReactantCount - targetAgentCount;
        searcher.setQuery(t.getProduct(p));
        // The drawn product serves as query and the computed one as target.
        searcher.setTarget(products[p]);
        if (searcher.isMatching())
            result = 2;
        else
            result = 1;
        return result;
    }

    /** Checks whether the last matched query atom and target atom are compatible, also regarding the atom-map pairing.
     *@param d index of the current compatible atoms.
     * @return <CODE>true</CODE> if the atoms are compatible, otherwise <CODE>false</CODE>
     */
    protected boolean isCompatibleIdx(int d) {
        int lastQAtom = d; // const
        int lastTAtom = idx[d]; // var
        if (!super.isCompatibleIdx(d))
            return false;
        int origQAtom = -1;
        int qMapPair = -1;
        int qMapPairMatch = -1;
        // search the queryMapPair
        if (lastQAtom < sub.atomIdxInAtomsArrayLength &&
                (origQAtom = sub.atomIdxInAtomsArray[lastQAtom]) != -1 &&
                (qMapPair = queryMapPair[origQAtom]) != -1) {
            // Applies only once the map partner's match is known. The current target atom must
            // then carry the same nonzero map as the partner's target, so a query pair across the
            // arrow maps onto a target pair.
            if (qMapPair <= origQAtom && (qMapPairMatch =
                    atomIdxInAtomsArray
                            [-1 +
                            idx[sub.idxAtomInMatomArray[qMapPair]]]) != -1) {
                int origTAtom = -1;
                if ((origTAtom = atomIdxInAtomsArray[lastTAtom]) >= 0) {
                    // qMapPair is already matched atom
                    if (targetMap[origTAtom] == 0 ||
                            targetMap[origTAtom] != targetMap[qMapPairMatch])
                        return false;
                }
            }
        }
        return true;
    }

    /** Adds the reacting center comparator. */
    protected void createMolComparators() {
        super.createMolComparators();
        // Added after the inherited comparators.
        addComparator(new ReactingCenterComparator());
    }
}
