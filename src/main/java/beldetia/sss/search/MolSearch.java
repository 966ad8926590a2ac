package beldetia.sss.search;

import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.jchem.db.DbStandardizer;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.SearchContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.rg.RgSearchDescriptor;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.MolHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Searches for substructure of a query <tt>Molecule</tt> in a target <tt>Molecule</tt> <br>
 * <br>
 * This class is a wrapper for the <tt>AromatizedSearch</tt> class and provides a consistent interface
 * for the most common searches.<br>
 * <br>
 * The search is initialized calling {@link #findFirstHit()} or {@link #findNextHit()}.
 * If all initialization parameters are the same, subsequent calls of these or the
 * {@link #findAllHits()} method will return all the distinct hits of the
 * query into the target molecule.<br>
 * <br>
 * One search consists of one query and one target molecule. Searches can be customized by setting
 * the following parameters:<br>
 * <br>
 * The <b>query</b> molecule can be specified either through the {@link #setQuery(Molecule)} or
 * {@link #setQuery(String)} methods.<br>
 * <br>
 * The <b>target</b> molecule can be specified through the {@link #setTarget(Molecule)} method.<br>
 * <br>
 * Atoms in either query or target can be excluded from searching using the {@link #setQuery(Molecule, int[])}
 * or {@link #setTarget(Molecule, int[])} methods.<br>
 * <br>
 * Various options for search customization are set by a {@link MolSearchOptions}
 * object that is passed using the {@link #setSearchOptions(MolSearchOptions)} method.<br>
 * <br>
 * <i>Superstructure searches</i> can be performed
 * by setting the <tt>superstructureSearch</tt> option of <tt>MolSearchOptions</tt> object <tt>true</tt>.
 */

public class MolSearch extends Search implements Licensable {
    private boolean queryInitialized = false;
    private boolean targetInitialized = false;
    private boolean parametersInitialized = false;

    // attributes for the search's queries and targets
    private Molecule target;
    private Molecule query;

    private String queryAsString = "";
    private int[] excludedTargetAtoms;
    private int[] excludedQueryAtoms;
    // true if the last initialization was done for a superstructure search
    private boolean prevSuperstructureSearch = false;

    private String filteringExpression = null;
    private SearchContext filteringContext = null;
    private ChemJEP filteringJEP = null;
    private Evaluator filteringEvaluator = null;
    // 0: filtering not initialized
    // 1: expression is OK, Context was initialized with target
    // 2: context was initialized with query as well
    // 3: no need to initialize context any more, there was an error
    private int filteringLevel = 0;
    private boolean filteringOK = true;
    private boolean filterInitialized = false;

    /**
     * Enumerates the next nonstandardized query to be matched in the target
     */
    private SearchEnumerator molEnum = null;

    // contains the currently investigated query
    private Molecule nextQuery = null;

    private Standardizer standardizer = null;
    private File evaluatorConfig = null;

    /**
     * True if the query should be standardized according to the settings of the standardizer.
     */
    protected boolean isQueryStandardizable = false;

    /**
     * True if the target should be standardized according to the settings of the standardizer.
     */
    protected boolean isTargetStandardizable = false;

    /**
     * True if the original target may contain Markush
     * possibilities.
     */
    protected boolean isOrigTargetMayBeMarkush = true;

    /**
     * This field records which target was set by the user. This is needed because the set
     * target may be standardized for several operations independently
     */
    private Molecule unStandardizedTarget = null;

    /**
     * This flag is set if for the queryAtomMatching and bond level of vagueness
     * the enumeration is allowed and needed.
     */
    private boolean isQueryEnumerable = false;

    /**
     * True, if the search was not yet initiated for the current initiation parameters
     */
    private boolean findFirstState = true;

    private String licenseEnvironment = "";

    // Stores if the query was set directly by setQuery(Molecule q), or got from queryAsString.
    private boolean isQueryInString = false;

    private static final Logger logger = Logger.getLogger(MolSearch.class.getName());

    /**
     * Signals if the TDF is to be performed.
     */
    private boolean isTautomerDuplicateFiltering = false;

    /**
     * Contains the enumerable query molecule, independent of the actually enumerated molecule
     */
    private Molecule enumQuery;

    private int elapsedTime = 0;

    /**
     * An AromatizedSearch instance is used to perform the searches.
     */
    private AromatizedSearch searcher;

    /**
     * @param mol Target <tt>Molecule</tt> for the search. Can be null (e.g. for simple matching)
     */
    @Override
    public void setTarget(Molecule mol) {
        // A null target is passed straight to the searcher. In a superstructure search the
        // searcher's query slot is the one that holds the user's target. A non-null target is only
        // stored unstandardized and is standardized lazily in initSearch().
        if (mol == null) {
            unStandardizedTarget = mol;
            target = mol;
            if (searcher != null) {
                if (searchOptions.isSuperstructureSearch()) {
                    searcher.setQuery(mol);
                } else {
                    searcher.setTarget(mol);
                }
            }
        } else {
            // set the unstandardized target for future use too
            unStandardizedTarget = mol.getSimplifiedMolecule();
            // deletes the old target
            target = null;
        }

        // Because clearMatch() is called, any pre-match set before setTarget() is dropped.
        // addMatch() must therefore be called after the target is set.
        clearMatch();
        excludedTargetAtoms = null;
        targetInitialized = false;

        findFirstState = true;
    }

    /**
     * Define ignored target atoms. These atoms will not take part in matching
     * This can be useful, when only modifications on a side chain are of concern so the rest of the
     * molecule should be ignored. In this case exclude should be the atom numbers WITHOUT the
     * side chain.
     *
     * @param mol Target <tt>Molecule</tt> for the search. Can be null (e.g. for simple matching)
     * @param exclude atom indices in <tt>mol</tt> which should be excluded from searching
     */
    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        setTarget(mol);
        // This must come after setTarget(mol), which nulls excludedTargetAtoms.
        excludedTargetAtoms = exclude;
    }

    /**
     * Get the <tt>Molecule</tt> set as target in the search <b>to be searched</b>.
     *
     * @return target Molecule
     */
    @Override
    public Molecule getTarget() {
        return unStandardizedTarget;
    }

    /**
     * @param mol query <tt>Molecule</tt>
     */
    @Override
    public void setQuery(Molecule mol) {
        checkLicense();
        // A null mol throws a NullPointerException here, after the license check.
        this.query = mol.getSimplifiedMolecule();
        isQueryInString = false;
        resetPreconditions();
    }

    private void resetPreconditions() {
        clearMatch();
        excludedQueryAtoms = null;
        queryInitialized = false;

        findFirstState = true;
    }

    /**
     * Define ignored query atoms. These atoms will not take part in matching
     * This can be useful, when only modifications on a side chain are of concern so the rest of
     * the molecule should be ignored. In this case <tt>exclude</tt> should be the atom numbers WITHOUT
     * the side chain.
     *
     * @param mol  query <tt>Molecule</tt>
     * @param exclude atom indices that should be excluded from matching
     */
    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
        // This must come after setQuery(mol), because resetPreconditions() nulls
        // excludedQueryAtoms.
        excludedQueryAtoms = exclude;
    }

    /**
     * Get the <tt>Molecule</tt> set as query in the search <b>to be searched</b>.
     *
     * @return query Molecule
     */
    @Override
    public Molecule getQuery() {
        return query;
    }

    /**
     * @param queryString query as a <b>String</b>
     */
    public void setQuery(String queryString) {
        queryAsString = queryString;
        isQueryInString = true;

        resetPreconditions();
    }

    public void setStandardizer(Standardizer st, boolean bq, boolean bt) {
        standardizer = st;
        isQueryStandardizable = bq;
        isTargetStandardizable = bt;
    }

    public void setFilterConfig(File config) throws SearchException {
        evaluatorConfig = config;
    }

    /**
     * Set a filter, for details see {@link #checkFilter(String)}.
     *
     * @param filteringExpression The filtering expression.
     * @throws SearchException
     */
    public void setFilter(String filteringExpression) throws SearchException {
        this.filteringExpression = filteringExpression;
        // reset state information, and the filtering objects
        filteringLevel = 0;
        filteringContext = null;
        filteringJEP = null;
        filterInitialized = false;
    }

    /**
     * @return The filtering expression given by {@link #setFilter(String)}.
     */
    public String getFilter() {
        return filteringExpression;
    }

    /**
     * Sets search options.
     *
     * @param options search options to use for the next searches
     */
    public void setSearchOptions(MolSearchOptions options) {
        // Only a change in hit-includes-R-nodes forces the searcher options to be rebuilt here.
        // Other changes are detected through the options' dirty flag in initSearch().
        if (options.isHitIncludesRNodes() != searchOptions.isHitIncludesRNodes()) {
            parametersInitialized = false;
        }
        // The options are copied into the existing searchOptions, so later changes to the options
        // object passed in do not affect this search.
        options.clonecopy(searchOptions);
    }

    /**
     * Returns the matching query <tt>Molecule</tt>. For not superstructure searches the query
     * returned by this function is the currently enumerated query if there is one, otherwise
     * the set query. For superstructure search the set query is returned.
     *
     * @return matching query
     */
    @Override
    public Molecule getMatchingQuery() {
        if (searchOptions.isSuperstructureSearch()) {
            return query;
        } else {
            if (nextQuery != null) {
                return nextQuery;
            } else {
                return query;
            }
        }
    }

    /**
     * Returns the matching target <tt>Molecule</tt>. In a superstructure search this is the currently
     * enumerated target if there is one.
     *
     * @return matching target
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
     * Add a user comparator to the search.
     * <p>
     * See {@link MolComparator}
     *
     * @param mc user comparator
     */
    public void addComparator(MolComparator mc) {
        searchOptions.addUserComparator(mc);
    }

    /**
     * Removes a user comparator from the search.
     *
     * @param mc user comparator to be removed
     */
    public void removeComparator(MolComparator mc) {
        searchOptions.deleteUserComparator(mc);
    }

    /**
     * Removes all user comparators.
     */
    public void clearComparators() {
        searchOptions.deleteAllUserComparators();
    }

    private void checkTautomerStandardization() {
        // if a tautomer match is asked for, the query must be standardized regardless what
        // the userdefined parameter is
        if (searchOptions.getTautomerSearch() == 1) {
            isQueryStandardizable = true;
        }
    }

    protected boolean hasFilter() {
        return hasHitFilter() || filteringExpression != null;
    }

    protected boolean hasHitFilter() {
        return filteringLevel == 3;
    }

    /**
     * Do an exhaustive search to determine if <tt>query</tt> and <tt>target</tt> match.
     * Options can be set using the <tt>MolSearchOptions</tt> object passed
     * to this class with the {@link #setSearchOptions(MolSearchOptions)} method call.
     * Returns <xmp>true</xmp> if <tt>query</tt> and <tt>target</tt> match.
     * <p>
     * To return the first match found, use {@link #findFirstHit()} instead.
     *
     * @see #setSearchOptions(MolSearchOptions)
     */
    @Override
    public boolean isMatching() throws SearchException {
        try {
            // With a filter, the exhaustive isMatching path could report a match that the filtered
            // hit enumeration rejects. So matching is decided by whether a filtered first hit
            // exists.
            if (hasFilter()) {
                return findFirst() != null;
                // There could be a difference between findNextHit and findFirst, so we cannot
                // rely on the isMatching to detect that.
            } else {
                if (initSearch()) {
                    // If the query is enumerable but yields no enumerants, the search reports no
                    // match.
                    if (!isEnumInitializedOk()) {
                        return false;
                    }
                    try {
                        // Each enumerated query is tried in turn until one matches or the
                        // enumeration is exhausted.
                        do {
                            long startTime = changeSearchersTimeoutByElapsed();
                            if (searcher.isMatching()) {
                                return true;
                            }
                            incrementElapsedTime(startTime);
                        } while (stepEnumeration());
                    } finally {
                        // Elapsed time is reset so that the next search gets the full timeout
                        // again.
                        resetElapsedTime();
                    }
                } else {
                    return false;
                }
                return false;
            }
        } catch (SearchException se) {
            // Search, unsupported-query and license exceptions are rethrown unchanged. Only other
            // exceptions are wrapped, with the query and target added to the message.
            throw se;
        } catch (UnsupportedQueryException e) {
            throw e;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    private SearchException getWrapperSearchException(Exception e) {
        String message = "An error occured during search:" + e.toString() + "\n";
        logException(logger, message);
        String exceptionMessage = message +
                "\nQuery:" + getShortString(getQueryToPrint(), true) +
                "\n  Target:" + getShortString(getTargetToPrint(), false);

        return new SearchException(exceptionMessage, e);
    }

    /**
     * Start searching a series of hits, beginning with the first.
     * Returns a <tt>SearchHit</tt> instance which holds the first hit
     * found or <xmp>null</xmp> if no hits can be found.
     * <p>
     * Successive calls to {@link #findNextHit()} will produce any additional hits.
     *
     * @throws SearchException if an error occurs during the search
     * @see #findNextHit()
     */
    @Override
    public SearchHit findFirstHit() throws SearchException {
        try {
            // This is cleared before searching, so a findNextHit() after findFirstHit() continues
            // rather than restarts.
            findFirstState = false;

            SearchHit hit = null;
            if (initSearch()) {
                hit = findNextFilteredHit(true);
            }
            return hit;
        } catch (SearchException se) {
            throw se;
        } catch (UnsupportedQueryException e) {
            throw e;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    /**
     * Try to find another match, starting from the current state.
     * Returns a <tt>SearchHit</tt> instance which holds the next hit
     * or <xmp>null</xmp> if no further matches can be found.
     *
     * @throws SearchException if an error occurs during the search
     * @see #findFirstHit()
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        try {
            SearchHit hit = null;
            if (initSearch()) {
                // A findNextHit() with no preceding findFirstHit() behaves as a first-hit call and
                // starts the enumeration.
                hit = findNextFilteredHit(findFirstState);
            }
            findFirstState = false;
            return hit;
        } catch (SearchException se) {
            throw se;
        } catch (UnsupportedQueryException e) {
            throw e;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    /**
     * Return all hits: the distinct mappings of the query to the target.
     * Returns a <xmp>null</xmp> reference if no hits can be found or an
     * array of <tt>SearchHit</tt> objects, each holding one hit.
     *
     * @throws SearchException if an error occurs during the search
     */
    @Override
    public SearchHit[] findAllHits() throws SearchException {
        try {
            SearchHit[] hits = null;
            if (initSearch()) {
                ArrayList<SearchHit> v = new ArrayList<SearchHit>();

                // findFirstHit() restarts the search, so any hits fetched earlier are collected
                // again. The result is null, not an empty array, when there are no hits.
                for (SearchHit hit = findFirstHit(); hit != null; hit = findNextHit()) {
                    v.add(hit);
                }
                if (v.size() > 0) {
                    hits = new SearchHit[v.size()];
                    hits = v.toArray(hits);
                }
            }
            return hits;
        } catch (SearchException se) {
            throw se;
        } catch (UnsupportedQueryException e) {
            throw e;
        } catch (LicenseException le) {
            throw le;
        } catch (Exception e) {
            throw getWrapperSearchException(e);
        }
    }

    @Override
    public void stop() {
        if (searcher != null) {
            searcher.stop();
        }
    }

    private SearchHit findNextFilteredHit(boolean first) throws SearchException {
        SearchHit hit = null;
        // If the hit-free filter evaluation already failed, no hit is searched for at all.
        if (filteringOK) {
            if (first && !isEnumInitializedOk()) {
                return null;
            }
            hit = findNextEnumeratedHit(first);

            if (hasHitFilter()) {
                // filter(null) returns true, so this loop ends when the hits are exhausted.
                while (!filter(hit)) {
                    hit = findNextEnumeratedHit(false);
                }
            }
        }
        return hit;
    }

    private boolean isEnumInitializedOk() throws SearchException {
        boolean enumOk = true;
        if (isQueryEnumerable) {
            try {
                // A fresh enumerator is built on every first-hit or isMatching call, so the
                // enumeration restarts from the first enumerant.
                molEnum = new SearchEnumerator(getEnumerationOption(), enumQuery);
                setStoringNonEnumIfNeeded();
                if (molEnum.hasMoreElements()) {
                    nextQuery = molEnum.nextElement();
                    nextQuery = standardize(nextQuery, true);
                    standardizeNonEnum();
                    setEnumerated();
                } else {
                    // nothing was enumerated, fall back to the original query
                    enumOk = false;
                    molEnum = null;
                    nextQuery = query;
                }
            } catch (IllegalArgumentException e) {
                // An enumeration failure is reported as an unsupported query, not a general search
                // error.
                throw new UnsupportedQueryException("Error enumerating query molecule", e);
            }
        } else {
            molEnum = null;
        }
        return enumOk;
    }

    private void setStoringNonEnumIfNeeded() {
        // For vague bond level 2 or higher with sp hybridization checking, the searcher also needs
        // the non-enumerated form. It is kept on each enumerant under the "nonEnumeratedMol"
        // property.
        if (searchOptions.getVagueBondLevel() >= 2 && searchOptions.getCheckSpHyb()) {
            molEnum.setOrigNeeded(true);
        }
    }

    private void standardizeNonEnum() throws SearchException {
        if (molEnum != null && molEnum.isOrigNeeded()) {
            if (nextQuery.getPropertyObject("nonEnumeratedMol") != null) {
                Molecule nonEnum = (Molecule) nextQuery.getPropertyObject("nonEnumeratedMol");
                nonEnum = standardize(nonEnum, true);
                nextQuery.setPropertyObject("nonEnumeratedMol", nonEnum);
            }
        }
    }

    /**
     * Aromatize a molecule or standardize with aromatization option
     *
     * @param molecule original molecule
     * @param isQuery true if the molecule is a query
     * @return aromatized molecule
     */
    private Molecule standardize(Molecule molecule, boolean isQuery) throws SearchException {
        Molecule newMol = molecule;
        // If the relevant standardize flag is off, the molecule itself is returned uncloned, so
        // the caller shares it.
        if ((isQuery && !isQueryStandardizable) ||
                (!isQuery && !isTargetStandardizable)) {
            return newMol; // the original is returned.
        }

        // For search type 5 a query goes down the target path, so it gets the target
        // standardization group and Markush handling.
        if (isQuery && searchOptions.getSearchType() != 5) {
            newMol = (Molecule) molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                standardizer.setActiveGroup("query");
                // Removing explicit hydrogens is disabled for queries, because explicit H atoms in
                // a query carry matching meaning.
                standardizer.setInactiveTasks("removeexplicith");
                standardizer.standardize(newMol);
            }
        } else {
            newMol = standardizeTarget(molecule);
        }
        return newMol;
    }

    private Molecule standardizeTarget(Molecule molecule) throws SearchException {
        // When DbStandardizer is enabled it overrides all the local standardization below.
        if (DbStandardizer.enabled) {
            return DbStandardizer.standardize_MS1(molecule, standardizer, searchOptions);
        }

        // if done already
        if (molecule instanceof Supergraph) {
            return molecule;
        }
        Molecule newMol;
        if (searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(molecule)) {
            MarkushAromata ma = new MarkushAromata();
            newMol = (Molecule) molecule.clone();
            // ambigRings is used only for logging.
            int[][] ambigRings = ma.aromatize(newMol);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Markush aromatization: ambiguous rings: " + SearchUtil.toString(ambigRings));
            }
        } else {
            newMol = (Molecule) molecule.clone();
            if (standardizer == null) {
                newMol.aromatize();
            } else {
                standardizer.setActiveGroup("target");
                standardizer.standardize(newMol);
            }
        }
        return newMol;
    }

    /**
     * This method is responsible for enumeration of the next query and iterating existing enumeration.
     *
     * @param first Indicates if the search must be (re)started from the beginning.
     * @return The next hit, if such a exists.
     * @throws SearchException
     */
    private SearchHit findNextEnumeratedHit(boolean first) throws SearchException {
        SearchHit hit;
        try {
            // The searcher is restarted with findFirstHit for each new enumerant, because
            // stepEnumeration() always continues the loop with first set to false. Only the very
            // first call uses findFirstHit.
            do {
                long startTime = changeSearchersTimeoutByElapsed();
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
            return null;
        } finally {
            resetElapsedTime();
        }
    }

    private void resetElapsedTime() {
        elapsedTime = 0;
    }

    private void incrementElapsedTime(long startTime) {
        long search = System.currentTimeMillis() - startTime;
        elapsedTime += search;
    }

    private long changeSearchersTimeoutByElapsed() {
        long startTime;// decrease the timeout in the searcher with elapsed time at the beginning.
        startTime = System.currentTimeMillis();
        // The user's timeout is a budget for the whole enumeration, not for each enumerant. Each
        // searcher call therefore gets the limit minus the time already spent. For example, a 1000
        // ms limit after 300 ms of earlier enumerants leaves 700 ms for this call.
        searcher.getSearchOptions().setTimeoutLimitMilliseconds(searchOptions.getTimeoutLimitMilliseconds() - elapsedTime);
        return startTime;
    }

    /**
     * Indicates and perform the next step of the enumeration.
     *
     * @return :Boolean True if there is at least one new structure enumerated.
     * @throws SearchException
     */
    private boolean stepEnumeration() throws SearchException {
        // molEnum is null when the query is not enumerable, so the loop runs exactly once.
        if (molEnum == null || !molEnum.hasMoreElements()) {
            return false;
        }
        nextQuery = molEnum.nextElement();
        nextQuery = standardize(nextQuery, true);
        standardizeNonEnum();
        setEnumerated();
        return true;
    }

    private void setEnumerated() throws SearchException {
        int[] exQ;
        if (searchOptions.isSuperstructureSearch()) {
            // In a superstructure search the enumerated molecule is the user's target, placed as
            // the searcher's query, so the target exclusions apply to it.
            exQ = excludedTargetAtoms;
        } else {
            exQ = excludedQueryAtoms;
        }

        setNextQueryInSearcher(exQ);

        if (searchOptions.verbose) {
            try {
                // If the export to cxsmarts fails, mrv is tried. If that fails too, the stack
                // trace is printed and the search goes on.
                System.err.println("Next enumerated: " + MolExporter.exportToFormat(nextQuery, "cxsmarts"));
            } catch (IOException e) {
                try {
                    System.err.println("Next enumerated: " + MolExporter.exportToFormat(nextQuery, "mrv"));
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Place the next enumerant to the searcher.
     *
     * @param exQ Excluded atoms.
     * @throws SearchException
     */
    private void setNextQueryInSearcher(int[] exQ) throws SearchException {
        Molecule searcherQuery = nextQuery;

        // Setting a query on the searcher can reset its pre-match arrays. They are saved here and
        // written back afterwards so that pre-matched atom pairs survive every enumeration step.
        int savePreMatchLength = searcher.preMatchLength;
        int[] savePreMatchQueryAtoms = searcher.preMatchQueryAtoms;
        int[] savePreMatchTargetAtoms = searcher.preMatchTargetAtoms;

        searcher.setQuery(searcherQuery, exQ);

        // restore preMatch
        searcher.preMatchLength = savePreMatchLength;
        searcher.preMatchQueryAtoms = savePreMatchQueryAtoms;
        searcher.preMatchTargetAtoms = savePreMatchTargetAtoms;
    }

    /**
     * Initialize the search.
     *
     * @return true if query, target, searcher and JEP(if necessary) can be initialized.
     */
    private boolean initSearch() throws SearchException {
        boolean isSuper = searchOptions.isSuperstructureSearch();

        // Tautomer duplicate filtering only applies to search type 5. It replaces query
        // enumeration with generic tautomers.
        isTautomerDuplicateFiltering = searchOptions.getSearchType() == 5 &&
                (searchOptions.getTautomerSearch() == 1 ||
                        searchOptions.isTautomerDuplicateFiltering());

        // checks whether the searchOptions changed internally or externally
        if (searchOptions.isDirty()) {
            parametersInitialized = false;
            checkTautomerStandardization();
        }

        // molecules set by strings are created from the query string here
        if (isQueryInString || (searchOptions.isDirty() && !queryAsString.equals(""))) {
            boolean isQuerySMARTS = !isSuper &&
                    !(searchOptions.getSearchType() == 5 ||
                            searchOptions.getSearchType() == 4);
            try {
                query = new MolHandler(queryAsString, isQuerySMARTS).getMolecule();
            } catch (MolFormatException e) {
                throw new UnsupportedQueryException("Bad query string specified: " + queryAsString, e);
            }
        }

        // Switching between sub- and superstructure mode swaps the roles of query and target in
        // the searcher, so everything must be set up again.
        if (prevSuperstructureSearch != isSuper) {
            parametersInitialized = false;
            targetInitialized = false;
            queryInitialized = false;
            filteringLevel = 0;
            prevSuperstructureSearch = isSuper;
        }

        // This must run before setQueryOnSearcher and setTargetOnSearcher, which read the
        // standardized query and target.
        standardizeTarget();

        if (!initSearcher()) {
            return false;
        }

        // When everything, including the filter, is already initialized, this early return skips
        // re-applying the pre-match.
        if (parametersInitialized && queryInitialized && targetInitialized && filterInitialized) {
            return true;
        }

        if (!parametersInitialized) {
            setParameters();
        }

        if (!queryInitialized) {
            setQueryOnSearcher(isSuper);
        }

        if (!targetInitialized) {
            setTargetOnSearcher(isSuper);
        }
        // The pre-match is re-applied after any query or target reset, because setting either can
        // clear it inside the searcher.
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
     * Create the searcher.
     *
     * @return true
     */
    private boolean initSearcher() {
        if (searcher == null) {
            searcher = new AromatizedSearch();
            // A new searcher has none of the query, target or options, so all the initialized
            // flags are cleared.
            uninitSearcher();
        }
        return true;
    }

    /**
     * Initialize all the fields that depends on the state of the searcher.
     * No need to initialise the preMatch fields.
     */
    protected void uninitSearcher() {
        queryInitialized = false;
        targetInitialized = false;
        filteringLevel = 0;
        parametersInitialized = false;
    }

    /**
     * Sets the target on the searcher. For superstructure search the target is set as query.
     *
     * @param isSuper
     * @throws SearchException
     */
    private void setTargetOnSearcher(boolean isSuper) throws SearchException {
        if (isSuper) {
            initSubSearcherQuery(unStandardizedTarget, excludedTargetAtoms);
            // In a superstructure search, target and enumQuery refer to the prepared form of the
            // user's target, which is the searcher's query.
            target = nextQuery;
            enumQuery = target;
        } else {
            Molecule targetToSet = target.getSimplifiedMolecule();
            if (isTautomerDuplicateFiltering) {
                targetToSet = calcGenericTautomer(targetToSet);
            }
            searcher.setTarget(targetToSet, excludedTargetAtoms);
        }

        // A context that has already been filled must see the new molecule, and the filter is
        // evaluated again.
        if (filteringLevel >= 1) {
            filteringContext.setTarget(target);
            filterInitialized = false;
        }
        targetInitialized = true;
    }

    private void setQueryOnSearcher(boolean isSuper) throws SearchException {
        try {
            if (isSuper) {
                // In a superstructure search the user's query is the searcher's target. Here it is
                // standardized as a target by standardizeTarget().
                Molecule targetToSet = query;
                if (isTautomerDuplicateFiltering) {
                    targetToSet = calcGenericTautomer(targetToSet);
                }
                searcher.setTarget(targetToSet, excludedQueryAtoms);
            } else {
                initSubSearcherQuery(query, excludedQueryAtoms);
                enumQuery = query;
            }

            if (filteringLevel >= 2) {
                filteringContext.setQuery(query);
                filterInitialized = false;
            }
            queryInitialized = true;

        } catch (UnsupportedQueryException e) {
            throw e;
        } catch (Exception e) {
            throw new UnsupportedQueryException("Error during query initialization: " + e.getMessage(), e);
        }
    }

    private void setPreMatchOnSearcher() {
        searcher.clearMatch();
        searcher.addMatch(preMatchQueryAtoms, preMatchTargetAtoms, preMatchLength);
    }

    /**
     * Initialize the query for the searcher together with the query enumerator if it is necessary and possible.
     *
     * @param q
     * @param exQ
     * @throws SearchException
     */
    private void initSubSearcherQuery(Molecule q, int[] exQ) throws SearchException {
        int enO = getEnumerationOption();

        DbStandardizer.cacheAromatizationMethod(q, searchOptions, standardizer);
        // Tautomer duplicate filtering turns enumeration off. An enumeration option of 0 also
        // means there is no enumeration.
        isQueryEnumerable = isTautomerDuplicateFiltering ? false : (enO != 0 && SearchEnumerator.isEnumerable(q, enO));
        // clears the aromatization method cached above
        q.setPropertyObject("AROMATIZATION_METHOD", null);

        if (isQueryEnumerable) {
            // An enumerable query is left unstandardized here. Each enumerant is standardized as
            // it is produced.
            nextQuery = q.getSimplifiedMolecule();
        } else {
            nextQuery = standardize(q.getSimplifiedMolecule(), true);
            if (isTautomerDuplicateFiltering) {
                nextQuery = calcGenericTautomer(nextQuery);
            }
        }

        setNextQueryInSearcher(exQ);
    }

    /**
     * Calculate generic tautomer.
     *
     * @param mol The molecule.
     * @return The generic tautomer.
     * @throws SearchException
     */
    private Molecule calcGenericTautomer(Molecule mol) throws SearchException {
        Molecule ret = null;
        try {
            ret = TautomerUtil.createGenericTautomer(mol,
                    true,
                    (searchOptions.getTautomerSearch() == 1 ||
                            searchOptions.isTautomerDuplicateFiltering())
                            && searchOptions.isSwitchOffAllProtectsForTDF(),
                    searchOptions.getIsotopeMatching() == 2);
            return ret;
        } catch (PluginException e) {
            e.printStackTrace();
            throw new SearchException(e);
        }
    }

    private void standardizeTarget() throws SearchException {
        if (searchOptions.isSuperstructureSearch()) {
            if (!queryInitialized) {
                query = standardize(query, false);
            }
            if (!targetInitialized) {
                target = unStandardizedTarget;
            }
        } else if (!targetInitialized) {
            target = standardize(unStandardizedTarget, false);
        }
    }

    private void forceImpliedSettings(MolSearchOptions sso) {
        if (searchOptions.getChargeMatching() == 2 &&
                searchOptions.getSearchType() == 5) {
            sso.setImplicitHMatching(3);
        }
    }

    private void setParameters() {
        // The searcher gets a copy of the options. In superstructure mode the stereo settings are
        // swapped along with the query and target roles.
        MolSearchOptions sso = new MolSearchOptions(2);
        searchOptions.clonecopy(sso);
        if (searchOptions.isSuperstructureSearch()) {
            // query stereo match settings set up for superstructure search
            sso.setQueryAbsoluteStereo(searchOptions.isTargetAbsoluteStereo());
            sso.setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());
            sso.setSuperstructureSearch(false);
        }
        // Forcing the correct behavior of the searcher for our search algorithms.
        forceImpliedSettings(sso);
        searcher.setSearchOptions(sso);
        searcher.setOrigTargetMayBeMarkush(isOrigTargetMayBeMarkush);
        // Enumeration is done by this class, so the searcher must not enumerate the query again.
        searcher.setEnableEnumeration(false); // Enumeration is done by the MolSearch.

        searcher.setKeepUndefRgroupOrder(this instanceof RGroupDecomposition);

        parametersInitialized = true;
        // The options are marked clean before the type check, so an unknown type is still stored
        // as clean when the exception is thrown.
        searchOptions.setDirty(false);
        int st = searchOptions.getSearchType();
        if (st != 2 &&
                st != 6 &&
                st != 4 &&
                st != 7 &&
                st != 5 &&
                st != 0 &&
                st != 8) {
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + st);
        }
    } // setParameters()

    private void initFilter() throws SearchException {
        if (filteringExpression == null) {
            filteringOK = true;
            filterInitialized = true;
            return;
        }
        // The expression is compiled only once until setFilter() clears filteringJEP.
        if (filteringJEP == null) {
            try {
                if (evaluatorConfig == null && standardizer == null) {
                    filteringEvaluator = new Evaluator();
                } else {
                    filteringEvaluator = new Evaluator(evaluatorConfig, standardizer);
                }
                this.filteringJEP = filteringEvaluator.compile(filteringExpression, SearchContext.class);
                this.filteringContext = new SearchContext();
            } catch (ParseException e) {
                throw new SearchException(e);
            }
        }
        boolean result = true;
        if (filteringLevel == 0) {
            filteringLevel = 1;
            filteringContext.setTarget(target);
        }
        // The expression is first evaluated with only the target in the context. If that throws,
        // the query is added and it is tried again. If it still throws, the expression needs the
        // hit, and filteringLevel becomes 3 so that hasHitFilter() turns on per-hit filtering.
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
        // filteringLevel 3 means the expression could not be evaluated without a hit. The filter
        // is then applied per hit, so a search must not be rejected up front. Otherwise a false
        // result from the hit-free evaluation means no hit can pass.
        filteringOK = result || filteringLevel == 3;

        filterInitialized = true;
    }

    @Override
    public void addMatch(int queryAtom, int targetAtom) {
        super.addMatch(queryAtom, targetAtom);
        // Any change to the pre-match forces the searcher parameters to be set again, and this in
        // turn re-applies the pre-match.
        parametersInitialized = false;
    }

    @Override
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
        super.addMatch(queryAtoms, targetAtoms, length);
        parametersInitialized = false;
    }

    @Override
    public void clearMatch() {
        super.clearMatch();
        parametersInitialized = false;
    }

    private void setHitInFilter(SearchHit hit) {
        int[] singleHit = hit.getSingleHit();
        if (searchOptions.isSuperstructureSearch()) {
            // In a superstructure search the searcher runs with query and target swapped, so the
            // hit is indexed by the user's target atoms. The filter expects it indexed by the
            // user's query atoms, so the hit is inverted here. For example, a hit {2, -1, 0}
            // becomes invSingleHit[2]=0 and invSingleHit[0]=2. Query atoms that are not hit keep
            // Integer.MAX_VALUE, and negative entries are skipped.
            int[] invSingleHit = new int[query.getAtomCount()];
            Arrays.fill(invSingleHit, Integer.MAX_VALUE);
            for (int i = 0; i < singleHit.length; ++i) {
                if (singleHit[i] >= 0) {
                    invSingleHit[singleHit[i]] = i;
                }
            }
            filteringContext.setHit(invSingleHit);
        } else {
            filteringContext.setHit(singleHit);
        }
    }

    protected boolean filter(SearchHit hit) throws SearchException {
        if (filteringJEP == null || hit == null) {
            return true;
        }
        setHitInFilter(hit);
        try {
            return filteringJEP.evaluate_boolean(filteringContext);
        } catch (ParseException e) {
            // With isIgnoreCTExceptions, a runtime evaluation error drops that single hit instead
            // of aborting the search.
            if (searchOptions.isIgnoreCTExceptions() && e.getMessage().startsWith("Error while evaluating expression:")) {
                return false;
            } else {
                throw new SearchException(e);
            }
        }
    }

    /**
     * Checks the given filtering expression by compiling it in a {@link SearchContext}.
     * The expression should return a boolean, which indicates if the currently
     * checked hit passed the criteria or not.
     * See the {@link Evaluator} class for further details.
     *
     * @param filteringExpression The filtering expression.
     * @throws ParseException If the JEP expression could not be parsed.
     */
    public static void checkFilter(String filteringExpression) throws ParseException {
        checkFilter(filteringExpression, null);
    }

    public static void checkFilter(String filteringExpression, File config) throws ParseException {
        new Evaluator(config).compile(filteringExpression, SearchContext.class);
    }

    @Override
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        return searcher.getStereoMatchingDirections(hit);
    }

    private int getEnumerationOption() {
        int result = SearchUtil.getEnumerationOption(searchOptions.isExactQueryAtomMatching(),
                searchOptions.isExactBondMatching(),
                searchOptions.getTautomerSearch() == 1,
                searchOptions.getVagueBondLevel());
        // A Markush search adds enumeration flag 8. R-group queries are limited to 100 enumerants
        // and to non-complex R-groups.
        if (AromatizedSearch.isMarkushSearchMode(query, target, searchOptions, isOrigTargetMayBeMarkush)) {
            if (query instanceof RgMolecule) {
                RgSearchDescriptor rgSearchDescriptor = null;
                try {
                    rgSearchDescriptor = new RgSearchDescriptor((RgMolecule) query, searchOptions, 100);
                } catch (SearchException e) {
                    throw new UnsupportedQueryException("more than 100 enumerants");
                }
                if (rgSearchDescriptor.getRgSearchType() == RgSearchDescriptor.RgSearchType.COMPLEX) {
                    throw new UnsupportedQueryException("complex R-Groups or more than 100 enumerants");
                }
            }

            return result | 8;
        }
        return result;
    }

    public void setOrigTargetMayBeMarkush(boolean value) {
        this.isOrigTargetMayBeMarkush = value;
    }

    /**
     * Sets the license environment for this object.
     *
     * @param env The new license environment for this object.
     */
    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    /**
     * If the object has a valid license for the module in
     * the given environment, it will return <tt>true</tt>.
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure Search", licenseEnvironment);
    }

    /**
     * Checks the license for this object.
     *
     * @throws LicenseException if the object has no valid license
     *                          for the module in the given environment.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure Search", licenseEnvironment);
    }

}
