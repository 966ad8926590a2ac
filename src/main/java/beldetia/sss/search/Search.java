package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.util.search.MolSearcher;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Abstract base class for molecular graph to graph searches.
 * 
 */
public abstract class Search implements StereoConstants, SearchConstants, MolSearcher {

    /**
     * The argument 2 is passed to the MolSearchOptions constructor as given; setSearchOptions
     * copies other options into this same instance, so the field is never replaced.
     */
    protected final MolSearchOptions searchOptions = new MolSearchOptions(2);

    // Handle pre-matched atoms in search.

    /**
     * Preset match of query atoms.
     * See {@link #preMatchTargetAtoms}.
     */
    protected int[] preMatchQueryAtoms = null;

    /**
     * Preset match of target atoms. Together with {@link #preMatchQueryAtoms}.
     */
    protected int[] preMatchTargetAtoms = null;

    /**
     * Number of preset matches of query/target atoms.
     */
    protected int preMatchLength = 0;

    protected static final Level MRV_OUTPUT_LEVEL = Level.FINE;
    
    public abstract void setTarget(Molecule t);

    public abstract void setTarget(Molecule t, int[] molToAtoms);

    public abstract Molecule getTarget();

    public abstract void setQuery(Molecule q);

    public abstract void setQuery(Molecule q, int[] subToAtoms);

    public abstract Molecule getQuery();

    /**
     * @throws SearchException if query  or target molecule is null
     * @return true if current target contains at least one hit to the current query
     */
    public abstract boolean isMatching() throws SearchException;

    /** @throws SearchException in case of any abnormal termination of searching */
    public final int[] findFirst() throws SearchException {
        SearchHit hit = findFirstHit();
        return hit != null ? hit.getSingleHit() : null;
    }

    /** @throws SearchException in case of any abnormal termination of searching */
    public final int[] findNext() throws SearchException {
        SearchHit hit = findNextHit();
        return hit != null ? hit.getSingleHit() : null;
    }

    public final int[][] findAll() throws SearchException {
        SearchHit[] hits = findAllHits();
        if (hits == null) {
            return (int[][]) null;
        }
        int[][] singleHits = new int[hits.length][];
        for (int i=0; i<hits.length; i++) {
            singleHits[i] = hits[i].getSingleHit();
        }
        return singleHits;
    }

    public final int[][] findFirstGroup() throws SearchException {
        SearchHit hit = findFirstHit();
        return hit != null ? hit.getGroupHit() : (int[][]) null;
    }

    public final int[][] findNextGroup() throws SearchException {
        SearchHit hit = findNextHit();
        return hit != null ? hit.getGroupHit() : (int[][]) null;
    }

    public final int[][][] findAllGroups() throws SearchException {
        SearchHit[] hits = findAllHits();
        if (hits == null) {
            return (int[][][]) null;
        }
        int[][][] groupHits = new int[hits.length][][];
        for (int i=0; i<hits.length; i++) {
            groupHits[i] = hits[i].getGroupHit();
        }
        return groupHits;
    }

    protected abstract SearchHit findFirstHit() throws SearchException;

    protected abstract SearchHit findNextHit() throws SearchException;

    /**
     * Returns null, not an empty array, when there is no hit. findAll and findAllGroups pass that
     * null on to their callers.
     */
    protected SearchHit[] findAllHits() throws SearchException {
        ArrayList<SearchHit> v = new ArrayList<SearchHit>();
        SearchHit hit = findFirstHit();
        if (hit == null) {
            return null;
        }
        do {
            v.add(hit);
            hit = findNextHit();
        } while (hit != null);

        SearchHit[] hits = new SearchHit[v.size()];
        return v.toArray(hits);
    }

    /**
     * @deprecated use SearchUtil.areMatchingBondTypes method
     */
    @Deprecated
    public static boolean areMatchingBondTypes(int queryBondType, int targetBondType) {
        return SearchUtil.areMatchingBondTypes(queryBondType, targetBondType);
    }

    /**
     * @deprecated use SearchUtil.areMatchingBondTypes method
     */
    @Deprecated
    protected static boolean areMatchingBondTypes(int queryBondType, int targetBondType, boolean exactMatch) {
        return SearchUtil.areMatchingBondTypes(queryBondType, targetBondType, exactMatch);
    }

    /**
     * @deprecated use SearchUtil.getAtomStereo method
     */
    @Deprecated
    protected static int getAtomStereo(MolAtom a, int aInd) {
        return SearchUtil.getAtomStereo(a, aInd);
    }

    /**
     * Each call grows both arrays by one slot, so their lengths track preMatchLength. Slot i of
     * the two arrays forms one query-target pair.
     */
    public void addMatch(int queryAtom, int targetAtom) {
            preMatchQueryAtoms = ArrayTools.extendArray(preMatchQueryAtoms, preMatchLength+1);
            preMatchTargetAtoms = ArrayTools.extendArray(preMatchTargetAtoms, preMatchLength+1);
            preMatchQueryAtoms[preMatchLength] = queryAtom;
            preMatchTargetAtoms[preMatchLength] = targetAtom;
            preMatchLength++;
    }

    /**
     * Only the first length entries of the input arrays are read, and both arrays must hold at
     * least that many.
     */
    public void addMatch(int[] queryAtoms, int[] targetAtoms, int length) {
            preMatchQueryAtoms = ArrayTools.extendArray(preMatchQueryAtoms, preMatchLength+length);
            preMatchTargetAtoms = ArrayTools.extendArray(preMatchTargetAtoms, preMatchLength+length);
            for (int i = 0; i < length; i++) {
                    preMatchQueryAtoms[preMatchLength] = queryAtoms[i];
                    preMatchTargetAtoms[preMatchLength++] = targetAtoms[i];
            }
    }

    /**
     * Clear pre-matched atoms. Can be used to clear all matches before
     * reusing a Search.
     */
    public void clearMatch() {
            // Only the count is reset; the arrays are kept and later addMatch calls overwrite
            // them.
            preMatchLength = 0;
    }

    /**
     * Checks if the number of hits to the current query is in the given relation to k.
     * @throws SearchException if query  or target molecule is null, or the relation is illegal
     * @param relation one of "=", "&lt;", "&lt;=", "&gt;", "&gt;="
     * @param k specifies the number of hits to compare with
     * @return true if the number of hits in the current target molecule is in the given relation to k
     */
    public boolean isMatchCountInRelation(String relation, int k) throws SearchException {
        int hitsFound = 0;
        int k_test;

        // For "=", "<=" and ">", one hit beyond k is enough to decide, so counting stops at k+1.
        // For "<" and ">=", reaching k hits already decides.
        if (relation.equals("=") || relation.equals("<=") || relation.equals(">")) {
            k_test = k+1;
        } else if (relation.equals("<") || relation.equals(">=")) {
            k_test = k;
        } else {
            // Any other relation string is rejected before a search starts. A null relation throws
            // NullPointerException here instead.
            throw new SearchException("Illegal relation parameter\"" + relation + "\".");
        }

        int[] iarr = findFirst();
        // The pre-increment counts the hit just found and stops once k_test hits are seen. For "="
        // with k=2, k_test is 3, so a third hit ends the loop and hitsFound becomes 3, which is
        // not 2.
        while(iarr != null && ++hitsFound < k_test) {
            iarr = findNext();
        }

        // Only "=", "<", "<=", ">" and ">=" can reach this point, because every other value has
        // already thrown.
        if (relation.equals("=")) {
            return (hitsFound == k);
        } else if (relation.equals("<")) {
            return (hitsFound < k);
        } else if (relation.equals("<=")) {
            return (hitsFound <= k);
        } else if (relation.equals(">")) {
            return (hitsFound > k);
        } else { // (relation.equals(">="))
            return (hitsFound >= k);
        }
    }

    /**
     * Checks if the count of matches is between the given numbers.
     * @param k1 first limit of test interval
     * @param k1Closed is true if the count of matches can be equal to k1
     * @param k2 second limit of test interval
     * @param k2Closed is true if the count of matches can be equal to k2
     * @return true if the count of matches in the current target molecule is in the test interval
     * @see #isMatchCountInRelation
     */
    public boolean isMatchCountBetween(int k1, boolean k1Closed, int k2, boolean k2Closed) throws SearchException {
        int hitsFound = 0;
        if (!k1Closed) {
            k1++;
        }
        // Integer.MAX_VALUE stands for an open upper bound and is never decremented. Otherwise k2
        // becomes the largest allowed count, so (1, open, 4, open) is checked as 2..3.
        if (!k2Closed && k2 != Integer.MAX_VALUE) {
            k2--;
        }
        // An interval left empty by the adjustments, for example (3, open, 3, open), returns false
        // without searching.
        if (k1 > k2) {
            return false;
        }
        if (k2 == Integer.MAX_VALUE) {
            return isMatchCountInRelation(">=", k1);
        }
        // Counting stops at k2+1 hits, because any count above k2 fails the test and searching
        // further is wasted work.
        int k_test = k2 + 1;

        int[] iarr = findFirst();
        // The counter goes up after findNext, but the loop still counts the hit already in iarr,
        // so hitsFound ends up equal to the number of hits seen.
        while(iarr != null && hitsFound < k_test) {
            iarr = findNext();
            hitsFound++;
        }

        return k1 <= hitsFound && hitsFound <= k2;
    }

    /**
     * This runs the whole enumeration with no upper limit, so its cost grows with the total number
     * of hits.
     */
    public int getMatchCount() throws SearchException {
        int hitsFound = 0;
        int[] iarr = findFirst();

        while(iarr != null) {
            iarr = findNext();
            hitsFound++;
        }

        return hitsFound;
    }
    
    /**
     *
     * @return A BitSet of all atoms in target that appear any hit to the query.
     */
    BitSet getMatchingAtoms() throws SearchException {
        BitSet appears = new BitSet(getTarget().getAtomCount());
        int[] match = findFirst();
        while (match != null) {
            for (int i = 0; i < match.length; i++) {
                // A negative value marks a query atom with no mapped target atom, and such atoms are
                // left out of the set.
                if (match[i] >= 0) {
                    appears.set(match[i]);
                }
            }
            match = findNext();
        }//while match
        return appears;
    }

    /**
     * Returns the searchs matching atoms at a certain query position. A hydrogen query atom or
     * an atom query which has only hydrogen atoms in its map entries will return the number
     * of its non hydrogen target neighbor + the number of the target atoms,
     * to indicate that this atom is attached to a non-hydrogen atom.
     */
    BitSet getMatchingAtoms(int queryAtomNo) throws SearchException {
        BitSet appears = new BitSet(getTarget().getAtomCount());
        int[] match = findFirst();
        while (match != null) {
            // A negative entry is not a target atom. Its negated value becomes the index of the
            // heavy neighbour, and Integer.MIN_VALUE, which has no positive negation, is treated
            // as neighbour 0.
            if (match[queryAtomNo] >= 0) {
                appears.set(match[queryAtomNo]);
            } else {
                int heavyNeighbour;
                if (match[queryAtomNo] != Integer.MIN_VALUE) {
                    heavyNeighbour = -match[queryAtomNo];
                } else {
                    heavyNeighbour = 0;
                }
                // The bit is offset by the target atom count so that it cannot collide with a real
                // target atom index. With 10 target atoms and an entry of -3, bit 13 is set.
                appears.set(heavyNeighbour + getTarget().getAtomCount());
            }
            match = findNext();
        }
        return appears;
    }

    public boolean isVerbose() {
        return searchOptions.verbose;
    }

    public void setVerbose(boolean v) {
        searchOptions.setVerbose(v);
    }

    public abstract void stop();

    /**
     * To be overridden by subclasses.
     * This default method returns null.
     */
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] match) {
        return null;
    }

    /**
     * The derived classes must override this method as they could match query molecule with internal representation objects.
     * This default method returns the query object
     * @return for error report
     */
    public Molecule getMatchingQuery() {
        return getQuery();
    }

    public MolSearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(SearchOptions op) {
        // The given options are copied into the existing searchOptions object instead of replacing
        // it, so references taken from getSearchOptions stay valid.
        op.clonecopy(searchOptions);
    }

    protected Molecule getQueryToPrint() {
        return getQuery();
    }

    protected Molecule getTargetToPrint() {
        Molecule m = getTarget();
        // A Supergraph target is printed through the molecule returned by getMolecule.
        if (m instanceof Supergraph) {
            Supergraph sg = ((Supergraph) m);
            m = sg.getMolecule();
        }
        return m;
    }

    protected String getTargetAsString() {
        Molecule tToPrint = getTargetToPrint();
        if (tToPrint == null) {
            return "null";
        }
        String ts;
        try {
            // If CXSMILES export throws, MRV is used instead, on a new line. An exception from the
            // MRV export itself propagates.
            ts = tToPrint.toFormat("cxsmiles");
        } catch (Exception e) {
            ts = "\n" + tToPrint.toFormat("mrv");
        }
        return ts;
    }

    protected String getQueryAsString() {
        Molecule qToPrint = getQueryToPrint();
        if (qToPrint == null) {
            return "null";
        }
        String qs;
        try {
            if (searchOptions.isPerfectSearchType()) {
                qs = qToPrint.toFormat("cxsmiles"); //query must be substituted to target: no query features!
            } else {
                qs = qToPrint.toFormat("cxsmarts"); //not clear if query is based on target: have query features!
            }
        } catch (Exception e) {
            qs = "\n" + qToPrint.toFormat("mrv");
        }
        return qs;
    }

    /**
     * Generates short string for a molecule.
     * @param isQuery whether the molecule is the query
     * @return the name field or a short molecule representation if the name field isn't set.
     */
    static String getShortString(Molecule mol, boolean isQuery) {
        String molStr;
        try {
            // The name is returned whenever it is non-empty. Otherwise a short line notation is
            // produced, and if that fails a message points to the detailed log at
            // MRV_OUTPUT_LEVEL.
            molStr = mol.getName(); // molStr can be null or empty string
            if (molStr != null && !molStr.isEmpty()) {
                return molStr;
            }
            if (isQuery) {
                molStr = mol.toFormat("cxsmarts");
            } else {
                molStr = mol.toFormat("cxsmiles");
            }
        } catch (Exception e) {
            molStr = "Molecule can be seen on the logger output at level " + MRV_OUTPUT_LEVEL.toString();
        }
        return molStr;
    }

    /**
     * Reports molecules and a message in case of a common exception.
     */
    protected void logException(Logger logger, String message) {
        String queryShortString = getShortString(getQueryToPrint(), true);
        String targetShortString = getShortString(getTargetToPrint(), false);
        // The short strings are built before the level checks, so they are computed even when
        // nothing is logged.
        if (logger.isLoggable(Level.INFO)) {
            logger.info(message + "\nQuery:" + queryShortString + "\n  Target:" + targetShortString);
        }
        if (logger.isLoggable(MRV_OUTPUT_LEVEL)) {
            String queryString = getQueryAsString();
            String targetString = getTargetAsString();
            // The detailed form is logged only when it differs from what the INFO line already
            // showed.
            if (!targetString.equals(targetShortString) || !queryString.equals(queryShortString)) {
                logger.log(MRV_OUTPUT_LEVEL,
                        message + "\nQuery:" + queryString + "\n  Target:" + targetString);
            }
        }
    }
}
