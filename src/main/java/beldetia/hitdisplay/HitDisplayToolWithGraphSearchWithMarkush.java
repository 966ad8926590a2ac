package beldetia.hitdisplay;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.IntVector;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.SearchEnumerator;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.marvin.util.CleanUtil;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.MolAligner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Hit display for Markush targets: the target is searched as a Supergraph, and hits are shown
 * either as atomic hits on the target or on a Markush expansion built from the hit.
 */
class HitDisplayToolWithGraphSearchWithMarkush extends AbstractHitDisplayTool {

    private Supergraph target; // Holds the target.

    private int searchType = 0; // Search type of the searcher.

    private final AlignmentMode alignmentMode; // The alignment mode defining how the displayed molecules will be aligned.

    /**
     * The maximal number of hits to be examined.
     *
     * <br> 1 if the best-fit option was requested.
     * <br> Integer.MAX_VALUE if the limit is turned off.
     * <br> otherwise the requested limit.
     */
    private final int maxHitCount;

    private boolean getNextEnumeration = true;

    private SearchEnumerator enumerator;

    private QueryEnumerantHitIterator iterator;

    private final Molecule query;

    /**
     * The molecule on which the hits will be displayed.
     * NOTE: typically, this is cloned always when it is used.
     */
    private final Molecule targetForDisplayOrig;

    private Molecule queryForGraphSearch; // Holds the query on which the search is performed.

    private HitColoringAndAlignmentOptions displayOptions; // Holds display options.

    private boolean markushReduction; // Flag showing whether using variables in the hit indexes.

    public HitDisplayToolWithGraphSearchWithMarkush(MolSearchOptions searchOptions,
                                                    HitColoringAndAlignmentOptions hitOptions,
                                                    AlignmentMode alignmentMode,
                                                    Standardizer standardizer,
                                                    Molecule query, Molecule target,
                                                    int maxHitCount,
                                                    Supergraph markushSupergraph)
            throws SearchException {

        super(standardizer);

        assert standardizer != null;

        if (target == null)
            throw new IllegalArgumentException("No target specified for hit display.");
        if (query == null)
            throw new IllegalArgumentException("No query specified for hit display.");

        setHitIndexes( new ArrayList<int[]>() );

        this.displayOptions = hitOptions;
        this.alignmentMode = alignmentMode;

        searcher = new MolSearch();
        searcher.setSearchOptions(searchOptions);
        MolSearchOptions mso = searcher.getSearchOptions();
        assert searchOptions != mso;

        searchType = mso.getSearchType();
        // Search type 6 swaps query and target roles, which this class does not support.
        assert searchType != 6;

        // NOTE: markushReduction is switched on if Markush hits are needed
        // instead of the atomic hits:
        markushReduction = displayOptions.getMarkushDisplayMode() != 0 ||
                           displayOptions.enumerateMarkush;
        mso.setTautomerSearch(0);

        // With Markush reduction the hit indexes are field indexes,
        // otherwise they are atomic indexes.
        mso.setHitIndexType(markushReduction ? 1 : 0);
        try {
            searcher.setFilter(null); // The hit filter had to be eliminated before searching!
        } catch (SearchException se) {
            throw new IllegalStateException(se);
        }

        // Here -1 means only the first hit is taken; there is no best-fit comparison in this
        // class.
        switch (maxHitCount) {
            case -1:
                this.maxHitCount = 1;
                break;

            case 0:
                this.maxHitCount = Integer.MAX_VALUE;
                break;

            default:
                this.maxHitCount = maxHitCount;
        }

        this.query = query.cloneMolecule();

        Molecule workingTarget = target.cloneMolecule();
        if(!markushReduction){
            // Without reduction, homologies are deconverted so that atomic hits can be drawn on
            // the target atoms; the display copy below is taken after this.
            HomologyConversionUtil.deconvertHomologies(workingTarget, true);
        }

        this.targetForDisplayOrig = workingTarget.cloneMolecule();
        targetForDisplayOrig.clearProperties();
        Supergraph.clearMarkers(targetForDisplayOrig);

        if (markushSupergraph == null) {
            // The upper level has not converted the provided target into Supergraph.

            MarkushAromata ma = new MarkushAromata();
            // Aromatization is done only when the Supergraph is built here; a Supergraph given by
            // the caller is used as it is.
            ma.aromatize(workingTarget);

            try {
                this.target = new Supergraph(workingTarget);
            } catch (SupergraphException e) {
                // The SupergraphException is not kept as the cause, only a message.
                throw new SearchException("Target structure couldn't be prepared for Markush search!");
            }
        } else {
            this.target = markushSupergraph;
        }
        int enumeratedFeatures = 8 |
                                 SearchUtil.getEnumerationOption(
                                         searchOptions.isExactQueryAtomMatching(),
                                         searchOptions.isExactBondMatching(),
                                         searchOptions.getTautomerSearch() == 1,
                                         searchOptions.getVagueBondLevel());

        // Only the query is enumerated; the Supergraph target is searched as a whole.
        enumerator = new SearchEnumerator(enumeratedFeatures, this.query);
        iterator = new QueryEnumerantHitIterator(enumerator, this.standardizer, this.searcher, this.maxHitCount);
        iterator.setTarget(this.target);
    }


    @Override
    public Molecule getNextHit() throws SearchException, SupergraphException {
        SearchHit hit = null;
        // Cloned per call; with Markush reduction this clone is replaced by the expansion below.
        Molecule targetForDisplay = targetForDisplayOrig.cloneMolecule();
        int[] extendedHit= null;

        while (hit == null) {
            if (getNextEnumeration) {
                if (!iterator.nextEnumerant()) {
                    return null;
                }
                queryForGraphSearch = iterator.getCurrentQuery();
                getNextEnumeration = false;
            }

            // The first non-null hit of any enumerant is used; when an enumerant yields none, the
            // next one is searched, and null is returned after the last.
            Hit hdtHit = iterator.next();
            if (hdtHit != null) hit = hdtHit.getSearchHit();

            if (hit == null) {
                // To inspect the next query, start the inner loop again:
                getNextEnumeration = true;
                continue;
            }
        }

        // With reduction the single hit holds field indexes and the molecule shown is the Markush
        // expansion for that hit, not the stored target.
        if (markushReduction)   {
            extendedHit = hit.getSingleHit();

            // Expand the Markush target according to the hit:
            targetForDisplay = expandMarkush(iterator.getCurrentTarget(),
                                             iterator.getCurrentQuery(),
                                             extendedHit);
        }
        else {
            extendedHit = add2DHitIndexes(hit);
        }

        // Store the hit indexes of this hit:
        hitIndexes.add(extendedHit);

        switch (alignmentMode) {

            case ROTATE:
                MolAligner aligner = new MolAligner(queryForGraphSearch, targetForDisplay);
                // Rotation uses the raw single hit, while partial clean and coloring use
                // extendedHit; these are the same array only with Markush reduction.
                aligner.calculate(hit.getSingleHit());
                aligner.align();
                break;

            case PARTIAL_CLEAN:
                targetForDisplay.partialClean(queryForGraphSearch, extendedHit, null);
                break;

            default:
                //nothing
        }

        HitDisplayUtil.color(queryForGraphSearch, targetForDisplay, extendedHit, displayOptions);
        if (displayOptions.isRemoveUnusedDefitions()) {
            // The hit array is matched against atom indexes of the displayed molecule, so it must
            // refer to the displayed atom order.
            removeUnusedDefinitions(targetForDisplay, extendedHit);
        }
        clearProperties( targetForDisplay );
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
    private int[] add2DHitIndexes( SearchHit hit ) {
        int [][]hit2D = hit.getGroupHit();

        int maxLen = 0;
        // maxLen is the longest group vector; for {1}, {2,3,4,5,6}, {2,3} it is 5, giving 15
        // entries.
        for (int i=0;i<hit2D.length;i++)
        {
            maxLen = hit2D[i].length<maxLen?maxLen:hit2D[i].length;
        }

        IntVector hitV = new IntVector();

        for (int i=0;i<maxLen;i++)
        {
            for (int j=0;j<hit2D.length;j++)
            {
               if (hit2D[j].length>i)
               {
                   // Just add the atom to the list of hit vertices:
                   hitV.add( hit2D[j][i]);
               }
               else if (hit2D[j].length>0)
               {
                   // Add a repeat of the last given atom:
                   hitV.add( hit2D[j][hit2D[j].length-1]);
               }
            }
        }

        return hitV.toArray();
    }


    private Molecule expandMarkush(Molecule mol,
                                   Molecule queryForGraphSearch,
                                   int[] hit) throws SupergraphException {
        // Display mode 2 also expands homology groups, using the query and the hit to guide it.
        boolean expandHomology = displayOptions.getMarkushDisplayMode() == 2;
        boolean deconvertHomologies = true;
        Molecule expanded = ((Supergraph)mol).expand(null, hit, null, expandHomology,
                                                     deconvertHomologies);

        if (expandHomology) {
            HomologyExpansionUtil.expand(expanded, queryForGraphSearch, hit);
        }
        // The expanded structure is given new coordinates before it is aligned and colored.
        Cleaner.clean(expanded, 2,null);
        return expanded;
    }


    private void clearProperties(Molecule targetForDisplay) {
        // TODO: remove dependency on data clob by Supergraph. See SupergraphUtil

        targetForDisplay.setPropertyObject("SG_STRUCTURE", null);

        AromUtil.clearAmbigAromRingMarkers( targetForDisplay );

    }


    /**
     * Modifies the molecule so that only such R-definitions which
     * have mapped atoms in them will remain.
     *
     * @param mol A molecule to modify.
     *            If this is not RgMolecule instance, then nothing happens.
     * @param line The hit must be in original index atoms!
     *            This means that the hit indexes must refer to the atoms of orig.
     */
    private void removeUnusedDefinitions(Molecule mol, int[] line) {
        if (mol instanceof RgMolecule) {
            RgMolecule rgmol = (RgMolecule)mol;
            // indices of atoms hit:
            HashSet<Integer> hitIndices = new HashSet<Integer>();
            // Only the given flat hit array is used, not the group hit of the SearchHit.
            for (int index : line) {
                hitIndices.add(index);
            }
            // translation from the atoms of 'rgmol' to atom indexes:
            MolAtom[] atomsInOrig = rgmol.getAtomArray();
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
                            rmmol.removeAtom(atomIndex);
                        }
                        // Remove the remaining atom through rgmol:
                        rgmol.removeAtom(rmmol.getAtom(0));
                    }
                }
            }
            // The components must be arranged.
            CleanUtil.arrangeComponents( mol );
        }
    }


    @Override
    public int getADeprecatedMaxHitCountValue() {
        return this.maxHitCount;
    }
}
