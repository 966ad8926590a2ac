package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.license.Licensable;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.rg.RgSearchComplex;
import beldetia.sss.search.rg.RgSearchDescriptor;
import beldetia.sss.search.rg.RgSearchSimple;
import beldetia.sss.search.rg.RgSearchUtil;
import beldetia.sss.search.rg.RgSearcher;
import beldetia.sss.search.rg.UnusedRgSearcher;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;
import beldetia.util.EnhStereoConverter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>RgSearch</code> class performs substructure search between R-group type
 * query molecules and target molecules.
 * It is implemented as a "proxy" class to hide R-group type search queries from
 * rest of the structure search, it redirects the proper query type to a specific
 * algorithm.
 */
public class RgSearch extends Search implements StereoConstants, Licensable {
    /** query molecule */
    private RgMolecule query = null;
    /** Query molecule which was set by the user, after homology conversion. */
    private RgMolecule input_query = null;

    /** target molecule */
    private Molecule target = null;
    /** Target molecule which was set by the user. */
    private Molecule input_target = null;

    /** rgroup search registers */
    private RgSearchDescriptor descriptor = null;

    /**
     * The searcher used for search. Created and initialized according to the
     * descriptor's type.
     */
    private RgSearcher searcher;

    /**
     * Initializations take place on matching, so when a query or target setter
     * method is invoked, initialization is needed again
     */
    private boolean initialized = false;

    /**
     * True once the descriptor and searcher exist for the current query; only setQuery clears it,
     * so target changes reuse the searcher.
     */
    private boolean queryInitialized = false;

    /**
     * Contains the group level hits of the target to filter duplicate hits
     * <p/>only used if order sensitive search is not set
     */
    private List<int[][]> hits = null;

    /** The excluded target atoms */
    private int[] excludedTargetAtoms = null;

    /**
     * Passed to every searcher created in initSearcher.
     */
    private String licenseEnvironment = "";

    /**
     * Set only while the current query went through homology conversion, and null otherwise.
     */
    private HomologyConversionUtil hcu = null;
    private static Logger logger = Logger.getLogger(RgSearch.class.getName());

    /**
     * Sets the target molecule.
     *
     * @param mol target molecule
     */
    public void setTarget(Molecule mol) {
        setTarget(mol, null);
    }

    /**
     * @see beldetia.sss.search.Search#setTarget(beldetia.struc.Molecule,
     * int[])
     */
    public void setTarget(Molecule mol, int[] exclude) {
        this.input_target = mol;
        this.target = mol;
        // The exclusion array is kept as given and handed to the searcher at the next init.
        excludedTargetAtoms = exclude;

        // Only the target side is redone on the next search; the query descriptor is kept.
        initialized = false;
    }

    /**
     * Returns the target molecule
     *
     * @return the target molecule
     */
    public Molecule getTarget() {
        return this.input_target;
    }

    /**
     * Sets the query molecule
     *
     * @param query query molecule
     */
    public void setQuery(Molecule query) {
        // Conversion comes before the cast; a non-null query that is not an RgMolecule fails the
        // cast.
        query = convertUserDefinedHomologies(query);
        this.input_query = (RgMolecule) query;
        // --- make RgSearchDescriptor robust against
        // further modifications of query:
        if (query != null)
            this.query = (RgMolecule) query.clone();
        initialized = false;
        queryInitialized = false;
    }

    private Molecule convertUserDefinedHomologies(Molecule query) {
        // Conversion runs only for the ALL narrow translation and only when the query holds a
        // convertible homology.
        if (searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL &&
                HomologyConstants.containsQueryConvertibleHomology(query)) {
            hcu = new HomologyConversionUtil();
            hcu.setMol(query, false, true);
            Molecule convMol = hcu.getConvertedMol();
            // A converted molecule that is not an RgMolecule is dropped and the original query is
            // used.
            if (convMol instanceof RgMolecule) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("Homologies Converted: \n" +
                            convMol.toFormat("mrv"));
                }
                return convMol;
            }
        } else {
            hcu = null;
        }
        return query;
    }

    /**
     * @see beldetia.sss.search.Search#setQuery(beldetia.struc.Molecule, int[])
     */
    public void setQuery(Molecule mol, int[] exclude) {
        setQuery(mol);
    }

    /**
     * Returns the query molecule
     *
     * @return the query molecule
     */
    public Molecule getQuery() {
        return this.input_query;
    }

    /**
     * Sets whether R-atoms added to hit container or not.
     *
     * @param value whether R-atoms added to hit container or not
     */
    public void setHitIncludesRNodes(boolean value) {
        searchOptions.setHitIncludesRNodes(value);
    }

    /**
     * Initializes Rgroup searcher.
     * <p/>
     * Decides the searcher type from the query's RgDescriptor analysis result.
     *
     * @throws SearchException if the search cannot be performed because of an error
     */
    private void init() throws SearchException {
        // Rejected before any state changes.
        if (searchOptions.isSubgraphSearch() && searchOptions.isFullFragment())
            throw new UnsupportedQueryException(
                    "R-group search with FULL_FRAGMENT mode is not implemented yet.");

        // The duplicate filter starts empty at each init, so it spans one findFirst and its
        // following findNext calls.
        hits = new ArrayList<int[][]>();
        // Query preparation runs once per query and changes the cloned query in place before the
        // descriptor is built from it.
        if (!queryInitialized) {
            if (RgSearchUtil.containsNestedRgroup(query))
                throw new UnsupportedQueryException(
                        "Nested R-groups are not implemented yet.");
            EnhStereoConverter.convert(query,
                    searchOptions.isQueryAbsoluteStereo());

            RgSearchUtil.autoMap(query);

            try {
                descriptor = new RgSearchDescriptor(query, searchOptions);
            } catch (Exception e) {
                // Any failure while building the descriptor is reported as an unsupported query.
                throw new UnsupportedQueryException(
                        "Unsupported query for rgroup search.", e);

            }
            descriptor.queryHasExplicitH = RgSearchUtil.hasExplicitH(query);
        }
        // --- Choosing the Rgroup searcher implementation:
        initSearcher();
        initialized = true;
    }

    /**
     * Initializes the Rgroup searcher
     */
    private void initSearcher() {
        if (!queryInitialized) { // creating the searcher for
            // the first time:
            switch (descriptor.getRgSearchType()) {
                case SIMPLE:
                    searcher =
                            new RgSearchSimple(licenseEnvironment, this,
                                    descriptor,
                                    target, excludedTargetAtoms);
                    break;
                case COMPLEX:
                    // Only complex searches change this shared option; it stays set afterwards.
                    searchOptions.ignoreChiralityForAtoms = descriptor.nonChiral;
                    searcher =
                            new RgSearchComplex(licenseEnvironment, this, descriptor,
                                    target, excludedTargetAtoms);
                    break;
                case ONLY_UNUSED:
                    searcher = new UnusedRgSearcher(query, target, searchOptions);
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Illegal Rgroup searchmode set: " +
                                    descriptor.getRgSearchType());
            }
            queryInitialized = true;
        } else { // reusing the searcher
            // Keeps the query-side state and swaps in the current target and exclusions.
            searcher.setTarget(target, excludedTargetAtoms);
        }
    }

    /**
     * @return the first hit or null if the search was unsuccessfull
     * @see beldetia.sss.search.Search#findFirstHit()
     */
    protected SearchHit findFirstHit() throws SearchException {
        // Forcing init gives the searcher the target again and clears the seen-hit list.
        initialized = false;
        return findNextHit();
    }

    /**
     * @return the next hit or null if no more hit
     * @see beldetia.sss.search.Search#findNextHit()
     */
    protected SearchHit findNextHit() throws SearchException {
        if (!initialized)
            init();

        SearchHit hit = null;
        SearchHit groupHit;
        // Without order-sensitive search, hits whose group hit was already returned are skipped.
        do {
            if ((hit = searcher.findNext()) == null)
                return null;
            int[] singleHit = hit.getSingleHit();
            groupHit = convertGroupHit(hit);

            // convertGroupHit returns the same object, so the root hit set here is part of the
            // returned hit.
            if (searchOptions.isHitIncludesRNodes()) {
                singleHit = getRootHit(input_query, singleHit);
                hit.setSingleHit(singleHit);
            }
        } while (!searchOptions.isOrderSensitiveSearch() &&
                !RgSearchUtil.isNewHit(hits, groupHit.getGroupHit()));
        hits.add(groupHit.getGroupHit());

        return groupHit;
    }

    /**
     * Prints the hit to the standard output.
     *
     * @param hit the hit to print
     */
    public static void printHit(int[] hit) {
        StringBuffer sbHit = new StringBuffer();
        for (int j = 0; j < hit.length; j++) {
            sbHit.append(hit[j] + " ");
        }
        System.out.println(sbHit.toString());
    }

    /**
     * A group hit whose rows all have at most one element is returned unchanged. Otherwise one row
     * per query atom is built; with single hit [5,7] and group rows [[5],[7,8,9]] the result is
     * [[5],[7,8,9]].
     */
    private SearchHit convertGroupHit(SearchHit hit) {
        int[] singleHit = hit.getSingleHit();
        int hit2D[][] = hit.getGroupHit();

        boolean isRealGroupHit = false;

        for (int[] hitRow : hit2D) {
            if (hitRow.length > 1) {
                isRealGroupHit = true;
                break;
            }
        }
        if (isRealGroupHit == false) {
            return hit;
        }

        IntVector firstElements = new IntVector();
        for (int[] h : hit2D) {
            firstElements.add(h[0]);
        }

        int newHit2D[][] = new int[singleHit.length][];
        for (int i = 0; i < singleHit.length; i++) {
            if (HomologyConstants.isHomologyRAtom(this.input_query.getAtom(i)) &&
                    !descriptor.isSimpleCase()) {
                newHit2D[i] =
                        RgSearchUtil.getHomologyRgrHit(descriptor.rgnodes, i);
            } else {
                // The row whose first element equals this atom's hit is used; if several match,
                // the first wins, and a single-element row is the fallback.
                int indIn2D = firstElements.indexOf(singleHit[i]);
                if (indIn2D > -1) {
                    newHit2D[i] = hit2D[indIn2D];
                } else {
                    newHit2D[i] = new int[1];
                    newHit2D[i][0] = singleHit[i];
                }
            }
        }
        hit.setGroupHit(newHit2D);
        return hit;

    }

    /**
     * Returns <code>true</code> if the query matches the target.
     *
     * @return <code>true</code> if the query matches the target
     * @see beldetia.sss.search.Search#isMatching()
     */
    public boolean isMatching() throws SearchException {
        return findFirst() != null;
    }

    /** Does nothing.
     @see beldetia.sss.search.Search#stop()
     */
    public void stop() {
    }

    /**
     * Returns the hit with the native atoms included instead of query's R-atoms
     * mapped to it.
     *
     * @param query the query molecule
     * @param hit the hit
     * @return the hit with the R-atom entries replaced
     */
    private int[] getRootHit(RgMolecule query, int[] hit) {
        int atomCount = query.getAtomCount();
        // Works on a copy so the caller's array stays as it was.
        int[] result = hit.clone();
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom atom = query.getAtom(atomIndex);
            if (HomologyConstants.isHomologyRAtom(atom) &&
                    !descriptor.isSimpleCase()) {

                int[] hgHit = RgSearchUtil.getHomologyRgrHit(descriptor.rgnodes, atomIndex);
                // A missing or empty group hit leaves the R-atom's entry as it was.
                if (hgHit != null && hgHit.length > 0) {
                    result[atomIndex] = hgHit[0];
                }
            }
        }
        return result;
    }

    /**
     * The SSS can filter the hits based on the stereochemistry
     * matched. Now only the result in the
     * AromatizedSearch is calculated.
     */

    public Hashtable<String, Boolean> getStereoMatchingDirections(SimpleSearcher ms, int[] hit) {
        // Only AromatizedSearch can supply the directions; any other searcher throws.
        if (ms instanceof AromatizedSearch) {
            return ((AromatizedSearch) ms).getStereoMatchingDirections(hit);
        } else {
            throw new IllegalArgumentException("Getting stereo matching directions is not implemented for " +
                    ms.getClass().getName());
        }
    }

    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }


}
