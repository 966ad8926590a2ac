package beldetia.hitdisplay;

import beldetia.common.util.IntVector;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.marvin.util.CleanUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolAligner;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Display tool using graph search.
 *
 * Does not accept markush target molecules!
 *
 */
class HitDisplayToolWithGraphSearchNotMarkush extends AbstractHitDisplayTool {

    /**
     * searcher.getSearchOptions().getSearchType().
     */
    private int searchType = 0;

    /**
     * Enumerates the query (or the target in case of search type 6).
     */
    private SearchEnumerator enumerator;

    /**
     * The alignment mode defining how the displayed molecules will be aligned.
     */
    private final AlignmentMode alignmentMode;

    /**
     * The maximal number of hits to be examined.
     *
     * <br> 20 if the best-fit option is turned on.
     * <br> Integer.MAX_VALUE if the limit is turned off.
     * <br> otherwise the requested limit.
     */
    private final int maxHitCount;

    /**
     * The original query before any kind of transformation.
     */
    private final Molecule query;

    /**
     * The molecule on which the hits will be displayed.
     * NOTE: typically, this is cloned always when it is used.
     */
    private final Molecule targetForDisplayOrig;

    /**
     * Flag indicating whether to search the target with a new enumerated query.
     */
    private boolean getNextEnumeration = true;

    /**
     * Used to iterate through hits, iterates queries also.
     */
    private QueryEnumerantHitIterator iterator;

    /**
     * Holds the query on which the search is performed.
     */
    private Molecule queryForGraphSearch;

    /**
     * Holds the standardized target atom order.
     */
    private int[] standOrder;

    /**
     * Holds display options.
     */
    private HitColoringAndAlignmentOptions displayOptions;

    /**
     * If more than one hit is requested then best fit is needed as a second step (if there are more than one hit).
     */
    private boolean bestFit = false;



    /**
     * Constructor.
     *
     * @param maxHitCount -1 turns on best fit, 0 means no limit
     * @throws SearchException
     */
    public HitDisplayToolWithGraphSearchNotMarkush(SearchOptions searchOptions,
                                                   HitColoringAndAlignmentOptions hitOptions,
                                                   AlignmentMode alignmentMode,
                                                   Standardizer standardizer,
                                                   Molecule query, Molecule target,
                                                   int maxHitCount) throws SearchException {
        // The standardizer is handed to the base class first because standardizeTarget and the hit
        // iterator below both read this.standardizer.
        super(standardizer);

        assert standardizer != null;

        this.displayOptions = hitOptions;
        this.alignmentMode = alignmentMode;
        this.searcher = new MolSearch();

        searcher.setSearchOptions(searchOptions);
        MolSearchOptions mso = searcher.getSearchOptions();
        // The searcher keeps its own copy of the options, so the tautomer, hit index and filter
        // changes below leave the caller's options untouched.
        assert searchOptions != mso;
        // Tautomers are handled by the query enumeration (see enumeratedFeatures), so the searcher
        // itself must not search them again.
        mso.setTautomerSearch(0);

        // Internally all hit indexes must be atomic indexes.
        mso.setHitIndexType(0);
        try {
            searcher.setFilter(null); // The hit filter had to be eliminated before searching!
        } catch (SearchException se) {
            throw new IllegalStateException(se);
        }

        // -1 means best fit: up to 20 hits are compared and the one with the lowest alignment
        // error wins; 0 means no limit.
        switch (maxHitCount) {
            case -1:
                this.bestFit = true;
                this.maxHitCount = 20;
                break;

            case 0:
                this.maxHitCount = Integer.MAX_VALUE;
                break;

            default:
                this.maxHitCount = maxHitCount;
        }

        this.searchType = searchOptions.getSearchType();
        // Bit 8 is always enumerated; the other feature bits follow the exact atom, exact bond,
        // tautomer and vague bond settings of the caller's options, read before tautomer search
        // was switched off on the copy.
        int enumeratedFeatures = 8 |
                                 SearchUtil.getEnumerationOption(
                                      searchOptions.isExactQueryAtomMatching(),
                                      searchOptions.isExactBondMatching(),
                                      searchOptions.getTautomerSearch() == 1,
                                      searchOptions.getVagueBondLevel());

        // Both inputs are cloned so that standardization and marker clearing never touch the
        // caller's molecules.
        this.target = target.cloneMolecule();
        this.query = query.cloneMolecule();

        // For search type 6 the roles swap: the target is enumerated and searched for, while the
        // query is standardized and searched in; the hits are drawn on a copy of the query taken
        // before standardizeTarget runs, and standOrder maps them back to that order.
        if (searchType == 6) {
            this.enumerator = new SearchEnumerator(enumeratedFeatures, this.target);
            targetForDisplayOrig = this.query.cloneMolecule();
            standOrder = standardizeTarget(this.query);
        }
        else {
            this.enumerator = new SearchEnumerator(enumeratedFeatures, this.query);
            // The display copy is taken before standardizeTarget runs, so it keeps the original
            // atom order; standOrder maps hits back to that order.
            targetForDisplayOrig = this.target.cloneMolecule();
            targetForDisplayOrig.clearProperties(); // clearing the whole bunch of properties
            // Supergraph markers and the cleared properties must not leak into the displayed
            // molecule.
            Supergraph.clearMarkers(targetForDisplayOrig);
            standOrder = standardizeTarget(this.target);
        }

        iterator = new QueryEnumerantHitIterator(enumerator, this.standardizer, this.searcher, this.maxHitCount);
        if (searchType == 6) {
            iterator.setTarget(this.query);
        }
        else  {
            iterator.setTarget(this.target);
        }
    }


    @Override
    public Molecule getNextHit() throws SearchException, SupergraphException {
        SearchHit hit = null;
        // Every returned molecule is a fresh clone, so coloring and alignment of one hit never
        // show up on the next.
        Molecule targetForDisplay = targetForDisplayOrig.cloneMolecule();

        // Loops until a hit is found; when the current enumerated query has no more hits the next
        // enumerant is taken, and null is returned once the enumerants run out.
        while (hit == null) {
            if (getNextEnumeration) {
                if (!iterator.nextEnumerant()) {
                    return null;
                }
                queryForGraphSearch = iterator.getCurrentQuery();
                getNextEnumeration = false;
            }

            int[] extendedHit = null;

            if (alignmentMode == AlignmentMode.ROTATE) {
                double lowestError = Double.MAX_VALUE;
                // The aligner is built once per attempt and reused to score each candidate hit.
                MolAligner aligner = new MolAligner(queryForGraphSearch, targetForDisplay);

                // Best fit drains the iterator for this enumerant and keeps the hit with the
                // smallest error; with "<=" the last of equally good hits wins.
                if (bestFit) {
                    while (iterator.hasNext()) {
                        SearchHit hitToTry = iterator.next().getSearchHit();

                        aligner.calculate(hitToTry.getSingleHit());
                        double error = aligner.getError();
                        if (error <= lowestError) {
                            lowestError = error;
                            hit = hitToTry;
                        }
                    }
                }
                else {
                    if (iterator.hasNext())
                        hit = iterator.next().getSearchHit();
                }
                // The winning hit is recalculated because the aligner's state holds the last hit
                // tried, not necessarily the best one.
                if (hit != null) {
                    aligner.calculate(hit.getSingleHit());
                    aligner.align();
                }
            }
            else {
                Hit hdtHit = iterator.next();
                if (hdtHit != null) hit = hdtHit.getSearchHit();
            }

            if (hit == null) {
                // The next query should be searched in the second iterative run:
                getNextEnumeration = true;
                continue;
            }

            // Hits come in standardized atom order and must be mapped back before coloring the
            // unstandardized display copy.
            rearrangeHitIfNeeded(hit, standOrder, false);

            extendedHit = add2DHitIndexes(hit);
            // The flattened group hit replaces the single hit and the group hit is dropped, so the
            // value read back on the next line is what coloring and partial clean use.
            hit.setSingleHit(extendedHit);
            hit.setGroupHit((int[][])null);
            extendedHit = hit.getSingleHit();

            if (alignmentMode == AlignmentMode.PARTIAL_CLEAN) {
                targetForDisplay.partialClean(queryForGraphSearch, extendedHit, null);
            }

            HitDisplayUtil.color(queryForGraphSearch, targetForDisplay, extendedHit, displayOptions);
            if (displayOptions.isRemoveUnusedDefitions()) {
                // The group hit was set to null just above, so getGroupHit in removeUnusedDefinitions
                // rebuilds it from the flattened single hit.
                removeUnusedDefinitions(targetForDisplay, hit);
            }
        }

        if (targetForDisplay != null)
            clearProperties(targetForDisplay);

        return targetForDisplay;
    }


    /**
     * Flattens the group hit into a single hit array.
     *
     * Algorithm:
     *
     * <ul>
     *  <li/> let there be maxlen be the maximal length of a hit vector
     *  <li/>there will be sets, with one element
     *       from each of the group hit vectors.
     *  <li/>go along the index of the hit vectors
     *  <ul>
     *     <li/> take a single hit vector at a time
     *     <li/> if the element exists at element index then add it to the set
     *     <li/> if no element exists at the index then repeat the last element
     *      from this vector
     *   </ul>
     * </ul>
     *
     * <ul>
     *   <li> Consider the following example.
     *   <li/> doh = double array = array of group hits
     *   <li/> dar = regular array = single array of hits
     *   <li/> doh[0]: 1
     *   <li/> doh[1]: 2 3 4 5 6
     *   <li/> doh[2]: 2 3
     *   <li/> The resulting array will be:
     *   <li/> dar: 1 2 2 1 3 3 1 4 3 1 5 3 1 6 3
     *   <li/> Here 1 and 3 are repeated.
     * </ul>
     *
     * @param hit the hit whose group hit must be flattened.
     *
     * @return the translated hit.
     *
     * @deprecated this is not needed by the main line code of the tool.
     *   Once absolutely certain that it isn't needed it should be eliminated.
     */
    @Deprecated
    private int[] add2DHitIndexes(SearchHit hit) {
        int[][] hit2D = hit.getGroupHit();
        int maxLen = 0;
        // maxLen is the longest group vector; for {1}, {2,3,4,5,6}, {2,3} it is 5 and the result
        // has 15 entries.
        for (int i = 0;i< hit2D.length;i++) {
            maxLen = hit2D[i].length<maxLen?maxLen:hit2D[i].length;
        }
        IntVector hitV = new IntVector();
        for (int i = 0;i< maxLen;i++) {
            for (int j = 0;j<hit2D.length;j++) {
                // Shorter vectors repeat their last element; empty vectors add nothing, so the
                // result can be shorter than maxLen times the vector count.
                if (hit2D[j].length>i) {
                    hitV.add(hit2D[j][i]);
                }
                else if (hit2D[j].length>0) {
                    hitV.add( hit2D[j][hit2D[j].length-1]);
                }
            }
        }
        return hitV.toArray();
    }


    /**
     * Removes the Supergraph structure property and ambiguous aromatic ring markers so they are
     * not carried by the displayed molecule.
     */
    private void clearProperties(Molecule targetForDisplay) {
        //TODO: remove dependency on data clob by Supergraph. See SupergraphUtil
        targetForDisplay.setPropertyObject("SG_STRUCTURE", null);
        AromUtil.clearAmbigAromRingMarkers(targetForDisplay);
    }


    /**
     * Modifies the molecule so that only such R-definitions which
     * have mapped atoms in them will remain.
     *
     * @param mol A molecule to modify.
     *            If this is not RgMolecule instance, then nothing happens.
     * @param hit The hit must be in original index atoms!
     *            This means that the hit indexes must refer to the atoms of orig.
     */
    private void removeUnusedDefinitions(Molecule mol, SearchHit hit) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            // indices of atoms hit:
            HashSet<Integer> hitIndices = new HashSet<Integer>();
            int[][] groupHit = hit.getGroupHit();
            for (int[] line : groupHit) {
                for (int index : line) {
                    hitIndices.add(index);
                }
            }
            // translation from the atoms of 'rgmol' to atom indexes:
            MolAtom[] atomsInOrig = rgmol.getAtomArray();
            // Maps each atom object to its index in rgmol, so R-definition atoms can be matched
            // against hit indexes.
            HashMap<MolAtom, Integer> atomIndexesInOrig = new HashMap<MolAtom, Integer>(atomsInOrig.length*2);
            for (int atomIndex=0; atomIndex<atomsInOrig.length; ++atomIndex) {
                atomIndexesInOrig.put(atomsInOrig[atomIndex], atomIndex);
            }

            // we have to remove unused R-definitions
            // in such an order so that it does not depend
            // upon removals that happened before that:

            // So first we loop over the R-groups:
            for (int rgIndex=rgmol.getRgroupCount()-1; rgIndex>= 0; --rgIndex) {

                // Then over the R-definitions in any given R-group:
                for (int rmIndex= rgmol.getRgroupMemberCount(rgIndex)-1; rmIndex>= 0; --rmIndex) {

                    Molecule rmmol = rgmol.getRgroupMember(rgIndex, rmIndex);
                    boolean unused = true;
                    // Unused means that none of the atoms are involved in any hit:
                    {
                        MolAtom[] atomsInRDef = rmmol.getAtomArray();

                        // loop over the atoms of an R-definition:
                        for (int atomIndex=0; atomIndex < atomsInRDef.length; ++atomIndex) {
                            // An atom missing from the map gives null, which the set never
                            // contains, so such an atom counts as unused.
                            if (hitIndices.contains(atomIndexesInOrig.get(atomsInRDef[atomIndex]))) {
                                unused = false;
                            }
                        }
                    }

                    if (unused) {
                        // Remove all the atoms except for the first one:
                        for (int atomIndex=rmmol.getAtomCount()-1; atomIndex>0; --atomIndex) {
                            // Atoms are removed from the end so lower atom indexes stay valid
                            // while removing.
                            rmmol.removeAtom(atomIndex);
                        }
                        // Remove the remaining atom through rgmol:
                        rgmol.removeAtom(rmmol.getAtom(0));
                    }
                }
            }
            // The components must be arranged.
            CleanUtil.arrangeComponents(mol);
        }
    }


    /**
     * Rearrange a hit according to the standardization indexes
     * so that it refers to the original atom order.
     * Negative indexes (atom fields) are kept as they are.
     * 
     * @param hit a hit
     * @param standOrder the standardized atom order
     * @param isMarkush if true, the hit is left unchanged
     */
    private static void rearrangeHitIfNeeded(SearchHit hit, int[] standOrder, boolean isMarkush) {
        if (!isMarkush) {
            //if search is on non-markush normal molecule, 
            //we have to rearrange the hit
            int[] shit = hit.getSingleHit();
            int[][] ghit = hit.getGroupHit();
            int[] shitForOriginal = new int[shit.length];
            // One group row per single-hit entry, so the group hit must have at least as many rows
            // as the single hit.
            int[][] ghitForOriginal = new int[shit.length][];
            for(int y=0; y<shit.length;++y){
                int index = shit[y];
                // Negative indexes are atom fields and are copied without mapping; only
                // non-negative atom indexes go through standOrder.
                if(index<0){//atomfield (M index)
                    shitForOriginal[y] = index;
                    ghitForOriginal[y] = ghit[y];
                }else{//atomindex
                    shitForOriginal[y] = standOrder[index];
                    ghitForOriginal[y] = new int[ghit[y].length];
                    for(int x=0; x<ghit[y].length;++x){
                        int g = ghit[y][x];
                        if(g<0){//atomfield (M index)
                            ghitForOriginal[y][x] = g;
                        }else{//atomindex
                            ghitForOriginal[y][x] = standOrder[g];
                        }
                    }
                }
            }            
            hit.setSingleHit(shitForOriginal);
            hit.setGroupHit(ghitForOriginal);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Getters/setters">

    @Override
    public int getADeprecatedMaxHitCountValue() {
        return this.maxHitCount;
    }
    // </editor-fold>

}
