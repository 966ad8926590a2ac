package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search class which converts the target and query molecules according to the
 * selected aromatization method before searching.
 *
 * This class is a dispatcher which will choose the appropriate searcher based on the
 * parameters.
 */
class AromatizedSearch extends Search implements SimpleSearcher {

    private static enum SearchMode {
        UNKNOWN_SEARCH_MODE,
        SUBSTRUCTURE_SEARCH_MODE,

        RGROUP_SEARCH_MODE,
        REACTION_SEARCH_MODE,
        MARKUSH_SEARCH_MODE,
        MARKUSH_DUPLICATE_SEARCH_MODE,
        MARKUSH_HOMOLOGY_SEARCH_MODE,
        HOMOLOGY_QUERY_SEARCH_MODE,
        UNDEFINED_RATOM_SEARCH_MODE,
        MARKUSH_MCS_SEARCH_MODE,
    }

    private SearchMode searchMode = SearchMode.UNKNOWN_SEARCH_MODE;

    private boolean queryInitialized = false;
    private boolean targetInitialized = false;
    private boolean parametersInitialized = false;
    private boolean searcherInitialized = false;

    private Molecule target, query;

    private int[] excludedTargetAtoms = null;
    private int[] excludedQueryAtoms = null;

    private RgSearch rgSearch = null;
    private Search reactionSearch = null;

    private StructureSearch structureSearch = null;
    private MarkushSGSearch markushSearch = null;
    private StructureSearch markushPerfectSearch = null;
    private HomologySGSearch markushHomologySearch = null;
    private HomologySGSearch markushHomologyQuerySearch = null;
    private UndefinedRAtomSearch undefinedRAtomSearch = null;
    private MarkushMCSSearch markushMCSSearch = null;

    public Search searcher = null;

    private boolean prevSuperstructureSearch = false;

    private String filteringExpression = null;
    private SearchContext filteringContext = null;
    private ChemJEP filteringJEP = null;
    private Evaluator filteringEvaluator = null;
    private int filteringLevel = 0;
    private boolean filteringOK = true;
    private boolean filterInitialized = false;

    private SearchEnumerator molEnum = null;
    private Molecule nextQuery = null;

    enum AromatizationMethod {
        NONE(0), BASIC(1), GENERAL(2), LOOSE(3), AMBIGUOUS(5);

        private int code;

        AromatizationMethod(int code) {
            this.code = code;
        }

        /**
         * Codes map directly to the method's code values, and 4 is not valid. An unknown code
         * throws IllegalArgumentException.
         */
        static AromatizationMethod fromInt(int code) {
            for(AromatizationMethod type : AromatizationMethod.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid aromatization method: "+code);
        }
    }

    AromatizationMethod aromatizationMethod = AromatizationMethod.NONE;

    private File evaluatorConfig = null;



    protected boolean isOrigTargetMayBeMarkush = true;

    private Molecule nonAromatizedTarget = null;

    private boolean isQueryEnumerable = false;

    private boolean findFirstState = true;

    private String licenseEnvironment = "";

    private static final Logger logger = Logger.getLogger(AromatizedSearch.class.getName());

    private boolean isTautomerDuplicateFiltering = false;

    private Molecule enumQuery;


    private int elapsedTime = 0;


    private boolean enumerationEnabled = true;

    private boolean keepUndefRgroupOrder = false;

    /**
     * Constructor.
     */
    public AromatizedSearch() {}

    /**
     * Sets the target molecule.
     * @param mol The target molecule.
     */
    public void setTarget(Molecule mol) {
        // A null target is passed to the searcher right away, on the query side in superstructure
        // mode, because standardizeTarget() and setTargetOnSearcher() would dereference it.
        if (mol == null) {
            nonAromatizedTarget = mol;
            target = mol;
            if (searcher != null) {
                if (searchOptions.isSuperstructureSearch()) {
                    searcher.setQuery(mol);
                } else {
                    searcher.setTarget(mol);
                }
            }
        } else {
            nonAromatizedTarget = mol.getSimplifiedMolecule();
            // Non-null targets are aromatized lazily in initSearch(), so repeated setTarget calls
            // without a search do no aromatization.
            target = null; // We wait till setTargetOnSearcher() or standardizeTarget() below
        }
        // No matches can remain from the previous target.
        clearMatch();
        excludedTargetAtoms = null;
        targetInitialized = false;
        findFirstState = true;
    }

    /**
     * Sets the target molecule and the atoms that should be excluded from
     * generating matches.
     * @param mol The target molecule.
     * @param exclude The atom indices that should be excluded. Null means
     *   no excluded atoms.
     */
    public void setTarget(Molecule mol, int[] exclude) {
        setTarget(mol);
        // This must come after setTarget(mol), which resets the excluded atoms to null.
        excludedTargetAtoms = exclude;
    }

    /**
     * Gets the target molecule.
     * @return The target molecule.
     */
    public Molecule getTarget() {
        return nonAromatizedTarget;
    }

    /**
     * Sets the query molecule.
     * @param mol The query molecule.
     */
    public void setQuery(Molecule mol) {
        query = mol != null ? mol.getSimplifiedMolecule() : null;
        resetPreconditions();
    }

    private void resetPreconditions() {
        // No matches can remain from the previous query.
        clearMatch();
        excludedQueryAtoms = null;
        queryInitialized = false;
        findFirstState = true;
    }

    /**
     * Sets the query molecule and the atoms that should be excluded from
     * generating matches.
     * @param mol The query molecule.
     * @param exclude The atom indices that should be excluded. Null means
     *   no excluded atoms.
     */
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
        // This must come after setQuery(mol), which resets the excluded atoms to null.
        excludedQueryAtoms = exclude;
    }

    /**
     * Gets the query molecule.
     * @return The query molecule.
     */
    public Molecule getQuery() {
        return query;
    }

    /**
     * This method sets the aromatization method.
     * @param aromatizationCode code of the aromatization method (0, 1, 2, 3 or 5)
     * @see Molecule#aromatize(int)
     */
    void setAromatizationMethod(int aromatizationCode) {
        AromatizationMethod method = AromatizationMethod.fromInt(aromatizationCode);
        this.aromatizationMethod = method;
    }

    /**
     * Sets the evaluator config file
     *
     * @param config
     */
    public void setFilterConfig(File config) throws SearchException {
        evaluatorConfig = config;
    }

    /**
     * Sets the filtering expression.
     * @param filteringExpression The new filtering expression.
     */
    public void setFilter(String filteringExpression) throws SearchException {
        this.filteringExpression = filteringExpression;
        // new filter expression may refer queries, we need to reset it!
        filteringLevel = 0;
        filteringContext = null;
        filteringJEP = null;
        filterInitialized = false;
    }

    /**
     * Gets the filtering expression or null if there isn't any.
     * @return The filtering expression or null if there isn't any.
     */
    public String getFilter() {
        return filteringExpression;
    }

    /**
     * Copies the given options into the search options.
     * @param options
     */
    public void setSearchOptions(MolSearchOptions options) {
        // Only a change in hit-includes-R-nodes forces the options to be re-pushed here. Other
        // option changes are caught by the dirty flag in initSearch().
        if (options.isHitIncludesRNodes() != searchOptions.isHitIncludesRNodes()) {
            parametersInitialized = false;
        }
        options.clonecopy(searchOptions);
    }

    /**
     * Returns the current enumerated query if there is one, otherwise the query.
     *
     * @return the matching query structure
     */
    public Molecule getMatchingQuery() {
        if (searchOptions.isSuperstructureSearch()) {
            return query;
        } else {
            if (nextQuery != null) {
                return nextQuery;
            }
            return query;
        }
    }

    /**
     * @return the matching target structure
     */
    public Molecule getMatchingTarget() {
        if (searchOptions.isSuperstructureSearch()) {
            if (nextQuery == null) {
                return target;
            } else {
                return nextQuery;
            }
        } else {
            return target;
        }
    }

    /**
     * Adds a new layer of comparator.
     * (See {@link MolSearchOptions}.
     *
     * @param mc the new layer
     */
    public void addComparator(MolComparator mc) {
        searchOptions.addUserComparator(mc);
    }

    /**
     * Removes the specified comparator.
     *
     * @param mc comparator to remove
     */
    public void removeComparator(MolComparator mc) {
        searchOptions.deleteUserComparator(mc);
    }

    /**
     * Clears all layers.
     */
    public void clearComparators() {
        searchOptions.deleteAllUserComparators();
    }

    /**
     * Tautomer search mode 1 needs aromatized molecules, so NONE is upgraded to GENERAL. An
     * explicitly chosen method is kept.
     */
    private void checkTautomerStandardization() {
        if (searchOptions.getTautomerSearch() == 1 &&
                this.aromatizationMethod == AromatizationMethod.NONE) {
            this.aromatizationMethod = AromatizationMethod.GENERAL;
        }
    }

    /**
     * @return true if there is at least one filterexpression
     */
    protected boolean hasFilter() {
        return hasHitFilter() || filteringExpression != null;
    }

    /**
     * @return true if the filter expression has to be evaluated on each hit
     */
    protected boolean hasHitFilter() {
        return filteringLevel == 3;
    }

    /**
     * Checks if there is an occurence of the query in the target molecule.
     * @return true if there is an occurence of the query in the target molecule.
     * @throws SearchException
     * @throws UnsupportedQueryException
     */
    public boolean isMatching() throws SearchException {
        boolean enumOk;
        long startTime;

        // With any filter, matching goes through findFirst() so the filter is applied. The direct
        // searcher.isMatching() path below ignores filters.
        if (hasFilter()) {
            return findFirst() != null;
        }

        if (initSearch()) {
            enumOk = isEnumInitializedOk();
            if (!enumOk) return enumOk;
            try {
                do {
                    startTime = changeSearchersTimeoutByElapsed();
                    if (searcher.isMatching()) {
                        return true;
                    }
                    incrementElapsedTime(startTime);
                } while (stepEnumeration());
            } finally {
                resetElapsedTime();
            }
        }
        return false;
    }

    /**
     * Finds the first hit (match) between the query and the target molecule and
     * returns information about it.
     * @return The first hit if there is any or null if there isn't and error happens.
     * @throws SearchException
     */
    public SearchHit findFirstHit() throws SearchException {
        findFirstState = false;
        SearchHit hit = null;
        if (initSearch()) {
            hit = findNextFilteredHit(true);
        }
        return hit;
    }

    /**
     * Finds the following hit (match) between the query and the target molecule
     * and returns information about it.
     * @return The next hit if there is any or null if there isn't and error happens.
     * @throws SearchException
     */
    public SearchHit findNextHit() throws SearchException {
        SearchHit hit = null;
        if (initSearch()) {
            // findFirstState is true right after a new query or target, so the first findNextHit()
            // call acts as findFirstHit(), which includes enumeration setup.
            hit = findNextFilteredHit(findFirstState);
        }
        findFirstState = false;
        return hit;
    }

    /**
     * Finds all hits (matches) between the query and the target.
     * @return An array of all the existing hits if there is no error and null otherwise.
     * @throws SearchException
     */
    public SearchHit[] findAllHits() throws SearchException {
        SearchHit[] hits = null;
        if (initSearch()) {
            ArrayList<SearchHit> v = new ArrayList<SearchHit>();
            // This loop restarts enumeration through findFirstHit(). An empty result gives null,
            // not an empty array.
            for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit()) {
                v.add(hit);
            }
            if (v.size() > 0) {
                hits = new SearchHit[v.size()];
                hits = v.toArray(hits);
            }
        }
        return hits;
    }

    /**
     * Stops the current search.
     */
    @Override
    public void stop() {
        if (searcher != null) {
            searcher.stop();
        }
    }

    private SearchHit findNextFilteredHit(boolean first) throws SearchException {
        SearchHit hit = null;
        if (filteringOK) {

            if (first) {
                boolean enumOk = isEnumInitializedOk();
                if (!enumOk) return null;
            }

            hit = findNextEnumeratedHit(first);
            if (hasHitFilter()) {
                // This loop ends because filter() accepts a null hit, which marks that there are
                // no more hits.
                while (!filter(hit)) {
                    hit = findNextEnumeratedHit(false);
                }
            }
        }
        return hit;
    }




    /**
     * A fresh enumerator is created on every call, so each isMatching() or first-hit search
     * restarts enumeration from the first enumerated query. If the enumerator yields nothing, the
     * result is false, which means no match at all.
     */
    private boolean isEnumInitializedOk() throws SearchException {
        boolean enumOk = true;
        if (isQueryEnumerable) {
            try {
                molEnum = new SearchEnumerator(getEnumerationOption(), enumQuery);
                setStoringNonEnumIfNeeded();
                if (molEnum.hasMoreElements()) {
                    nextQuery = molEnum.nextElement();
                    nextQuery = aromatize(nextQuery, true); /*query aromatized?*/
                    standardizeNonEnum();
                    setEnumerated();
                } else {
                    enumOk = false;
                    molEnum = null;
                    nextQuery = query;
                }
            } catch (IllegalArgumentException e) {
                throw new UnsupportedQueryException("Error enumerating query molecule", e);
            }
        } else {
            molEnum = null;
        }

        return enumOk;
    }

    /**
     * The non-enumerated original is kept for each enumerated query only when vague bond level is
     * at least 2 and sp hybridization checking is on.
     */
    private void setStoringNonEnumIfNeeded() {
        if (searchOptions.getVagueBondLevel() >= 2
            && searchOptions.getCheckSpHyb()) {
            molEnum.setOrigNeeded(true);
        }
    }

    /**
     * The original kept by the enumerator must be aromatized in the same way as the enumerated
     * query so the two stay comparable.
     */
    private void standardizeNonEnum() throws SearchException {
        if (molEnum != null && molEnum.isOrigNeeded()
            && nextQuery.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnum = (Molecule)nextQuery.getPropertyObject("nonEnumeratedMol");
            nonEnum = aromatize(nonEnum, true);
            nextQuery.setPropertyObject("nonEnumeratedMol", nonEnum);
        }
    }

    /**
     * @param molecule the molecule to aromatize
     * @param isQuery true when aromatize query molecule
     * @return the aromatized molecule, or the given one if no aromatization is set
     * @throws SearchException
     */
    private Molecule aromatize(final Molecule molecule, final boolean isQuery) throws SearchException {
        Molecule newMol = molecule;

        if (aromatizationMethod == AromatizationMethod.NONE) {
            return newMol;
        }
        // In duplicate search (type 5) the query takes the target path, so it gets Markush
        // aromatization when it is a Markush molecule.
        if (isQuery && searchOptions.getSearchType() != 5) {
            // the query is cloned before aromatization
            newMol = (Molecule)molecule.clone();
            newMol.aromatize(aromatizationMethod.code);
        } else {
            newMol = aromatizeTarget(molecule);
        }
        return newMol;
    }

    /**
     * Aromatizes the target.
     *
     * Markush aromatization is used when the target is Markush and Markush
     * search is enabled.
     * @param molecule The molecule to aromatize
     */
    private Molecule aromatizeTarget(final Molecule molecule) throws SearchException {
        Molecule newMol;

        // A Supergraph is returned as is, without cloning or aromatizing.
        if (molecule instanceof Supergraph) {
            return molecule; /* It is already prepared. */
        } else if (searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(molecule)) {
            MarkushAromata ma = new MarkushAromata();
            newMol = (Molecule)molecule.clone();
            int[][] ambigRings = ma.aromatize(newMol);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Markush aromatization: ambiguous rings: ");
                for (int[] vector : ambigRings) {
                    logger.finer(Arrays.toString(vector));
                }
            }
        } else {
            newMol = (Molecule)molecule.clone();
            newMol.aromatize(aromatizationMethod.code);
        }
        return newMol;
    }

    private SearchHit findNextEnumeratedHit(boolean first) throws SearchException {
        long startTime;
        SearchHit hit = null;

        try {
            do {
                startTime = changeSearchersTimeoutByElapsed();

                if (first) {
                    hit = searcher.findFirstHit();
                    first = false;
                } else {
                    hit = searcher.findNextHit();
                }
                incrementElapsedTime(startTime);

                if (hit != null) {
                    return hit;
                }
            } while (stepEnumeration());
        } finally {
            resetElapsedTime();
        }

        return null;
    }

    private void resetElapsedTime() {
        elapsedTime = 0;
    }

    private void incrementElapsedTime(long startTime) {
        elapsedTime += (System.currentTimeMillis() - startTime);
    }

    /**
     * The timeout limit covers the whole enumeration, not each enumerated query. Each subsearch
     * gets the configured limit minus the time already spent. For example, a 10000 ms limit with
     * 3500 ms used on earlier enumerated queries leaves the next subsearch 6500 ms.
     */
    private long changeSearchersTimeoutByElapsed() {
        long startTime;
        startTime = System.currentTimeMillis();
        // elapsedTime can exceed the configured limit, so the value passed here can be zero or
        // negative.
        searcher.getSearchOptions().setTimeoutLimitMilliseconds(
                searchOptions.getTimeoutLimitMilliseconds() - elapsedTime);
        return startTime;
    }

    /**
     * This moves to the next enumerated query and returns false when there is no enumerator or it
     * is exhausted, which ends the hit loops.
     */
    private boolean stepEnumeration() throws SearchException {
        if (molEnum != null && molEnum.hasMoreElements()) {
            // Setting up next query in Searcher
            nextQuery = molEnum.nextElement();
            nextQuery = aromatize(nextQuery, true); /*query aromatized?*/
            standardizeNonEnum();
            setEnumerated();
            return true;
        } else {
            return false;
        }
    }

    private void setEnumerated() throws SearchException {
        int[] exQ;
        // In superstructure mode the enumerated molecule comes from the user's target, so its
        // excluded atoms are the target's.
        if (searchOptions.isSuperstructureSearch()) {
            exQ = excludedTargetAtoms;
        } else {
            exQ = excludedQueryAtoms;
        }

        setNextQueryInSearcher(exQ);

        if (searchOptions.verbose) {
            try {
                //debug
                System.err.println("Next enumerated: " +
                    MolExporter.exportToFormat(nextQuery, "cxsmarts"));
            } catch (IOException e) {
                try {
                    System.err.println("Next enumerated: " +
                        MolExporter.exportToFormat(nextQuery, "mrv"));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The query of search is already initialized, We use nextQuery as a searcher's query.
     * Prepares the next enumerated query, and sets into Searcher.
     *
     * @param exQ the excluded atoms in enumerated nextQuery molecule
     * @throws SearchException
     */
    private void setNextQueryInSearcher(int[] exQ) throws SearchException {
        Molecule searcherQuery;
        searcherQuery = nextQuery;
        // Setting the query on the subsearcher clears its prematch, so the prematch arrays are
        // saved and written back after each enumerated query is installed. Without this, every
        // enumerated query after the first would lose the user's initial atom pairs.
        int savePreMatchLength = searcher.preMatchLength;
        int[] savePreMatchQueryAtoms = searcher.preMatchQueryAtoms;
        int[] savePreMatchTargetAtoms = searcher.preMatchTargetAtoms;

        searcher.setQuery(searcherQuery, exQ);

        searcher.preMatchLength = savePreMatchLength;
        searcher.preMatchQueryAtoms = savePreMatchQueryAtoms;
        searcher.preMatchTargetAtoms = savePreMatchTargetAtoms;
    }

    /**
     * @param queryParam
     * @param targetParam
     * @param searchOptionsParam
     * @param isOrigTargetMayBeMarkush
     * @return the search mode to use
     */
    private static SearchMode selectSearchMode(Molecule queryParam,
                                               Molecule targetParam,
                                               MolSearchOptions searchOptionsParam,
                                               boolean isOrigTargetMayBeMarkush)
            throws SearchException {
        int st = searchOptionsParam.getSearchType();
        int undefRAtom = searchOptionsParam.getUndefinedRAtom();

        // Search type 8 always uses Markush MCS search, before any other check.
        if (searchOptionsParam.getSearchType() == 8) {
            return SearchMode.MARKUSH_MCS_SEARCH_MODE;
        }
        Molecule q;
        // The side that may hold query features is the query in substructure search and the target
        // in superstructure search.
        if (! searchOptionsParam.isSuperstructureSearch()) {
            q = queryParam.getSimplifiedMolecule();
        } else {
            q = targetParam.getSimplifiedMolecule();
        }
        boolean markushEnabled = searchOptionsParam.isMarkushEnabled();

        if (searchOptionsParam.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(q)) {
            if (markushEnabled && isMarkushTarget(targetParam)) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not supported for " +
                    "Markush search. Please choose any atom option for undefined R-atom matching.");
            }
            if (st != 5 &&
                ! searchOptionsParam.isExactQueryAtomMatching()) {
                return SearchMode.UNDEFINED_RATOM_SEARCH_MODE;
            } else {
                // An undefined R-atom option of 2 is downgraded to 0 when the group search cannot
                // be used. Note that this changes the caller's options object.
                if (undefRAtom == 2) {
                    searchOptionsParam.setUndefinedRAtom(0);
                } else {
                    if (st == 5) {
                        throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent " +
                            "with duplicate search.");
                    } else if (searchOptionsParam.isExactQueryAtomMatching()) {
                        throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent " +
                            "with exact query atom matching.");
                    }
                }
            }
        }

        if (markushEnabled && (st == 2
                               || st == 4
                               || st == 7)
            && isMarkushTarget(targetParam)) {

            boolean qHasHomology = HomologyConstants.containsHomology(q);
            boolean tHasHomology = HomologyConstants.containsHomology(targetParam);
            if (! tHasHomology && ! qHasHomology) {
                return SearchMode.MARKUSH_SEARCH_MODE;
            }
            if (undefRAtom == 3
                || undefRAtom == 4) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for " +
                        "Markush homology search.");
            }
            if (undefRAtom == 2) {
                searchOptionsParam.setUndefinedRAtom(0);
            }
            boolean handleQHomology = searchOptionsParam.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
            // A Markush target that has only homology features can still use R-group search when
            // the query is an R-group query.
            if (isRgSearchMode(q, handleQHomology) && ! isMarkushMoleculeExceptHomology(targetParam)) {
                return SearchMode.RGROUP_SEARCH_MODE;
            } else {
                return SearchMode.MARKUSH_HOMOLOGY_SEARCH_MODE;
            }
        }

        // Markush duplicate search applies to either side being Markush, but only when the
        // original target may be Markush.
        if (st == 5 && isOrigTargetMayBeMarkush &&
                (Supergraph.isMarkushMolecule(targetParam) || Supergraph.isMarkushMolecule(queryParam))) {
            if (undefRAtom == 3
                || undefRAtom == 4) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for " +
                        "Markush duplicate search.");
            }
            if (undefRAtom == 2) {
                searchOptionsParam.setUndefinedRAtom(0);
            }
            return SearchMode.MARKUSH_DUPLICATE_SEARCH_MODE;
        }

        boolean handleQHomology = searchOptionsParam.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
        if (isRgSearchMode(q, handleQHomology)) {
            return SearchMode.RGROUP_SEARCH_MODE;
        } else if (q instanceof RxnMolecule) {
            return SearchMode.REACTION_SEARCH_MODE;
        } else if (handleQHomology && HomologyConstants.containsHomology(q)) {
            return SearchMode.HOMOLOGY_QUERY_SEARCH_MODE;
        } else {
            return SearchMode.SUBSTRUCTURE_SEARCH_MODE;
        }
    }

    private static boolean isMarkushTarget(Molecule target) {
        return Supergraph.isMarkushMolecule(target) ||
                SearchUtil.hasMarkushQueryAtom(target) ||
                HomologyConstants.containsHomology(target);
    }

    /**
     * @param target the target molecule
     * @return true if target has Markush features other than homology
     */
    private static boolean isMarkushMoleculeExceptHomology(Molecule target) {
        if (target instanceof Supergraph) {
            return ((Supergraph)target).hasExpandedMarkushFeature(true);
        } else {
            return ExpansionUtil.isMarkushMoleculeExceptHomology(target);
        }
    }

    private static boolean isRgSearchMode(Molecule q, boolean handleQHomology) {
        return (q instanceof RgMolecule && ((RgMolecule)q).getRgroupCount() > 0)
                || (HomologyConstants.containsQueryConvertibleHomology(q) && handleQHomology);
    }

    /**
     * @param searchModeToSet
     */
    private void setSearchMode(SearchMode searchModeToSet) {
        // Changing the mode forces a new searcher to be selected. Setting the same mode keeps the
        // current one.
        if (this.searchMode != searchModeToSet) {
            this.searchMode = searchModeToSet;
            this.searcherInitialized = false;
        }
    }

    /**
     * @return true if the searcher is ready for searching
     */
    private boolean initSearch() throws SearchException {
        boolean isSuper = searchOptions.isSuperstructureSearch();
        this.isTautomerDuplicateFiltering = searchOptions.getSearchType() == 5
            && (searchOptions.getTautomerSearch() == 1 || searchOptions.isTautomerDuplicateFiltering());

        if (searchOptions.isDirty()) {
            parametersInitialized = false;
            checkTautomerStandardization();
        }

        if (prevSuperstructureSearch != isSuper) {
            parametersInitialized = false;
            targetInitialized = false;
            queryInitialized = false;
            filteringLevel = 0;
            prevSuperstructureSearch = isSuper;
        }

        // Once both molecules are initialized, the mode is not re-selected. Only the searcher or
        // options are refreshed if their flags are false.
        if (queryInitialized && targetInitialized) {
            if (parametersInitialized && searcherInitialized && filterInitialized) {
                return true;
            }
        } else {
            standardizeTarget();
            setSearchMode(selectSearchMode(query, target, searchOptions, isOrigTargetMayBeMarkush));
        }
        // Order matters: the searcher must exist before options are pushed to it, and options must
        // be set before the query, because setting the query enumerates it using the searcher's
        // type. The || chain stops at the first step that fails, leaving the later flags false so
        // they are retried on the next call.
        if ((!searcherInitialized && !initSearcher()) ||
            (!parametersInitialized && !setParameters()) ||
            (!queryInitialized) && !setQueryOnSearcher(isSuper)) {
            return false;
        }
        if (!targetInitialized && !setTargetOnSearcher(isSuper)) {
            return false;
        }
        setPreMatchOnSearcher();
        if (!filterInitialized) {
            initFilter();
        }
        if (target instanceof Supergraph && !getSearchOptions().isMarkushEnabled()) {
            throw new IllegalArgumentException("MolSearch: Target is Supergraph but markushEnabled is false!");
        }

        return true;
    }

    /**
     * Sets the searcher based on the search mode.
     *
     * @return true if a searcher has been set.
     */
    private boolean initSearcher() {
        Search newsearcher = selectSearcher();

        if (newsearcher == null) {
            return false;
        }
        // Switching to a different subsearcher invalidates everything that was set on the old one,
        // so query, target, options and filter level must all be redone.
        if (searcher == null || searcher != newsearcher) {
            searcher = newsearcher;
            queryInitialized = false;
            targetInitialized = false;
            filteringLevel = 0;
            parametersInitialized = false;
        }

        searcherInitialized = true;
        return true;
    }

    /**
     * @param isSuper
     * @return always true
     * @throws SearchException
     */
    private boolean setTargetOnSearcher(boolean isSuper)
            throws SearchException {
        // In superstructure mode the user's target acts as the subsearcher's query. It is passed
        // unaromatized so enumeration can do its own aromatization, and the enumerated form is
        // kept as the target the filter sees.
        if (isSuper) {
            // In case of super structure search the query is enumerated and thus target is set below in findNextHit()
            // or isMatching()
            initSubSearcherQuery(nonAromatizedTarget, excludedTargetAtoms);
            // the enumerated query is kept as target for the filter
            target = nextQuery;
            enumQuery = target;
        } else {
            // The searcher receives a simplified copy. When tautomer duplicate filtering is on, it
            // receives the generic tautomer instead.
            Molecule targetToSet = target.getSimplifiedMolecule();
            if (isTautomerDuplicateFiltering) {
                targetToSet = calcGenericTautomer(targetToSet);
            }
            searcher.setTarget(targetToSet, excludedTargetAtoms);
        }

        // A filter that reads the target is given the new target and re-evaluated on the next
        // initSearch().
        if (filteringLevel >= 1) {
            filteringContext.setTarget(target);
            filterInitialized = false;
        }

        targetInitialized = true;
        return true;
    }

    /**
     * @param isSuper
     * @return always true
     * @throws SearchException
     */
    private boolean setQueryOnSearcher(boolean isSuper)
            throws UnsupportedQueryException,SearchException {
        try {
            if (isSuper) {
                Molecule targetToSet = query;
                 if (isTautomerDuplicateFiltering) {
                    targetToSet = calcGenericTautomer(targetToSet);
                }
                searcher.setTarget(targetToSet, excludedQueryAtoms);
                // In case of super structure search the target is set now, but the query will be enumerated later in
                // findNextHit() or isMatching() (search modes which support enumeration, see initSubSearcherQuery().
            } else {
                // In case of sub structure search the query is going to be enumerated and the enumerated
                // molecule is set to the searcher, thus here we only set the not enumerated first initial query. The
                // current enumerated query will be set in findNextHit() or isMatching()
                initSubSearcherQuery(query, excludedQueryAtoms);
                enumQuery = query;
            }

            // A filter is re-evaluated for a new query only at level 2 or higher, because level 1
            // does not read the query.
            if (filteringLevel >= 2) {
                filteringContext.setQuery(query);
                filterInitialized = false;
            }

            queryInitialized = true;
            return true;
         } catch (UnsupportedQueryException e) {
             throw e;
         }  catch (Exception e) {
             throw new UnsupportedQueryException("Error during query initialization: " + e.getMessage(), e);
         }
    }

    /**
     * The prematch is copied fresh into the subsearcher on every initSearch().
     */
    private void setPreMatchOnSearcher() {
        searcher.clearMatch();
        searcher.addMatch(preMatchQueryAtoms, preMatchTargetAtoms, preMatchLength);
    }

    /**
     * Selects the subsearcher based on the search mode.
     * @return The appropriate subsearcher.
     */
    private Search selectSearcher() {
        switch (searchMode) {
            case SUBSTRUCTURE_SEARCH_MODE : {
                if (structureSearch == null) {
                    structureSearch = new StructureSearch();
                }
                return structureSearch;
            }
            case RGROUP_SEARCH_MODE : {
                if (rgSearch == null) {
                    rgSearch = new RgSearch();
                    rgSearch.setLicenseEnvironment(licenseEnvironment);
                }
                return rgSearch;
            }
            case REACTION_SEARCH_MODE : {
                if (reactionSearch == null) {
                    reactionSearch = SearchPortal.getReactionSearch();
                }
                return reactionSearch;
            }
            case MARKUSH_SEARCH_MODE : {
                if (markushSearch == null) {
                    markushSearch = new MarkushSGSearch();
                    markushSearch.setLicenseEnvironment(licenseEnvironment);
                }
                return markushSearch;
            }
            case MARKUSH_DUPLICATE_SEARCH_MODE : {
                if (markushPerfectSearch == null) {
                    markushPerfectSearch = new MarkushPerfectSearch();
                }
                return markushPerfectSearch;
            }
            case MARKUSH_HOMOLOGY_SEARCH_MODE : {
                if (markushHomologySearch == null) {
                    markushHomologySearch = new HomologySGSearch();
                }
                return markushHomologySearch;
            }
            case HOMOLOGY_QUERY_SEARCH_MODE : {
                if (markushHomologyQuerySearch == null) {
                    markushHomologyQuerySearch = new HomologySGSearch(true);
                }
                return markushHomologyQuerySearch;
            }
            case UNDEFINED_RATOM_SEARCH_MODE : {
                if (undefinedRAtomSearch == null) {
                    undefinedRAtomSearch = new UndefinedRAtomSearch();
                    undefinedRAtomSearch.setKeepGroupOrder(keepUndefRgroupOrder);
                }
                return undefinedRAtomSearch;
            }
            case MARKUSH_MCS_SEARCH_MODE : {
                if (markushMCSSearch == null) {
                    markushMCSSearch = new MarkushMCSSearch();
                    markushMCSSearch.setLicenseEnvironment(licenseEnvironment);
                }
                return markushMCSSearch;
            }
            default : {
                return null;
            }
        }
    }

    /**
     * Prepares the given query (aromatized unless it is enumerable) and sets
     * it on the subsearcher.
     *
     * @param q The query to be set on the searcher
     * @param exQ Atoms of the query to be excluded or null.
     */
    private void initSubSearcherQuery(Molecule q, int[] exQ) throws SearchException {
        int enO = getEnumerationOption();
        if (q.getPropertyObject("AROMATIZATION_METHOD") == null && aromatizationMethod != AromatizationMethod.NONE) {
            /*query aromatizationMethod*/
            q.setPropertyObject("AROMATIZATION_METHOD", aromatizationMethod.code);
        }
        // Enumeration is never used during tautomer duplicate filtering or when the enumeration
        // option is 0. Otherwise it also needs enumeration enabled and a query that
        // SearchEnumerator reports as enumerable.
        isQueryEnumerable =
                !isTautomerDuplicateFiltering && enO != 0 ?
                        enumerationEnabled && SearchEnumerator.isEnumerable(q, enO) : false;
        // The aromatization hint is only needed during the enumerability check above, so it is
        // cleared right after that check and does not stay on the molecule.
        q.setPropertyObject("AROMATIZATION_METHOD", null);
        // An enumerable query is not aromatized here because each enumerated query is aromatized
        // as it is produced, in isEnumInitializedOk() and stepEnumeration().
        if (isQueryEnumerable) {
            nextQuery = q.getSimplifiedMolecule();
        } else  { // Query is aromatized per request, except for enumerable one, since aromatization is already done in enumeration
            nextQuery = aromatize(q.getSimplifiedMolecule(), true /*query aromatized?*/);
            if (isTautomerDuplicateFiltering) {
                nextQuery = calcGenericTautomer(nextQuery);
            }
        }
        setNextQueryInSearcher(exQ);
    }

    private Molecule calcGenericTautomer(Molecule mol) throws SearchException {
        Molecule ret = null;
        try {
            boolean switchOffAllProtects = (searchOptions.getTautomerSearch() == 1
                || searchOptions.isTautomerDuplicateFiltering())
                && searchOptions.isSwitchOffAllProtectsForTDF();
            ret = TautomerUtil.createGenericTautomer(mol, true, switchOffAllProtects,
                    (searchOptions.getIsotopeMatching() == 2));
        } catch (PluginException e) {
            e.printStackTrace();
            throw new SearchException(e);
        }
        return ret;
    }

    /**
     * Because target is the usual input for the user, we aromatize it lazy if isQuery=false
     */
    private void standardizeTarget() throws SearchException {
        // In superstructure mode the user's query plays the target's role, so it gets target-style
        // aromatization. The user's target stays unaromatized for enumeration.
        if (searchOptions.isSuperstructureSearch()) {
            if (!queryInitialized) {
                query = aromatize(query, false /*target aromatized?*/);
            }
            if (!targetInitialized) {
                target = nonAromatizedTarget;
            }
        } else {
            if (!targetInitialized) {
                target = aromatize(nonAromatizedTarget, false /*target aromatized?*/);
            }
        }
    }

    private void forceImpliedSettings(MolSearchOptions sso) {
        // In duplicate search with charge matching 2, implicit H matching 3 is forced on the
        // subsearcher's options only.
        if (searchOptions.getChargeMatching() == 2
            && searchOptions.getSearchType() == 5) {
            sso.setImplicitHMatching(3);
        }
    }

    /**
     * Prepares the searchOptions objects which will be assigned to the
     * current searcher and sets these copies of option objects into it.
     *
     * @return always true
     */
    private boolean setParameters() {
        MolSearchOptions sso = new MolSearchOptions(2);

        searchOptions.clonecopy(sso);

        // Superstructure search is run as a substructure search with the molecules swapped. The
        // absolute-stereo flags are swapped too, and the flag is turned off on the subsearcher's
        // copy only.
        if (searchOptions.isSuperstructureSearch()) {
            // If this is a superstructure search then directly the wrapped searchers can be used
            // for performing the task.
            sso.setQueryAbsoluteStereo(searchOptions.isTargetAbsoluteStereo());
            sso.setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());
            sso.setSuperstructureSearch(false);
        }
        forceImpliedSettings(sso);
        searcher.setSearchOptions(sso);

        parametersInitialized = true;
        // The dirty flag is cleared only after the subsearcher has its copy of the options.
        searchOptions.setDirty(false);

        // Check for consistency
        int st = searchOptions.getSearchType();
        // The search type is checked after the options have already been passed on. An unknown
        // type throws here.
        if (st != 2 &&
            st != 6 &&
            st != 4 &&
            st != 7 &&
            st != 5 &&
            st != 0 &&
            st != 8) {
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);
        }
        return true;
    }

    /**
     * Initializes the filter expression if such exists.
     *
     * @throws SearchException if the parser failed.
     */
    private void initFilter() throws SearchException {
        boolean result = true;
        if (filteringExpression == null) {
            filteringOK = true;
            filterInitialized = true;
            return;
        }
        if (filteringJEP == null) {
            try {
                if (evaluatorConfig != null) {
                    filteringEvaluator = new Evaluator(evaluatorConfig, null);
                } else {
                    filteringEvaluator = new Evaluator();
                }
                filteringJEP = filteringEvaluator.compile(filteringExpression, SearchContext.class);
                filteringContext = new SearchContext();
            } catch (ParseException e) {
                throw new SearchException(e);
            }
        }
        // try the target only first, then target and query, finally evaluate per hit
        if (filteringLevel == 0) {
            filteringLevel = 1;
            filteringContext.setTarget(target);
        }
        try {
            result = filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            if (filteringLevel < 2) {
                filteringLevel = 2;
                filteringContext.setQuery(query);
            }
            try {
                result = filteringJEP.evaluate_boolean(filteringContext);
            } catch (ParseException f) {
                filteringLevel = 3;
            }
        }
        // At level 3 the expression has not produced a result yet, so the search must go on and
        // each hit is judged on its own. Below level 3 a false result rejects the whole
        // query-target pair before any searching.
        filteringOK = result || filteringLevel == 3;
        filterInitialized = true;
    }

    /**
     * This method adds a new query-target pair to
     * the preliminary matches.
     * The added pairs form the initial part of new matches.
     *
     * @param queryAtom The query atom.
     * @param targetAtom The target atom.
     */
    public void addMatch(int queryAtom, int targetAtom) {
        super.addMatch(queryAtom, targetAtom);
        // A prematch change must reach the subsearcher, so the options step is forced to run
        // again. That step is followed by setPreMatchOnSearcher().
        parametersInitialized = false;
    }

    /**
     * This method adds an array of new query-target atom pairs,
     * in the same way as {@link #addMatch(int, int)}
     * thus forming the initial part of all new matches.
     *
     * @param queryAtoms the array that contains the query atoms
     * @param targetAtoms the array that contains the target atoms
     * @param len the number of atoms in <code>queryAtoms</code> or
     *            <code>targetAtoms</code> that must be added
     */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int len) {
        super.addMatch(queryAtoms, targetAtoms, len);
        parametersInitialized = false;
    }

    /**
     * Clears the preliminary matches that have been added with {@link #addMatch}.
     * Clears the found matches also.
     */
    public void clearMatch() {
        super.clearMatch();
        parametersInitialized = false;
    }

    /**
     * @param hit
     */
    private void setHitInFilter(SearchHit hit) {
        // In superstructure search the roles are swapped on the subsearcher, so the hit maps
        // target atoms to query atoms. It is inverted here so the filter still sees query-indexed
        // positions. Query atoms with no image stay Integer.MAX_VALUE, and negative entries mean
        // unmatched and are skipped.
        int[] singleHit = hit.getSingleHit();
        if (searchOptions.isSuperstructureSearch()) {
            int[] invSingleHit = new int[query.getAtomCount()];
            Arrays.fill(invSingleHit, Integer.MAX_VALUE);
            for (int i = 0; i < singleHit.length; i++) {
                if (singleHit[i] >= 0) {//not unmatched
                    invSingleHit[singleHit[i]] = i;
                }
            }
            filteringContext.setHit(invSingleHit);
        } else {
            filteringContext.setHit(singleHit);
        }
    }

    /**
     * @param hit
     * @return true if the hit passes the filter
     * @throws SearchException
     */
    protected boolean filter(SearchHit hit) throws SearchException {
        if (filteringJEP == null || hit == null) {
            return true;
        }

        //prepare filterContext
        setHitInFilter(hit);
        try {
            return filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            if (searchOptions.isIgnoreCTExceptions()) {
                // With CT exceptions ignored, only evaluation errors reject the hit. Parse errors
                // still throw.
                if (e.getMessage().startsWith("Error while evaluating expression:")) {
                    return false;
                }
            }
            throw new SearchException(e);
        }
    }

    /**
     * Checks filter consistency.
     *
     * @param filteringExpression
     */
    public static void checkFilter(String filteringExpression) throws ParseException {
        checkFilter(filteringExpression, null);
    }

    /**
     * Checks filter consistency.
     *
     * @param filteringExpression
     * @param config
     */
    public static void checkFilter(String filteringExpression, File config) throws ParseException {
        Evaluator ev = new Evaluator(config);
        ev.compile(filteringExpression, SearchContext.class);
    }

    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return searcher.getStereoMatchingDirections(hit);
    }

    private int getEnumerationOption() {
        int result = SearchUtil.getEnumerationOption(
                searchOptions.isExactQueryAtomMatching(),
                searchOptions.isExactBondMatching(),
                searchOptions.getTautomerSearch() == 1,
                searchOptions.getVagueBondLevel());
        // Bit 8 is added only when the current subsearcher is MarkushSGSearch, so the option
        // depends on which searcher was selected earlier.
        if (searcher instanceof MarkushSGSearch) {
            result |= 8;
        }
        return result;
    }

    public void setOrigTargetMayBeMarkush(boolean value) {
        this.isOrigTargetMayBeMarkush = value;
    }

    /**
     * Determines whether the given query/target pair is searched in Markush search mode
     * with the given options.
     *
     * @param queryParam
     * @param targetParam
     * @param searchOptionsParam
     * @param isOrigTargetMayBeMarkush
     * @return true if Markush search mode is selected
     */
    public static boolean isMarkushSearchMode(Molecule queryParam,
                                              Molecule targetParam,
                                              MolSearchOptions searchOptionsParam,
                                              boolean isOrigTargetMayBeMarkush) {
        try {
            // Mode selection may change the undefined R-atom option, so it runs on a copy to leave
            // the caller's options untouched.
            MolSearchOptions copy = new MolSearchOptions(searchOptionsParam.getSearchType());
            searchOptionsParam.clonecopy(copy);
            SearchMode searchModeToSelect = selectSearchMode(queryParam,
                                                             targetParam,
                                                             copy,
                                                             isOrigTargetMayBeMarkush);

            if (searchModeToSelect != SearchMode.MARKUSH_SEARCH_MODE) {
                return false;
            }
        } catch (SearchException e) {
            return false;
        }

        return true;
    }


    public void setEnableEnumeration(boolean b) {
        this.enumerationEnabled = b;
    }

    /**
     * Sets whether undefined R-atom matching keeps the group order.
     *
     * @param b
     */
    void setKeepUndefRgroupOrder(boolean b) {
        keepUndefRgroupOrder  = b;
    }

}
