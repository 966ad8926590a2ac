package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.sss.search.ratom.HeavyMatchFirstSorter;
import beldetia.sss.search.ratom.QueryModifier;
import beldetia.struc.Molecule;

/**
 * Search for queries with undefined R-atoms. The query is modified
 * before a substructure search and each hit found is extended to the
 * groups matched by the undefined R-atoms; these hits are returned
 * one by one.
 */
public class UndefinedRAtomSearch extends Search {

    // searcher for the modified query with modified search options
    private AromatizedSearch molSearch = new AromatizedSearch();

    /**
     * Turns the query with undefined R-atoms into a searchable query and maps each hit to its
     * matched groups.
     */
    private QueryModifier queryModifier = new QueryModifier();

    // stores group hits that are returned one by one
    private HeavyMatchFirstSorter groupHitStore = new HeavyMatchFirstSorter();

    /**
     * True until the modified query is set on molSearch and the first plain hit is taken; any
     * change of target, query or options sets it again.
     */
    private boolean first = true;

    private Molecule query = null;

    private int[] exclude = null;


    public UndefinedRAtomSearch() {
        setOrdering();
        setModifiedOptions();
    }


    /**
     * Keep the lexical group ordering on a single match search.
     * Retains the numbering of the R-substituents for each R-nodes on the query.
     */
    public void setKeepGroupOrder(boolean keepGroupOrder) {
        queryModifier.setKeepGroupOrder(keepGroupOrder);
    }


    private void setOrdering() {
        // Heavy-first group ordering is used only when hit ordering is 1 and the undefined R-atom
        // mode is not 2.
        groupHitStore.setOrdering(searchOptions.getHitOrdering() == 1
                && searchOptions.getUndefinedRAtom() != 2);
    }


    private void setModifiedOptions() {
        // copy options, then set subgraph and order sensitive search,
        // do not do superstructure search

        SearchOptions modifiedOptions = new SearchOptions(2);
        // The inner search gets its own copy of the options, so the forced settings do not leak
        // into this object's options.
        searchOptions.clonecopyOptions(modifiedOptions);
        modifiedOptions.setSubgraphSearch(true);
        modifiedOptions.setOrderSensitiveSearch(true);
        modifiedOptions.setSuperstructureSearch(false);

        molSearch.setSearchOptions(modifiedOptions);
        molSearch.getSearchOptions().setMarkushEnabled(true);
        queryModifier.setSearchOptions(modifiedOptions,
                searchOptions.getSearchType() == 4);
    }


    @Override
    public void setTarget(Molecule mol) {
        setTarget(mol, null);
    }


    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        // Targets with multicenter atoms are rejected before any inner state is changed.
        if (ExpansionUtil.containsMulticenter(mol)) {
            throw new IllegalArgumentException("Query with undefined R-atom and target with multicenter is not allowed.");
        }
        molSearch.setTarget(mol, exclude);
        queryModifier.setTarget(mol, exclude);
        groupHitStore.setTarget(mol);
        first = true;
    }


    @Override
    public Molecule getTarget() {
        return molSearch.getTarget();
    }


    @Override
    public void setQuery(Molecule mol) {
        setQuery(mol, null);
    }


    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        // The query is not modified here; modify runs lazily on the first find, so options set
        // later still apply.
        query = mol;
        this.exclude = exclude;
        groupHitStore.setQuery(mol, exclude);
        first = true;
    }


    @Override
    public Molecule getQuery() {
        return query;
    }


    @Override
    public boolean isMatching() throws SearchException {
        return findFirstHit() != null;
    }


    @Override
    protected SearchHit findFirstHit() throws SearchException {
        first = true;
        return findNextHit();
    }


    @Override
    protected SearchHit findNextHit() throws SearchException {

        // On a fresh start the modified query is set and stored group hits are dropped; otherwise
        // stored group hits are returned before the inner search moves on.
        if (first) {
            molSearch.setQuery(queryModifier.modify(query, exclude),
                    queryModifier.modify(exclude));
            groupHitStore.clear();
        } else if (groupHitStore.peek() != null) {
            return new SearchHit(groupHitStore.pop());
        }

        SearchHit hit = null;

        // find groups one-by-one
        hit = first ? molSearch.findFirstHit() : molSearch.findNextHit();
        first = false;

        // One plain hit can give zero or more group hits; plain hits that give none are skipped.
        while (hit != null) {
            queryModifier.extendHitToGroups(groupHitStore, hit);
            if (groupHitStore.peek() != null) {
                return new SearchHit(groupHitStore.pop());
            } else {
                hit = molSearch.findNextHit();
            }
        }

        // After the inner search runs out, close may release group hits held back for ordering;
        // they are then returned one per call.
        groupHitStore.close();
        return groupHitStore.peek() != null ?
                new SearchHit(groupHitStore.pop()) : null;
    }


    @Override
    public void stop() {}


    /**
     * Options change the ordering and the inner search, so both are rebuilt and the search
     * restarts.
     */
    @Override
    public void setSearchOptions(SearchOptions options) {
        super.setSearchOptions(options);
        setOrdering();
        setModifiedOptions();
        first = true;
    }
}
