/*
 * Searches a query structure in a Markush target by turning the target diagram into a Supergraph
 * and running the inherited atom-by-atom matching over the supergraph atoms. Many per-atom
 * property checks are replaced by low/high ranges that allow for the alternatives the diagram
 * encodes. setTarget only stores the diagram; findFirst0 builds the supergraph lazily through
 * createSupergraphIfNeeded, and initMolecule then precomputes walks, neighbour sets, attachment
 * counts and possible-hydrogen flags, which the D, X, H, U, ring and substitution checks read.
 * While atoms are added to or removed from a hit, currentHitParentsGrCounts counts entries per
 * supergraph parent, and sibling branches are cleared from the match map. Each finished hit is
 * checked again for full match, user-defined homology completeness, valence and ambiguous
 * aromaticity, and is then translated from supergraph indexes back to Markush diagram indexes.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntArrayIntSet;
import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MarkushCheckerUtil;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.rg.RgSearchDescriptor;
import beldetia.sss.search.rg.RgSearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;
import beldetia.util.RgMoleculeBondClassifier;
import beldetia.util.ShortestPath;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is capable to search Markush structures. It uses a super-graph representation for searching.
 */
class MarkushSGSearch extends StructureSearch 
        implements SmartsAtomTreeParserTreeConstants, Licensable {

    /**
     * Limit handed to RgSearchDescriptor in checkQueryFeatures; if building the descriptor throws
     * a SearchException, the query is rejected with a message naming this number of enumerants.
     */
    final static int MAX_QUERY_RGROUP_COMBINATIONS = 100;

    /**
     * Bit flags returned by getCanBeHNonH and split into the canBeH and canBeNonH bitsets; an atom
     * may carry both bits, which means it can stand for a hydrogen or for something else.
     */
    private final static int CAN_BE_H = 1;
    private final static int CAN_BE_NON_H = 2;

    /**
     * Both flag bits together; the member loops in getCanBeHNonH stop as soon as the collected
     * type equals this mask, because no further member can change the result.
     */
    private final static int CAN_BE_H_MASK = CAN_BE_H | CAN_BE_NON_H;

    /**
     * The Markush diagram being searched. After createSupergraphIfNeeded builds the supergraph,
     * this is replaced by the supergraph's getMolecule() result, so that the indexes from
     * sg.getOrigAtomIndex address its atoms.
     */
    protected Molecule markushDiagram = null;

    /**
     * sg is the molecule field cast to Supergraph, refreshed on every createSupergraphIfNeeded
     * call; union is the diagram's graph union. The code uses the same index for union atoms and
     * markushDiagram atoms, and walks and neighbour sets hold these indexes.
     */
    Supergraph sg = null;
    MoleculeGraph union = null;
    
    /**
     * Builds the enumerators that checkValence uses to expand the neighbourhood of an atom whose
     * valence is ambiguous.
     */
    private final MarkushEnumeratorFactory factory = new MarkushEnumeratorFactory(2080);
    /**
     * Maps a supergraph parent ID to the number of times addToHit entered it from below; it is
     * created anew by each findFirst0 and kept symmetric by removeFromHit.
     */
    private Hashtable<Integer, Integer> currentHitParentsGrCounts = null;

    /**
     * Per target matom: neighbour count from getAtomAttachNo2, minus ligands that can only be H
     * (initPossiblyHLigands), minus the position-variation count (correctAtomAttachNo).
     */
    private int[] numAtomAttach = null;
    /**
     * Per query atom index: bond count less plain H and atomic number 130 ligands; filled only
     * when this instance is the target side.
     */
    private int[] queryAtomAttachNo = null;
    /**
     * Indexed by Markush (union) atom index, not matom index: how many position-variation
     * multicenter groups contain the atom.
     */
    private int[] numPosVar = null;
    /**
     * Per target matom: number of neighbours that may be H or may be something else; used as the
     * slack below numAtomAttach in the attachment and substitution ranges.
     */
    private int[] numOfPossiblyHLigands = null;
    
    private String licenseEnvironment = "";
    
    //used for lasso representation of query matched to hit after rearrangements:
    int[][] lastIdxAt2DHit;
    /**
     * When true, the property checks below defer to the superclass and the D, U, X and H hit
     * checks are skipped; setQuery then also skips checkQueryFeatures and the explicit-H
     * conversion.
     */
    boolean isQueryHomologyMode = false;

    MarkushSGSearch() {
        super();
        // Allow a "free" Markush diagram enumeration proxy to be used
        factory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
    }

    /**
     * Sets the molecule to be searched (a Markush structure) or the supergraph itself.
     */
    public void setTarget(final Molecule mol) {
        // A null target clears the local state and the superclass target; execution then also runs
        // the else branch, which leaves markushDiagram null and molecule null.
        if (mol == null) {
            molecule = null;
            markushDiagram = null;
            sg = null;
            super.setTarget(mol);
        }
        // A ready Supergraph becomes molecule directly, so createSupergraphIfNeeded will not
        // rebuild it; its diagram is taken from getMolecule so indexes agree.
        if (mol instanceof Supergraph) {
            super.setTarget(mol);
            markushDiagram = ((Supergraph) mol).getMolecule();
        } else {
            // Any other molecule is kept only as the diagram; molecule is nulled so the supergraph
            // is built lazily on the first search.
            markushDiagram = mol;
            molecule = null;
        }
        isMarkushSearch = true;
        // Cached per-target ranges and caches are dropped, since they describe the previous
        // target.
        clearArrays();
    }

    /**
     * The exclude array is not used; only the molecule is set.
     */
    public void setTarget(final Molecule mol, final int[] exclude) {
        setTarget(mol);
    }
    


    protected SearchHit findFirst0() throws SearchException {
        // The parent counts are per search run, so a stale map would block or skip sibling
        // clearing in addToHit.
        currentHitParentsGrCounts = new Hashtable<Integer, Integer>();
        // A Markush query also needs its supergraph before matching; it is built before the
        // target's own so both sides are initialised when the inherited search starts.
        if (sub instanceof MarkushSGSearch) {
            ((MarkushSGSearch) sub).createSupergraphIfNeeded();
        }
        createSupergraphIfNeeded();
        return super.findFirst0();
    }

    /**
     * Logs the supergraph to Markush index map for debugging.
     */
    private void logSGMarkushMap() {
        // Writes one "matom-Markush" pair per target matom, for example "3-7" when matom 3 comes
        // from diagram atom 7; matoms with no supergraph atom print their negative value instead.
        final StringBuilder sb = new StringBuilder();
        sb.append("Supergraph -> markush index map, 0-based:\n");
        for (int i = 0; i < matomLength; i++) {
            sb.append(i);
            sb.append("-");
            if (atomIdxInAtomsArray[i] > -1) {
                sb.append(sg.getOrigAtomIndex(atomIdxInAtomsArray[i]));
            } else {
                sb.append(atomIdxInAtomsArray[i]);
            }
            sb.append("  ");
        }
        logger.fine(sb.toString());
    }
    
    private void createSupergraphIfNeeded() throws SearchException {
        // Builds only when no molecule exists yet; a Supergraph given to setTarget, or one built
        // earlier, is reused.
        if (molecule == null && markushDiagram != null) {
            // A query diagram skips the searchability check; only a target that MarkushCheckerUtil
            // rejects raises the exception.
            if (!_IAmTheQuery && !MarkushCheckerUtil.isSearchable(markushDiagram)) {
                logger.warning("Target is not searchable.");
                throw new SearchException("Target is not searchable.");
            }
            try {
                molecule = new Supergraph();
                // Attachments are converted on the diagram before the supergraph reads it, so the
                // supergraph sees the converted form.
                MolImportUtil.convertRgroupAttachments(markushDiagram);
                ((Supergraph) molecule).setMolecule(markushDiagram, !_IAmTheQuery);
                // From here the diagram is the supergraph's own molecule, whose atom indexes match
                // getOrigAtomIndex.
                markushDiagram = ((Supergraph) molecule).getMolecule();
            } catch (final SupergraphException e) {
                throw new beldetia.sss.search.SearchException("Error during supergraph creation:" + e, e);
            } 
        }
        // Runs even when no new supergraph was built, so every call forces the next search to
        // initialise again from the current molecule.
        unInitialize();
        sg = (Supergraph) molecule;

        // The union is refreshed on every call because markushDiagram may have just been replaced.
        union = markushDiagram.getGraphUnion();
    }


    protected void transformPolymers(final boolean transformQuery) throws SearchException {
        // The superclass transforms the molecule field, so for each side the diagram is moved into
        // molecule, transformed, moved back, and molecule is nulled so that
        // createSupergraphIfNeeded rebuilds the supergraph from the transformed diagram.
        final boolean queryPolymerMSGS = transformQuery && (sub instanceof MarkushSGSearch);
        if (queryPolymerMSGS) {
            final MarkushSGSearch msgsSub = (MarkushSGSearch) sub; 
            sub.molecule = msgsSub.markushDiagram;
            super.transformPolymers(transformQuery);
            msgsSub.markushDiagram = sub.molecule;
            sub.molecule = null;
            
            // createSupergraphIfNeeded replaces markushDiagram with the supergraph's getMolecule
            // result; saving and restoring it keeps the transformed diagram in that field instead.
            final Molecule tmp = msgsSub.markushDiagram;
            msgsSub.createSupergraphIfNeeded();
            msgsSub.markushDiagram = tmp;            
        }
        // The target side is transformed only when the call is not for the query.
        if (!transformQuery) {
            molecule = markushDiagram;
            super.transformPolymers(transformQuery);
            markushDiagram = molecule;
            molecule = null;
            final Molecule tmp = markushDiagram;
            createSupergraphIfNeeded();
            markushDiagram = tmp;
        }
    }
    
    protected boolean isCompatibleIdx(int d) {
        if (!super.isCompatibleIdx(d)) {
            return false;
        }
        // Besides the inherited checks, a new extension at depth d must keep every query
        // double-bond stereo record that becomes checkable at d.
        if (!checkDBSInTheMiddle(d)){
            return false;
        }
        return true;
    }
    
    protected SearchHit restoreHitIndexes(final SearchHit actHit) {
        // The group hit is built from the still-unrestored single hit first, because the inherited
        // restoration changes the single hit that restoreRearranged2DHits reads.
        restoreRearranged2DHits(actHit);
        return super.restoreHitIndexes(actHit);
    }
      
    protected SearchHit restoreRearrangedHitIndices(final SearchHit searchHit) {
        final SearchHit rearrangedHit = super.restoreRearrangedHitIndices(searchHit);
        // Unless the hit index type is 1, the single hit is translated to Markush diagram indexes;
        // the group hit was translated separately in restoreRearranged2DHits.
        if (isHitArrayNeeded && searchOptions.getHitIndexType() != 1) {
            rearrangedHit.setSingleHit(sgInd2MarkushInd(rearrangedHit.getSingleHit()));
            return rearrangedHit;
        }
        return rearrangedHit;
    }
    
    private int[] sgInd2MarkushInd(int[] hit) {
        // Keeps the hit's encoding: values below -atomCount pass unchanged, other negatives encode
        // supergraph atom -h-1 and are mapped to -(orig)-1, non-negatives are mapped directly. For
        // example, h = -3 means supergraph atom 2; if its Markush index is 5 the output is -6.
        final IntVector outV = new IntVector();
            
        for (final int h : hit) {
            if (h < -sg.getAtomCount()) {
                outV.add(h);
            } else {
                outV.add(h < 0 ? -sg.getOrigAtomIndex(-h - 1) - 1 : sg.getOrigAtomIndex(h));
            }
        }
        return outV.toArray();
    }
    
    
    private void restoreRearranged2DHits(SearchHit searchHit) {
        // Builds a ragged row per query atom (first entry is the original mapping), turns it into
        // columns that each form a complete single hit, restores rearrangements column by column,
        // and rebuilds rows. Translation to Markush indexes changes row lengths, so columns are
        // rebuilt again for the polymer restoration before the rows become the group hit.
        clearAmbiguousHits();
        int[] actHit = searchHit.getSingleHit();
        int[][] hit2D = new int[actHit.length][];
        for (int i = 0; i < actHit.length; i++) {
            hit2D[i] = getQHomologyHits(i, actHit[i]);
        }
        // Keeps the rows before any restoration, in supergraph order, for the lasso display.
        lastIdxAt2DHit = hit2D;
        ArrayList<int[]> columnVList = gloveArray2ColumnList(hit2D);
        for (int i = 0; i < columnVList.size(); i++) { //restoring rearrangements for each hit column
            int[] column = columnVList.get(i);
            int[] rearr = restoreSingleHitIndexes(column);
            rearr = restoreRearrangedSingleHitIndices(rearr);
            columnVList.set(i, rearr);
        }
        hit2D = columnList2GloveArray(columnVList);
        // Markush translation, implicit-H removal and R-group parent addition happen only for hit
        // index type 0.
        if (searchOptions.getHitIndexType() == 0) {
            for (int i = 0; i < hit2D.length; ++i) {
                // The supergraph-index row is needed by getRgParents after the row itself has been
                // translated.
                int[] temp = hit2D[i].clone();
                hit2D[i] = sgInd2MarkushInd(hit2D[i]);             // convert the hit to markush indices
                // Dropping non-positive entries shortens the row, so the R-group parents added
                // next follow the kept atoms.
                hit2D[i] = eliminateImplHHits(hit2D[i]); 
                hit2D[i] = getRgParents(hit2D[i], temp);
            }
        }
        columnVList = gloveArray2ColumnList(hit2D);
        for (int i = 0; i < columnVList.size(); i++) { //restoring polymer transformation for each hit column
            int[] column = columnVList.get(i);
            int[] rearr = super.restorePolymerTransformation(column);
            columnVList.set(i, rearr);
        } 
        hit2D = columnList2GloveArray(columnVList);
        searchHit.setGroupHit(hit2D);
    }
    
    
    private int[] eliminateImplHHits(int[] hit) {
        // The first entry is kept whatever its value; later entries are kept only when positive.
        // For example [4, -2, 7, 0] gives [4, 7].
        IntVector hitV = new IntVector();
        for (int i = 0; i < hit.length; ++i) {
            if (i == 0 || hit[i] > 0) {
                hitV.add(hit[i]);
            }
        }
        return hitV.toArray();
    }
    
    
    private int[] getRgParents(int[] markushIndV, int[] sgIndV) {
        // Only an RgMolecule diagram has R-group ancestors; for other diagrams or an empty row the
        // input is returned as is.
        if (!(markushDiagram instanceof RgMolecule) || markushIndV.length <= 0) {
            return markushIndV;
        }
        
        IntVector rgParentIndexes = new IntVector();
        for (int j = 0; j < markushIndV.length; ++j) {
            rgParentIndexes.add(markushIndV[j]);
        }
        
        // For each supergraph atom of the row, climbs the parent IDs and appends the diagram index
        // of every ancestor with atomic number 134 that is not listed yet, so a parent reached
        // through several atoms is added only once.
        for (int i = 0; i < sgIndV.length; i++){
            if (sgIndV[i] < -sg.getAtomCount() || sgIndV[i] >= sg.getAtomCount()) {
                continue;
            }
            // Negative entries encode supergraph atom -x-1, as in sgInd2MarkushInd; out-of-range
            // values were skipped just above.
            final int sgInd = sgIndV[i] < 0 ? -sgIndV[i] - 1 : sgIndV[i];
            int currAtom = sg.getID(sgInd);
            while ((currAtom = sg.getParentIDByID(currAtom)) != -1) {
                int atomInd = sg.getOrigAtomIndexByID(currAtom);    
                // An ancestor with no diagram index is passed over; the loop condition still moves
                // on to the next parent.
                if (atomInd == -1) {
                    continue;
                }
                if ((markushDiagram.getAtom(atomInd).getAtno() == 134) && !rgParentIndexes.contains(atomInd)) {
                    rgParentIndexes.add(atomInd);
                }
            }
        }
        
        return rgParentIndexes.toArray();
    }
    
    private int[][] columnList2GloveArray(ArrayList<int[]> columnVList) {
        // Row i takes element i from each column, starting with column 0, and stops at the first
        // later value equal to that first element, which trims the padding added by
        // gloveArray2ColumnList. For example columns [5,8], [6,8], [5,8] give rows [5,6] and [8].
        // A later alternative equal to the first value also ends the row.
        int[][] ret = new int[columnVList.get(0).length][];
        for (int i = 0; i < ret.length; i++) {
            IntVector row = new IntVector();
            int firstElement = columnVList.get(0)[i];
            for (int colI = 0; colI < columnVList.size(); ++colI) {
                int currElement = columnVList.get(colI)[i];
                if (colI == 0 || currElement != firstElement ) {
                    row.add(currElement);
                } else {
                    break; 
                }
            }
            ret[i] = row.toArray();
        }
        return ret;
    }

    private ArrayList<int[]> gloveArray2ColumnList(int[][] int2D) {
        // Column k holds element k of every row, or the row's first element once the row is
        // shorter; columns are produced until no row has an element past the current one, so at
        // least one column is always returned. For example rows [5,6] and [8] give columns [5,8]
        // and [6,8].
        ArrayList<int[]> columnVList = new ArrayList<int[]>();
        boolean indexOverLongest = false;
        int colInd = 0;
        while (!indexOverLongest) {
            indexOverLongest = true;
            int[] column = new int[int2D.length];
            for (int i = 0; i < int2D.length; i++) {
                if (int2D[i].length > colInd) {
                    column[i] = int2D[i][colInd];
                    if (int2D[i].length > (colInd + 1)) {
                        indexOverLongest = false;
                    }
                } else {
                    // Padding with the first element lets columnList2GloveArray recognise where
                    // each row ends.
                    column[i] = int2D[i][0]; //first element is always the original mapping
                }
            }
            columnVList.add(column);
            colInd++;
        }
        return columnVList;
    }
    
    /**
     * The default gives each query atom one alternative, its own mapping; an override may return
     * more, but element 0 must stay the original mapping because the column conversion pads with
     * it.
     */
    protected int[] getQHomologyHits(int hgInd, int firstHit) {
        final int[] ret = new int[1];
        ret[0] = firstHit;
        return ret;
    }

    
    protected void selectInitMode() {
        // A supergraph whose hasExpandedMarkushFeature(true) is false is initialised the inherited
        // way; otherwise the target gets mode 1.
        int im = 1;
        if ((molecule instanceof Supergraph) && !((Supergraph) molecule).hasExpandedMarkushFeature(true)) {
            super.selectInitMode();
            return;
        }

        setInitMode(im);
        // The query's target-initialisation indicator is removed while the query's mode is set and
        // then put back unchanged.
        final InitializationIndicator save_ti = sub.targetInit;
        sub.targetInit = null;
        // The query gets the same mode only in query homology mode or with implicit-H matching
        // option 2; otherwise it gets mode 0.
        if (isQueryHomologyMode || searchOptions.getImplicitHMatching() == 2) {
            sub.setInitMode(im);
        } else {
            sub.setInitMode(0);
        }
        sub.targetInit = save_ti;
    }

    /**
     * No pre-filtering is done before the search; every target reaches the atom-by-atom matching.
     */
    protected boolean preCheck() {
        return true;
    }
    
    protected void selectStereoModel() {
        // The search's own options are passed for both option parameters of the shared
        // stereo-model selection.
        SearchUtil.selectStereoModel(getSearchOptions(), getSearchOptions(), null, true);
    }    
    
    /**
     * Checks if two Markush diagram atoms can be compatible (either of them contain any other)
     */
    protected boolean areCompatibleAtoms(final  int atom1,final  int atom2) {
        // A matom with no supergraph atom (negative index) never blocks compatibility; only two
        // real supergraph atoms are tested with sg.isCompatible.
        final int molIndex1 = atomIdxInAtomsArray[atom1];
        final int molIndex2 = atomIdxInAtomsArray[atom2];
        if (molIndex1 >= 0 && molIndex2 >= 0) {
            return sg.isCompatible(molIndex1, molIndex2);
        }
        return true;
    }

    protected boolean isCompatibleWithTheRest( final int dep, final int si, final int newAtom) {
        // Tests the new target atom against the targets already matched at the first dep levels,
        // read from bto at offset si through the query order in sub.ind.
        for (int i = 0; i < dep; i++) {            
            final int oldAtom = bto[si + sub.ind[i]];
            if (!areCompatibleAtoms(oldAtom, newAtom)) {
                return false;
            }
        }
        return true;
    }

    protected boolean isValidHitInner(SearchHit searchHit) throws SearchException {
        final int[] hit = searchHit.getSingleHit();
        
        // check full-match
        if (!searchOptions.isSubgraphSearch()) {
            // Single-atom H definitions that are outside the hit but compatible with it also count
            // as part of the hit's expansion in the test below.
            final int[] singleHDefMatomIndexes = getSingleHDefMatomIndexes(hit);

            for (int i = 0; i < matomLength; ++i) {
                final int origAtomIdx = atomIdxInAtomsArray[i];
                // In a full (non-subgraph) search the hit is rejected when some target atom could
                // belong to the same expansion, being compatible with every hit atom and every
                // single-H definition, yet is not mapped. Matoms of type 1 and matoms without a
                // supergraph atom are not considered.
                if ((origAtomIdx >= 0) 
                        // d is present in the graph union
                        && (matom[i] != 1)
                        && (getMatchingQuery(hit, i) == -1)
                        // d is not mapped
                        && isCompatibleWithAll(origAtomIdx, hit)
                        // d is compatible with all mapped atoms
                        && isCompatibleWithAll(origAtomIdx, singleHDefMatomIndexes)
                        // d is compatible with single-atom H definitions
                ) {
                    if (isVerbose()) {
                        System.err.println("FULL: Atom " + origAtomIdx + " should be in hit, but is missing.\n" + "  So rejecting hit(inner repr.):" + Arrays.toString(hit));
                    }
                    return false;
                }
            }
        }        

        // With complete user-defined homology required, an incomplete homology group in the hit
        // rejects it before the costlier checks.
        if (!isValidUserDefHgHit(hit)) {
            logger.fine("isValidUserDefHgHit() fails");
            return false;
        }


        // Ambiguous valences and ambiguous aromaticity are checked by enumeration
 
        final int[] restoredHit = restoreSingleHitIndexes(hit);

        // restoredHit is in supergraph order as the valence and aromaticity checks expect; the D,
        // U, X and H checks below use the unrestored hit because walks and neighbour sets are
        // indexed by matom.
        if (needCheckingValence(restoredHit) && !checkValence(restoredHit)) {
            return false;
        }

        // When ambiguous aromaticity must be checked, a failing result rejects the hit. The D, U,
        // X and H checks below still run otherwise.
        if (needCheckingAmbigArom() && !checkAmbigAromaticityByEnumeration(restoredHit)) {
            return false;
        }
        
        
        
        // The hit-level D, U, X and H checks refine the per-atom ranges with the actual mapped
        // bonds; they are not run in query homology mode.
        if (sub.explConnectionLength > 0 && !isQueryHomologyMode && !isValidHitInnerDProperty(hit)) {
            logger.fine("isValidHitInnerDProperty fails");
            return false;
        }
        
        if (sub.hasUnSaturatedFlag && !isQueryHomologyMode && !isValidHitInnerUProperty(hit)) {
            logger.fine("isValidHitInnerUProperty fails");
            return false;
        }
        
        if (sub.connectionLength > 0 && !isQueryHomologyMode && !isValidHitInnerXProperty(hit)) {
            logger.fine("isValidHitInnerXProperty fails");
            return false;
        }
                
        if (sub.hydrogenLength > 0 && !isQueryHomologyMode && !isValidHitInnerHProperty(hit)) {
            logger.fine("isValidHitInnerHProperty fails");
            return false;
        }

        return true;
    }
 
    private boolean isValidHitInnerHProperty(int[] hit) {
        // The union copy with all bonds set to single is built once per target and shared by the H
        // and X hit checks and the per-atom range checks.
        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }

        // For each query atom with an H constraint, computes a low/high H count for its target:
        // start from the implicit H of the single-bonded copy, subtract the usage of every bond
        // (query-mapped, leftover and multicenter), add back neighbours that may be H, then
        // compare with the query value.
        for (int subAtomIndex = 0; subAtomIndex < sub.hydrogenLength; ++subAtomIndex) {
            final int queryIndex = sub.atomIdxInAtomsArray[subAtomIndex];
            final int subHydrogen = sub.hydrogen[subAtomIndex];
            
            if (subHydrogen != -1) {
                final MolAtom atom = sub.atoms[queryIndex];
                
                final int targetAtomIndex = hit[subAtomIndex];
                // The target's union index comes from its supergraph atom; targets with a homology
                // alias are not checked.
                final int unionIndex = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtomIndex]);
                MolAtom unionAtom = unionCopy.getAtom(unionIndex);

                if (HomologyConstants.isHomology(unionAtom.getAliasstr())) {
                    continue;
                }
                
                // The copy atom takes the supergraph atom's atomic number, so the implicit H count
                // below is computed for the element this expansion uses.
                unionAtom.setAtno(sg.getAtom(atomIdxInAtomsArray[targetAtomIndex]).getAtno());
                int high;
                int low = high = unionAtom.getImplicitHcount();

                // Neighbour entries are union index+1, or -(index)-1 for the marked ring case from
                // initNeighbors; entries reached through query bonds are removed, so what stays
                // are leftover neighbours.
                final HashSet<Integer> neighbor = new HashSet<Integer>();
                for (int l : neighbors[targetAtomIndex].toArray()) {
                    neighbor.add(l);
                }
                
                for (int ligandIndex = 0; ligandIndex < sub.matomLength; ++ligandIndex) {
                    final MolAtom ligand = sub.atoms[sub.atomIdxInAtomsArray[ligandIndex]];
                    MolBond bond = atom.getBondTo(ligand);
                    if (bond != null) {
                        
                        // An explicit H neighbour in the query raises both bounds by one, since a
                        // counted H bond will be subtracted below.
                        if (ligand.getAtno() == 1) {
                            ++low;
                            ++high;
                        }
                        
                        int[] walk = walks[hit[ligandIndex]];
                        
                        for (int i = 0; i < walk.length; i++) {
                            // The neighbour may be stored in either form, so the negative form is
                            // tried when the positive one is absent.
                            if (!neighbor.remove(walk[i] + 1)) { //neighbour can be already used when hit is [F,Cl]-like
                                neighbor.remove(-walk[i] - 1);
                            }
                        }
                        
                        // For each query bond the usage pair {min, max} is combined with that of
                        // the mapped target bond, when both ends have supergraph atoms: the result
                        // takes the larger minimum and the smaller maximum. The query pair alone
                        // is used when there is no mapped bond.
                        final int[] subHighLow = getConnectionUsageValues(bond.getType());
                        
                        if ((atomIdxInAtomsArray[targetAtomIndex] >= 0) && (atomIdxInAtomsArray[hit[ligandIndex]] >= 0)) {
                            final MolAtom tatom = sg.getAtom(atomIdxInAtomsArray[targetAtomIndex]);
                            final MolAtom tligand = sg.getAtom(atomIdxInAtomsArray[hit[ligandIndex]]);
                            bond = tatom.getBondTo(tligand);
                        } else {
                            bond = null;
                        }

                        final int[] highLow = (bond == null) ? subHighLow : getConnectionUsageValues(bond.getType());
                        if (subHighLow[0] > highLow[0]) {
                            highLow[0] = subHighLow[0];
                        }
                        if (subHighLow[1] < highLow[1]) {
                            highLow[1] = subHighLow[1];
                        }

                        // Low subtracts the maximum usage and high the minimum; for a pair {0,2},
                        // low drops by 2 and high stays.
                        low -= highLow[1];
                        high -= highLow[0];
                    }
                }

                // Leftover union neighbours are bonded to some atom on the target's walk; each
                // such bond reduces the range, and a neighbour that may be H widens high by one,
                // or both bounds when it can only be H.
                if (neighbor.size() > 0) {
                    int[] walk = walks[targetAtomIndex];
                    for (int walkIndex = walk.length - 1; walkIndex >= 0; --walkIndex) {
                        unionAtom = union.getAtom(walk[walkIndex]);
                        for (int ligandIndex : neighbor) {
                            ligandIndex = Math.abs(ligandIndex) - 1;
                            final MolAtom ligand = union.getAtom(ligandIndex);
                            final MolBond bond = unionAtom.getBondTo(ligand);
                            if (bond != null) {
                                final int[] highLow = getConnectionUsageValues(bond.getType());
                                low -= highLow[1];
                                high -= highLow[0];
                                if (canBeH.get(ligandIndex)) {
                                    ++high;
                                    if (!canBeNonH.get(ligandIndex)) {
                                        ++low;
                                    }
                                }
                            }
                        }
                    }
                }

                // Each multicenter group containing the atom takes its central atom's first bond
                // usage plus one from both bounds, and adds back the possible H of the central
                // atom's first ligand.
                Sgroup[] sgroups = markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(unionIndex));
                for (Sgroup sgroup : sgroups) {
                    if (sgroup instanceof MulticenterSgroup) {
                        MulticenterSgroup mgroup = (MulticenterSgroup) sgroup;
                        final int[] highLow = getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                        low -= highLow[1] + 1;
                        high -= highLow[0] + 1;
                        final int ligandIndex = markushDiagram.indexOf(mgroup.getCentralAtom().getLigand(0));
                        if (canBeH.get(ligandIndex)) {
                            ++high;
                            if (!canBeNonH.get(ligandIndex)) {
                                ++low;
                            }
                        }
                    }
                }

                // With '=' the query count must lie in [low, high]; with '>' only high is checked,
                // so any query count up to high is accepted.
                if ((sub.hydrogenGreaterRelation[subAtomIndex] == '=' && (sub.hydrogen[subAtomIndex] < low || sub.hydrogen[subAtomIndex] > high))
                        ||
                        (sub.hydrogenGreaterRelation[subAtomIndex] == '>' && sub.hydrogen[subAtomIndex] > high)
                        ) { //not valid
                            return false;
                        }
            }
        }

        return true;
    }
    
    private boolean isValidHitInnerXProperty(int[] hit) {
        // Same scheme as the H check, but the range starts from implicit H plus bond count of the
        // single-bonded copy atom and no explicit-H query neighbour adjusts it, so the result
        // bounds the total connection count.
        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }

        for (int subAtomIndex = 0; subAtomIndex < sub.connectionLength; ++subAtomIndex) {
            final int subConnection = sub.connection[subAtomIndex];

            if (subConnection != -1) {
                final MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[subAtomIndex]];
                
                final int targetAtomIndex = hit[subAtomIndex];
                final int unionIndex = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtomIndex]);

                MolAtom unionAtom = unionCopy.getAtom(unionIndex);

                if (HomologyConstants.isHomology(unionAtom.getAliasstr())) {
                    continue;
                }

                unionAtom.setAtno(sg.getAtom(atomIdxInAtomsArray[targetAtomIndex]).getAtno());

                int high;
                int low = high = unionAtom.getImplicitHcount() + unionAtom.getBondCount();

                final HashSet<Integer> neighbor = new HashSet<Integer>();
                for (int l : neighbors[targetAtomIndex].toArray()) {
                    neighbor.add(l);
                }
                
                // Query bonds remove their union neighbours from the leftover set and reduce the
                // range by the combined usage pair, as in the H check.
                for (int ligandIndex = 0; ligandIndex < sub.matomLength ; ++ligandIndex) {
                    final MolAtom ligand = sub.atoms[sub.atomIdxInAtomsArray[ligandIndex]];
                    MolBond bond = atom.getBondTo(ligand);
                    if (bond != null) {
                        int[] walk = walks[hit[ligandIndex]];
                        
                        for (int i = 0; i < walk.length; i++) {
                            if (!neighbor.remove(walk[i] + 1)) { //neighbour can be already used when hit is [F,Cl]-like
                                neighbor.remove(-walk[i] - 1);
                            }
                        }
                        final int[] subHighLow = getConnectionUsageValues(bond.getType());

                        if ((atomIdxInAtomsArray[targetAtomIndex] >= 0) && (atomIdxInAtomsArray[hit[ligandIndex]] >= 0)) {
                            final MolAtom tatom = sg.getAtom(atomIdxInAtomsArray[targetAtomIndex]);
                            final MolAtom tligand = sg.getAtom(atomIdxInAtomsArray[hit[ligandIndex]]);
                            bond = tatom.getBondTo(tligand);
                        } else {
                            bond = null;
                        }

                        final int[] highLow = (bond == null) ? subHighLow : getConnectionUsageValues(bond.getType());
                        if (subHighLow[0] > highLow[0]) {
                            highLow[0] = subHighLow[0];
                        }
                        if (subHighLow[1] < highLow[1]) {
                            highLow[1] = subHighLow[1];
                        }

                        low -= highLow[1];
                        high -= highLow[0];
                    }
                }

                // user defined
                if (neighbor.size() > 0) {
                    // Leftover neighbours reduce the range by their bond usage only; unlike the H
                    // check, possible-H neighbours do not change the bounds here.
                    int[] walk = walks[targetAtomIndex];
                    for (int i = walk.length - 1; i >= 0; --i) {
                        unionAtom = union.getAtom(walk[i]);
                        for (int ligandIndex : neighbor) {
                            ligandIndex = Math.abs(ligandIndex) - 1;
                            final MolAtom ligand = union.getAtom(ligandIndex);
                            final MolBond bond = unionAtom.getBondTo(ligand);
                            if (bond != null) {
                                final int[] highLow = getConnectionUsageValues(unionAtom.getBondTo(ligand).getType());
                                low -= highLow[1];
                                high -= highLow[0];
                            }
                        }
                    }
                }

                Sgroup[] sgroups = markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(unionIndex));
                for (Sgroup sgroup : sgroups) {
                    if (sgroup instanceof MulticenterSgroup) {
                        MulticenterSgroup mgroup = (MulticenterSgroup) sgroup;
                        final int[] highLow = getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                        // Multicenter groups subtract their usage without the extra one used in
                        // the H check, then add back the central ligand's possible H.
                        low -= highLow[1];
                        high -= highLow[0];
                        final int ligandIndex = markushDiagram.indexOf(mgroup.getCentralAtom().getLigand(0));
                        if (canBeH.get(ligandIndex)) {
                            ++high;
                            if (!canBeNonH.get(ligandIndex)) {
                                ++low;
                            }
                        }
                    }
                }

                // For example a copy atom with 2 implicit H and 2 bonds starts at [4,4]; one
                // mapped bond with usage {0,2} makes it [2,4], so X2, X3 and X4 pass.
                if (subConnection < low || subConnection > high) { //not valid
                    return false;
                }
            }
        }
        return true;
    }


    private boolean isValidHitInnerUProperty(int[] hit) {
        // Only query atoms whose "u" property is 1 are checked, and only targets left undecided
        // (state 2) by isUnsaturatedAtom; states 0 and 1 were already settled during matching.
        for (int subAtomIndex = 0; subAtomIndex < sub.atomsLength; ++subAtomIndex) {
            final MolAtom atom = sub.atoms[subAtomIndex];
            final int targetAtomIndex = hit[subAtomIndex];

            if (atom.getQPropAsInt("u") == 1) {
                if (unsaturated[targetAtomIndex] != 2) {
                    continue;
                }
                final HashSet<Integer> neighbor = new HashSet<Integer>();
                for (int l : neighbors[targetAtomIndex].toArray()) {
                    neighbor.add(l);
                }
                boolean us = false;
                // A query bond whose unsaturated value is 1 settles the case; a value of 2 needs
                // the mapped target bond between supergraph atoms to have a non-zero value.
                for (int ligandIndex = 0 ; ligandIndex < sub.matomLength && !us; ++ligandIndex){
                    final MolAtom ligand = sub.atoms[sub.atomIdxInAtomsArray[ligandIndex]];
                    MolBond bond = atom.getBondTo(ligand);
                    if (bond != null) {
                        int[] walk = walks[hit[ligandIndex]];
                        
                        for (int i = 0; i < walk.length; i++) {
                            if (!neighbor.remove(walk[i] + 1)) { //neighbour can be already used when hit is [F,Cl]-like
                                neighbor.remove(-walk[i] - 1);
                            }
                        }
                        final int uV = getUnsaturatedValue(bond.getType());
                        if (uV == 1) {
                            us = true;
                        } else {
                            if (uV == 2) {
                                if ((atomIdxInAtomsArray[targetAtomIndex] >= 0) && (atomIdxInAtomsArray[hit[ligandIndex]] >= 0)) {
                                    final MolAtom tatom = sg.getAtom(atomIdxInAtomsArray[targetAtomIndex]);
                                    final MolAtom tligand = sg.getAtom(atomIdxInAtomsArray[hit[ligandIndex]]);
                                    bond = tatom.getBondTo(tligand);
                                } else {
                                    bond = null;
                                }
                                if ((bond != null) && getUnsaturatedValue(bond.getType()) != 0) {
                                    us = true;
                                }
                            }
                        }
                    }
                }

                // Without a deciding query bond, the target's own bonds to neighbours not used by
                // the query are searched; the bond whose neighbour walk meets a leftover neighbour
                // is accepted when its unsaturated value is non-zero.
                if (!us && neighbor.size() > 0) {
                        final int bondNum = abonds[targetAtomIndex];
                        final int bondOffset = bondidx[targetAtomIndex];
                        final MolAtom tatom = sg.getAtom(targetAtomIndex);
                        for (int bondIndex = bondOffset; bondIndex < bondOffset + bondNum && !us ; bondIndex++) {
                            int[] walk = walks[bto[bondIndex]];
                            if (walk != null && walk.length != 0) {
                                int t = 0;
                                // Finds the first walk element that is still a leftover neighbour;
                                // the following test confirms one was found before the bond is
                                // looked up.
                                while (t < walk.length && !neighbor.contains(walk[t] + 1)) {
                                    ++t;
                                }

                                if (t < walk.length && neighbor.contains(walk[t] + 1)) {
                                    final MolAtom tligand = sg.getAtom(atomIdxInAtomsArray[bto[bondIndex]]);
                                    final MolBond tbond = tatom.getBondTo(tligand);

                                    if ((tbond != null) && getUnsaturatedValue(tbond.getType()) != 0) {
                                        us = true;
                                    }
                                }
                            }
                        }
                    }

                // No bond of the target could make it unsaturated in this hit, so the hit is
                // rejected.
                if (!us) {
                    return false;
                }
            }
        }
        return true;
    }    

    private boolean isValidHitInnerDProperty(int[] hit) {

        // For each query atom with an explicit connection constraint, bounds the target's explicit
        // connections: start from the union atom's bond count, remove query-mapped H neighbours,
        // then let possible-H leftover neighbours and multicenter ligands lower the bounds.
        for (int subAtomIndex = 0; subAtomIndex < sub.explConnectionLength; ++subAtomIndex) {

            final int queryIndex = sub.atomIdxInAtomsArray[subAtomIndex];
            final int explConn = sub.explConnection[subAtomIndex];

            if (explConn != -1) {
                final MolAtom atom = sub.atoms[queryIndex];
                final int targetAtomIndex = hit[subAtomIndex];
                final int unionIndex = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtomIndex]);
                MolAtom unionAtom = union.getAtom(unionIndex);

                if (HomologyConstants.isHomology(unionAtom.getAliasstr())) {
                    continue;
                }

                unionAtom.setAtno(sg.getAtom(atomIdxInAtomsArray[targetAtomIndex]).getAtno());

                int high;
                // Unlike the H and X checks, the union atom itself is used here, not the
                // single-bonded copy.
                int low = high = unionAtom.getBondCount();

                final HashSet<Integer> neighbor = new HashSet<Integer>();
                for (int l : neighbors[targetAtomIndex].toArray()) {
                    neighbor.add(l);
                }
                for (int ligandIndex = 0; ligandIndex < sub.matomLength; ++ligandIndex) {
                    final MolAtom ligand = sub.atoms[sub.atomIdxInAtomsArray[ligandIndex]];
                    MolBond bond = atom.getBondTo(ligand);
                    if (bond != null) {
                        // An explicit H neighbour in the query lowers both bounds, matching how H
                        // counts are taken apart from connections.
                        if (ligand.getAtno() == 1) {
                            --low;
                            --high;
                        }

                        int[] walk = walks[hit[ligandIndex]];

                        for (int i = 0; i < walk.length; i++) {
                            if (!neighbor.remove(walk[i] + 1)) { //neighbour can be already used when hit is [F,Cl]-like
                                neighbor.remove(-walk[i] - 1);
                            }
                        }
                    }
                }

                // user defined
                if (neighbor.size() > 0) {
                    // A leftover neighbour that may be H lowers low by one, and one that can only
                    // be H lowers high too. For example 3 bonds and one either-way neighbour give
                    // [2,3], so D2 and D3 pass.
                    for (int ligandIndex : neighbor) {                        
                        ligandIndex = Math.abs(ligandIndex) - 1;
                        if (canBeH.get(ligandIndex)) {
                            --low;
                            if (!canBeNonH.get(ligandIndex)) {
                                --high;
                            }
                        }
                    }
                }

                Sgroup[] sgroups = markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(unionIndex));
                for (Sgroup sgroup : sgroups) {
                    if (sgroup instanceof MulticenterSgroup) {
                        final MulticenterSgroup mgroup = (MulticenterSgroup) sgroup;
                        final int ligandIndex = markushDiagram.indexOf(mgroup.getCentralAtom().getLigand(0));
                        if (canBeH.get(ligandIndex)) {
                            --low;
                            if (!canBeNonH.get(ligandIndex)) {
                                --high;
                            }
                        }
                    }
                }

                if (explConn < low || explConn > high) { //not valid

                    return false;
                }
            }
        }
        return true;
    }

    
   int[] getSingleHDefMatomIndexes(int[] hit) {
        // Only an RgMolecule diagram has R-group members; otherwise there are no single-H
        // definitions.
        if (!(markushDiagram instanceof RgMolecule)) {
            return new int[0];
        }
        
        RgMolecule rgm = (RgMolecule) markushDiagram;

        // collect markush atom indexes of single-atom H definitions
        IntVector markushSingleHDefAtoms = new IntVector();
        // First collects the diagram index of the H atom of every R-group member that
        // isSingleHDefinition accepts.
        for (int i = 0, n = rgm.getRgroupCount(); i < n; ++i) {
            for (int j = 0, m = rgm.getRgroupMemberCount(i); j < m; ++j) {
                if (isSingleHDefinition(rgm.getRgroupMember(i, j))) {
                    final beldetia.struc.Molecule def = rgm.getRgroupMember(i, j);
                    // The H is atom 0 when it has atomic number 1, else atom 1, matching the
                    // two-atom forms isSingleHDefinition accepts.
                    final beldetia.struc.MolAtom hAtom = (def.getAtom(0).getAtno()==1 ? def.getAtom(0) : def.getAtom(1));
                    final int markushAtomIndex = markushDiagram.indexOf(hAtom);
                    markushSingleHDefAtoms.add(markushAtomIndex);
                }
            }
        }

        // collect sg atom indexes of single-atom H definitions that are NOT in the hit
        IntVector singleHDefMatomIndexes = new IntVector();
        // Then keeps the target matoms built from those H atoms that are not in the hit but are
        // compatible with all hit atoms.
        for (int matomInd = 0; matomInd < matomLength; ++matomInd) {
            if (atomIdxInAtomsArray[matomInd] >= 0) {
                int sgIndex = atomIdxInAtomsArray[matomInd];
                int markushIndex = sg.getOrigAtomIndex(sgIndex);
                if (markushSingleHDefAtoms.contains(markushIndex) && !ArrayTools.contains(hit, matomInd) && isCompatibleWithAll(sgIndex, hit)) {
                    singleHDefMatomIndexes.add(matomInd);
                }
            }
        }
        
        return singleHDefMatomIndexes.toArray();        
    }
    //extends the original
    protected boolean refine() throws SearchException {
        // Because of the short-circuit, the completeness pass runs only when the inherited
        // refinement returned false.
        boolean res = super.refine();
        return res || checkUserDefinedCompleteness();
    }


    // checks the completeness criteria the larger userdefined mapping should contain 
    // the smaller ones
    // if not, than refine the current mapping:
    // reject atom mappings where there is no user-defined equivalence between them

    private boolean checkUserDefinedCompleteness() {
        // Returns true only when it cleared at least one target column from the match map.
        if (!searchOptions.getCompleteHG()) {
            return false;
        }
        // The groups are computed once and kept until clearArrays drops them with the other target
        // caches.
        if (largerUserDefinitions == null) {
            largerUserDefinitions = getAtomsInLargerUserDefintions();
        }

        if (largerUserDefinitions.size() == 0) {
            return false;
        }
        boolean[] checked = new boolean[matomLength];
        checked = ArrayTools.initBooleanArrayAndFill(checked, matomLength, false);
        boolean clearedSomeCol = false;
        int parent = 0;
        for (int definitionInd = 0; definitionInd < largerUserDefinitions.size(); ++definitionInd) {
            int atomIndex = largerUserDefinitions.get(definitionInd);
            // Atoms already handled, atoms without a user-defined parent and atoms that cannot be
            // mapped are skipped.
            if (checked[atomIndex] || (parent = getUserDefParent(atomIndex)) == -1 || !isMappable(atomIndex)) {
                continue;
            }

            final int[] reachables = getUserDefHomDefinition(atomIndex, parent);
            final int[] walk = getGraphUnionWalk(atomIndex);
            int parentOfNonMappable = -1;
            //these atoms are convertible homologues, but one of them could not be mapped,
            // so it is the matter that if it should be mapped (as homology in only a partially ordered relation)
            // at this moment, if worked recursively, definitions which contains this one should be cancelled
            for (int rInd : reachables) {
                // A group member counts when its parent in the graph union lies on the walk of the
                // starting atom; the first such member that cannot be mapped supplies the parent
                // whose members are then cancelled.
                int[] walkRInd = getGraphUnionWalk(rInd);
                int parentRInd = walkRInd.length > 1 ? walkRInd[walkRInd.length - 2] : -1;
                if ((walkRInd.length > 1) && ArrayTools.foundInArray(walk, parentRInd)) {
                    checked[rInd] = true;
                    if (!isMappable(rInd)) {
                        parentOfNonMappable = parentRInd;
                        logger.finest("Non mappable: " + rInd);
                        break;
                    }
                }
            }

            if (parentOfNonMappable != -1) {
                for (int rInd : reachables) {
                    if (ArrayTools.foundInArray(getGraphUnionWalk(rInd), parentOfNonMappable)) {
                        // Every query atom loses the option of matching this member, so no mapping
                        // can use a partly mappable definition.
                        for (int c = 0; c < sub.matomLength; ++c) {
                            map.clearMap(c, rInd);
                        }
                        checked[rInd] = true;
                        clearedSomeCol = true;
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest("Clearing map for: " + rInd);
                        }
                    }
                }
            }
        }
        return clearedSomeCol;
    }

    private IntVector getAtomsInLargerUserDefintions() {
        // Collects the target matoms of user-defined homology groups: atoms with the same
        // user-defined parent reachable from each other through compatible neighbours. Only groups
        // of two or more are kept, each member once.
        IntVector definitions = new IntVector();
        boolean[] checked = new boolean[matomLength];
        checked = ArrayTools.initBooleanArrayAndFill(checked, matomLength, false);
        int parent = 0;
        for (int i = 0; i < matomLength; ++i) {
            if (checked[i] || (parent = getUserDefParent(i)) == -1 || !isMappable(i)) {
                continue;
            }
            final int[] reachables = getUserDefHomDefinition(i, parent);
            if (reachables.length >= 2) {
                for (int rInd : reachables) {
                    checked[rInd] = true;
                    definitions.add(rInd);
                }
            }
        }
        return definitions;
    }

    private int[] getGraphUnionWalk(int i) {
        // Matoms without a supergraph atom have an empty walk.
        final int sgInd = atomIdxInAtomsArray[i];
        if (sgInd == -1) {
            return new int[0];
        }
        return sg.getGraphUnionWalk(sgInd);
    }


    protected boolean isValidUserDefHgHit(int[] hit) {
        // Without the complete homology option every hit passes.
        if (!searchOptions.getCompleteHG()) {
            return true;
        }

        // Works on a copy of the hit so group members can be removed once they have been handled.
        final IntVector hitsToCheck = new IntVector(hit);

        for (int i = 0; i < hitsToCheck.size(); i++) {
            final int t = hitsToCheck.get(i);
            final int parent;
            // For a hit atom with a user-defined parent, the whole group is compared with the hit
            // atoms sharing that parent; a group member with a supergraph atom that is compatible
            // with all of them but not itself in the hit means the group is only partly matched.
            if ((parent = getUserDefParent(t)) != -1) {
                final int[] reachables = getUserDefHomDefinition(t, parent);
                final IntVector hitsWithHGparentV = new IntVector();
                for (int h = 0, n = hitsToCheck.size(); h < n; ++h) {
                    if (getUserDefParent(hitsToCheck.get(h)) == parent) {
                        hitsWithHGparentV.add(hitsToCheck.get(h));
                    }
                }
                final int[] hitsWithHGparent = hitsWithHGparentV.toArray();

                for (int reachAtom : reachables) {
                    final int reachAtom_sg = atomIdxInAtomsArray[reachAtom];
                        if ((reachAtom_sg >= 0) && isCompatibleWithAll(reachAtom_sg, hitsWithHGparent) && !hitsWithHGparentV.contains(reachAtom)) {
                    return false;
                }
                }
                
                // All group members are removed, then t is put back at i, so the loop goes on past
                // it without checking the same group again.
                for (int r : reachables) {
                    while (hitsToCheck.removeElement(r)) { /**/ }
                }
                hitsToCheck.add(i, t);
            }
        }
        return true;
    }
    

    /**
     * Breadth-first search from t over target neighbours; a neighbour joins when it has the same
     * user-defined parent and is compatible with t itself, not with the atom it was reached from.
     * The result begins with t.
     */
    private int[] getUserDefHomDefinition(int t, int parent) {
        //find definition containing the starting atom
        IntVector reachables = new IntVector();
        reachables.add(t);
        int nextReach = 0;
        while (reachables.size() > nextReach) {
            int curr = reachables.get(nextReach++);
            int[] neigh = getNeighbours(curr);
            for (int n : neigh) {
                if ((getUserDefParent(n) == parent) && areCompatibleAtoms(t, n)
                        && !reachables.contains(n)) {
                    reachables.add(n);
                }
            }
        }
        return reachables.toArray();
    }
    

    
    
    /**
     * Matoms without a supergraph atom report -1, the value callers treat as no user-defined
     * parent.
     */
    protected int getUserDefParent(int t) {
        final int t_sg = atomIdxInAtomsArray[t];
        if (t_sg < 0) {
            return -1;
        }
        return sg.getUserDefParentID(t_sg);
    }
    
    /**
     * Full-fragment rules are applied through compareHydrogens instead, so no hit is rejected
     * here.
     */
    protected boolean isValidFullFragmentHit(int[] hit) {
            return true;
        }

    /**
     * Gives the query position mapped to target i; the full-match check reads -1 as unmapped.
     */
    protected int getMatchingQuery(int[] hit, int i) {
        return ArrayTools.indexInArray(hit, i);
    }

    /**
     * Valence is enumerated only when some query atom with a valence constraint is mapped to a
     * target atom whose valence is ambiguous.
     */
    private boolean needCheckingValence(int[] restoredHit) {
        for (int i = 0; i < sub.valenceLength; i++) {
            if ( (sub.valence[i]>=0)
                    && (restoredHit[i]>=0) 
                    && hasAmbiguousValence(restoredHit[i]) ) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * hasAmbigArom is set by getTargetAromaticity once an ambiguous aromatic target atom has been
     * seen.
     */
    private boolean needCheckingAmbigArom() {
        return hasAmbigArom 
                && (searchOptions.getMarkushArom() != 1);
    }


    /**
     * Only Markush aromaticity option 2 lets the superclass decide; any other option always
     * aromatizes the target.
     */
    protected boolean isAromaticityNeededInTarget() {
        if (searchOptions.getMarkushArom() == 2) {
            return super.isAromaticityNeededInTarget();
        }
        return true;
    }            
    
    private boolean checkValence(int[] restoredHit) throws SearchException {
        // The copy is needed because createEnumeratedTarget rewrites non-negative entries into
        // indexes of the enumerated target.
        final int[] enHit = Arrays.copyOf(restoredHit, restoredHit.length);
        final Molecule enTarget = createEnumeratedTarget(enHit);

        for (int i = 0; i < sub.valenceLength; i++) {
            final int queryValence = sub.valence[i];
            if (queryValence >= 0) {
                final int match = enHit[i];
                if (match >= 0) {
                    final int targetValence = getValence(enTarget, match);
                    // A value of -2 marks an ambiguous valence, which is settled by enumerating
                    // the supergraph; a known valence must equal the query's.
                    if (targetValence == -2) {
                        assert enTarget instanceof Supergraph;
                        if (!checkValence((Supergraph) enTarget, match, queryValence)) {
                            return false;
                        }
                    } else if (queryValence != targetValence) {
                        return false;
                    }
                } else if (isImplHMatch(enTarget, match) && (queryValence != 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkValence(final Supergraph supergraph, final int index, final int valence) throws SearchException {
        final Molecule markush = supergraph.getMolecule();
        
        // Enumerates only around the atom: the atom itself, ligands across bond lists, and
        // multicenter central atoms with ligands reached through bonds not of type 9.
        final int markushAtomIndex = supergraph.getHomologyConvertedIndex(index);
        final MolAtom markushAtom = markush.getAtom(markushAtomIndex);

        final int bondCount = markushAtom.getBondCount();
        
        final IntVector markushEnumIndexes = new IntVector();
        markushEnumIndexes.add(markushAtomIndex);
        for (int i = 0; i < bondCount; i++) {
            if (ExpansionUtil.isBondList(markushAtom.getBond(i))) {
                markushEnumIndexes.add(markush.indexOf(markushAtom.getLigand(i)));
            }
        }
        
        
        final MulticenterSgroup[] multicenters = ExpansionUtil.getMulticenterSgroups(markush, markushAtom);
        for (MulticenterSgroup multicenter : multicenters) {
                final MolAtom central = multicenter.getCentralAtom();
                final int count = central.getBondCount();
                for (int i = 0; i < count; i++) {
                    if (central.getBond(i).getType() != 9) {
                        markushEnumIndexes.add(markush.indexOf(central.getLigand(i)));
                        markushEnumIndexes.add(markush.indexOf(central));
                    }
                }
            }
        
        // The temporary property marks the atom so it can be found in every enumerated molecule;
        // it is removed on both return paths.
        final String valenceKey = "__VALENCE";
        markushAtom.putProperty(valenceKey, valence);
        
        MolEnumerator enumerator = factory.createEnumerator(markush, markushEnumIndexes.toArray());
        while (enumerator.hasMoreElements()) {
            final beldetia.struc.Molecule next = enumerator.nextElement();
            final int atomCount = next.getAtomCount();
            for (int i = 0; i < atomCount; i++) {
                final MolAtom atom = next.getAtom(i);
                // In each enumerated molecule only the first marked atom decides: a matching
                // valence returns true at once, otherwise the next molecule is tried.
                final Integer v = (Integer) atom.getProperty(valenceKey);
                if (v != null) {
                    assert (v == valence);
                    if (atom.getValence() == valence) {
                        markushAtom.removeProperty(valenceKey);
                        return true;
                    }
                    break;
                }
            }
        }
        
        markushAtom.removeProperty(valenceKey);
        return false;
    }            
    
    /**
     * A Supergraph reports valence by its own index; a plain molecule reads it from the atom.
     */
    private static int getValence(Molecule enTarget, int index) {
        return enTarget instanceof Supergraph ? ((Supergraph) enTarget).getValence(index) : enTarget.getAtom(index).getValence();
    }

    /**
     * A negative match above -atomCount stands for an implicit H, and Integer.MIN_VALUE for an
     * attached H.
     */
    private boolean isImplHMatch(beldetia.struc.Molecule mol, int match) {
        return  (match < 0 && match > -mol.getAtomCount()) //implicit H
                || (match == Integer.MIN_VALUE); //attached H
    }            
    
    private boolean checkAmbigAromaticityByEnumeration(final int[] restoredHit) throws SearchException {
        // Set before the early returns, so the hit array is kept whenever this check is reached.
        isHitArrayNeeded = true;
        
        // Enumeration is skipped when no hit atom is ambiguous aromatic, or when no hit atom has a
        // supergraph parent, since the expansion would then change nothing.
        if (!isHitOverlappingWithAmbig(restoredHit)) {
            return true;            
        }
        if (!isEnumUseful(restoredHit)) {
            return true;            
        }
        if (logger.isLoggable(Level.FINER)) {
            logDisplayedHit(restoredHit);
        }
        
        // The expanded target is searched with every mapped pair fixed through addMatch, with
        // Markush aromaticity option 1 and stereo type 1, and its result decides the hit.
        final int [] enHit = Arrays.copyOf(restoredHit, restoredHit.length);
        final Molecule enTarget = createEnumeratedTarget(enHit);
        final Molecule msQuery = getQuery();
                    
        AromatizedSearch ms = new AromatizedSearch();    
        ms.setQuery(msQuery);
        ms.setTarget(enTarget);
        ms.setSearchOptions(searchOptions);
        
        if (logger.isLoggable(Level.FINER)) {
            logCheckByEnumeration("Ambig arom checking by enumeration:", msQuery, enTarget);
        }
        for (int i = 0; i < enHit.length; i++) {
            if (enHit[i] >= 0) {
                ms.addMatch(i, enHit[i]);
            }
        }                    
        if (isVerbose()) {
            System.err.println("Checking ambiguous aromatic solution.");
        }
        ms.getSearchOptions().setMarkushArom(1);
        ms.getSearchOptions().setStereoSearchType(1);
        final boolean res = ms.isMatching();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Ambig arom checking result: " + res);
        }
        return res;
    }

    /**
     * Debug output: the hit in supergraph and union indexes, and at the finest level the diagram
     * with the hit coloured.
     */
    private void logDisplayedHit(final int[] restoredHit) {
        final int[] unionHits = new int[restoredHit.length];
        for (int i = 0; i < restoredHit.length; i++) {
            unionHits[i] = getUnionIndex(restoredHit[i]);
        }
        logger.finer("Ambig arom checking, Hits: " + Arrays.toString(restoredHit) + "\n\tHits, union indexes: " + Arrays.toString(unionHits));
        HitColoringAndAlignmentOptions hco = new HitColoringAndAlignmentOptions();
        hco.setColoringEnabled(true);
        HitDisplayUtil.color(sub.molecule, markushDiagram, unionHits, hco);
        if (logger.isLoggable(Level.FINEST)) {
            try {
                logger.finest("Colored markush: \n" + MolExporter.exportToFormat(markushDiagram, "mrv"));                            
            } catch (final IOException ex) {
                logger.warning("Could not write colored Markush in MRV format.");
                logger.throwing("MarkushSGSearch", "checkAmbigAromaticityByEnumeration", ex);                            
            }
        }
    }

    /**
     * Logs the query as SMARTS and the target; an export failure is only logged and never stops
     * the search.
     */
    private void logCheckByEnumeration(final String msg, final Molecule msQuery, final Molecule enTarget) {
        try {
            logger.finer(msg + " Query: " + MolExporter.exportToFormat(msQuery, "smarts"));
        } catch (final IOException ex) {
            logger.warning(msg + " Could not write query in SMARTS format");
            logger.throwing("MarkushSGSearch", "checkAmbigAromaticityByEnumeration", ex);
        }
        try {
            logger.finest(msg + " Target:\n" + MolExporter.exportToFormat(enTarget, "mrv"));
        } catch (final IOException ex) {
            logger.warning(msg + " Could not write target in MRV format");
            logger.throwing("MarkushSGSearch", "logCheckByEnumeration", ex);
        }
    }

    /**
     * Negative entries (implicit H and similar) never count as ambiguous.
     */
    private boolean isHitOverlappingWithAmbig(final int[] sgHitAtoms) {
        for (final int i : sgHitAtoms) {
            if (i >= 0 && sg.isAmbiguousAromaticAtom(i)) {
                return true;
            }
        }
        return false;
    }    

    /**
     * Expands only the hit region; if the result is still Markush it is aromatized with
     * MarkushAromata and wrapped in a new Supergraph, and the caller's non-negative hit entries
     * are rewritten in place to that supergraph's indexes. Otherwise the plain expansion is
     * aromatized and used directly.
     */
    private Molecule createEnumeratedTarget(final int[] sgHitAtoms) throws SearchException {
        final Molecule expanded = createHitExpansion(sg, sgHitAtoms);
        final Molecule enTarget;
        if (Supergraph.isMarkushMolecule(expanded)) {
            final MarkushAromata ma = new MarkushAromata();
            ma.aromatize(expanded);
            try {
                enTarget = new Supergraph(expanded);                
            } catch (SupergraphException e) {
                throw new SearchException(e.toString(),e);
            }
            for (int i = 0; i < sgHitAtoms.length; i++) {
                if (sgHitAtoms[i] >= 0) {
                  sgHitAtoms[i] = ((Supergraph) enTarget).getAtomIndex(sgHitAtoms[i]);
                }
            }
        } else {
            expanded.aromatize();
            enTarget = expanded;
        }
        return enTarget;
    }

    /**
     * Homology atoms are expanded but not deconverted; a SupergraphException is rethrown as a
     * SearchException.
     */
    private static Molecule createHitExpansion(final Supergraph sg,final  int[] sgHitAtoms) throws SearchException {
        Molecule expanded = null;
        try {
            final boolean expandHomology = true;
            final boolean deconvertHomologies = false;
            expanded = sg.expand(null, sgHitAtoms, null,  expandHomology, deconvertHomologies);
            if (logger.isLoggable(Level.FINEST)) {
                try {
                    logger.finest("Expanded Markush: " + MolExporter.exportToFormat(expanded, "mrv"));                            
                } catch (final IOException ex) {
                    logger.warning("Could not write expanded Markush in MRV format.");
                    logger.throwing("MarkushSGSearch", "createEnumeratedTarget", ex);                            
                }
            }
        } catch (SupergraphException ex) {
            throw new SearchException(ex);
        }
        return expanded;
    }

    /**
     * True when at least one hit atom has a supergraph parent, that is, when expansion changes the
     * hit region.
     */
    private boolean isEnumUseful(final int[] sgHitAtoms) {
        for (int i = 0; i < sgHitAtoms.length; i++) {
            final int sgHitAtom = sgHitAtoms[i];
            if (sgHitAtom >= 0 && sg.getParentID(sgHitAtom) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if a graph union node and hit atoms are compatible (eiter of them contain the other) 
     */
    boolean isCompatibleWithAll(final  int i,final  int[] hit) {
        // i is a supergraph index, while hit holds matom indexes converted through
        // atomIdxInAtomsArray; hit atoms with no supergraph atom are ignored.
        for (int j = 0; j < hit.length; j++) {
            final int origAtomIdx = atomIdxInAtomsArray[hit[j]];
            if ((origAtomIdx >= 0) && !sg.isCompatible(i, origAtomIdx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Defines a method used to compare numbers of attached and implicit hydrogens.
     * In case of full match options, implicit and attached hydrogens may be used interchangeably.
     */
    protected boolean compareHydrogens(final int queryAtom, final int targetAtom) {
    	// let super class take care of compare hydrogens in case of sub query analysis
    	// i.e. the actual query is a homology sub query
    	if (isQueryHomologyMode) {
    		return super.compareHydrogens(queryAtom, targetAtom);
    	}

        // Compares attachment counts, not H counts: the query count must fit [tAttach - possibleH,
        // tAttach + posVar] in full-fragment mode and only the upper bound otherwise. For example
        // tAttach 2, possibleH 1, posVar 1 allow 1 to 3 query attachments.
        final int qaIndex = sub.atomIdxInAtomsArray[queryAtom];
        if (qaIndex == -1) {
            return true;
        }
        // Note: this query atom attachement number does not contain the
        // Dummy atom (position variation) bindings!
        final int qAttachments = queryAtomAttachNo[qaIndex];
        // Targets without a supergraph atom are not restricted.
        if (atomIdxInAtomsArray[targetAtom] < 0) {
            return true;
        }
        final int tMarkushIdx = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtom]);
        final int tAttachments = numAtomAttach[targetAtom];
        final int tPossibleHLigand = numOfPossiblyHLigands[targetAtom];
        final int posVarNum = numPosVar[tMarkushIdx];
        if (searchOptions.isFullFragment()) {
            if (qAttachments < tAttachments - tPossibleHLigand || qAttachments > tAttachments + posVarNum) {
                return false;
            }
        } else {
            if (qAttachments > tAttachments + posVarNum) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only a non-pseudo query atom against a pseudo target, without exact query atom matching, is
     * handled here: the target alias becomes a special pseudo index compared with the query atom
     * type, unless the alias needs exact matching.
     */
    protected boolean compareAtomTypes(final int queryAtom, final int targetAtom) {
        //query atom matching is simplified for more performance
        //it is implicitly assumed that
        //isPseudoMatching(queryAtom, targetAtom), isSpecialPseudoMatching(queryAtom, targetAtom)
        //and areMatchingHomologyPseudoAtoms(queryAtom, targetAtom) is not called before
        //isPseudoMatching so a target should not be a pseudo atom if this method
        //is called, so these three methods has been overrided for safety
        final int targetAtomIndex = atomIdxInAtomsArray[targetAtom];
        final int queryAtomIndex = sub.atomIdxInAtomsArray[queryAtom];
        if (!optIsExactQueryAtomMatching && isPseudo(targetAtomIndex) && !sub.isPseudo(queryAtomIndex)) {
            final String tAlias = atoms[targetAtomIndex].getAliasstr().toUpperCase();
            if (isExactPseudoMatchingNeeded(tAlias)) {
                return super.compareAtomTypes(queryAtom, targetAtom);
            }

            final int tPseudoIdx = getSpecialPseudoIndex(tAlias);
            final int qAtomType = sub.matom[queryAtom];

            return areCompatiblePseudoAndSpecific(tPseudoIdx, qAtomType);
        }
        return super.compareAtomTypes(queryAtom,targetAtom);
    }
    
    protected boolean statCheck() {
        if (union != null && SearchUtil.hasMarkushQueryAtom(union)) {
            return true; // markush query atoms are not defined as their real atomic number, so global stat test may throw out a valid target
        }
        // Otherwise the supergraph's atom and bond statistics are compared with the query's using
        // mode 3.
        final AtomBondStat targetStat = new AtomBondStat(molecule);
        final AtomBondStat queryStat = new AtomBondStat(sub.molecule);
        return AtomBondStat.compare(queryStat, targetStat, searchOptions, 3);
    }

    /**
     * Two homology atoms are matched with each other if their standard
     * homology names are the same.
     */
    protected boolean isPseudoMatching(final int queryAtom, final int targetAtom) {
        if (areMatchingHomologyPseudoAtoms(queryAtom, targetAtom)) {
            return true;
        }
        return super.isPseudoMatching(queryAtom,targetAtom);
    }

    protected boolean isSpecialPseudoMatching(final int queryAtom, final int targetAtom) {
        if (areMatchingHomologyPseudoAtoms(queryAtom, targetAtom)) {
            return true;
        }
        return super.isSpecialPseudoMatching(queryAtom,targetAtom);
    }

    /**
     * Both atoms must have matom type 136 and real atoms; their aliases are then compared after
     * standardisation by HomologyConstants.
     */
    private boolean areMatchingHomologyPseudoAtoms(final int queryAtom, final int targetAtom) {
        if(sub.matom[queryAtom]==136 &&
           matom[targetAtom]==136){
            int qAtomIndex=sub.atomIdxInAtomsArray[queryAtom];
            int tAtomIndex=atomIdxInAtomsArray[targetAtom];
            if(qAtomIndex!=-1 && tAtomIndex!=-1){
                String standardQName=HomologyConstants.getStandardHomologyName(sub.atoms[qAtomIndex].getAliasstr());
                String standardTName=HomologyConstants.getStandardHomologyName(atoms[tAtomIndex].getAliasstr());
                if(standardQName.equals(standardTName)){
                    return true;
                }
            }
        }
        return false;
    }    
  
    /**
     * Accepts a lone atom of atomic number 1, or two atoms where one has atomic number 1 and the
     * other 138, in either order.
     */
    private boolean isSingleHDefinition(final Molecule def) {
        if (def.getAtomCount() == 1 && def.getAtom(0).getAtno() == 1) {
            return true;
        } else if (def.getAtomCount() == 2 &&
                        def.getAtom(0).getAtno() == 1 && def.getAtom(1).getAtno() == 138) {
            return true;
        } else if (def.getAtomCount() == 2 &&
                        def.getAtom(1).getAtno() == 1 && def.getAtom(0).getAtno() == 138) {
            return true;
        }
        return false;
    }


    /**
     * Outside query homology mode the count is reported as unknown (-1), which isSubstCountOK
     * answers from the Markush ranges.
     */
    int getSubstitutionCount(final int atomIndex, final MolAtom atom) throws SearchException {
        if(isQueryHomologyMode){
            return super.getSubstitutionCount(atomIndex,atom);
        }
        return -1;
    }

    protected boolean isSubstCountOK(final int qInd, final int tInd, int tCount) {
        if (isQueryHomologyMode) {
            return super.isSubstCountOK(qInd, tInd, tCount);
        }
        // The Markush ranges apply only when the count is unknown and the target has no stored
        // substitution count; all other cases use the inherited test.
        if (tCount <= -1) {
            if (substCountLength <= 0 || substCount[tInd] == -1) {
                if (optIsExactQueryAtomMatching || (sub.substCountLength > 0 && sub.substCount[qInd] != -1)) { //use this information as approximative upper and lower bounds
                    // Homology targets pass; in exact matching the query count must equal the
                    // target's attachment count.
                    if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[tInd]).getAliasstr())) {
                        return true;
                    }
                    int qSubstCount = -1;
                    int tSubstCount = -1;
                    if (optIsExactQueryAtomMatching) {
                        if (sub.substCountLength > 0) {
                            qSubstCount = sub.substCount[qInd];
                        }
                        if (substCountLength > 0 && tInd != -1) {
                            tSubstCount = numAtomAttach[tInd];
                        }
                        if (qSubstCount != -1 && qSubstCount != tSubstCount) {
                            return false;
                        }
                    } else {
                        //generic
                        if (sub.substCountLength > 0 && sub.substCount[qInd] != -1) {
                            if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[tInd]).getAliasstr())) {
                                return true;
                            }

                            tSubstCount = (tInd != -1) ? numAtomAttach[tInd] : tSubstCount;
                            final int tMarkushIdx = getUnionIndex(tInd);
                            // Values of 1000000 or more encode two numbers: subtract 1000000, then
                            // qSubst = value / 1000 and qCanBeH = value % 1000. The query range
                            // [qSubst - qCanBeH, qSubst] must overlap [tSubst - possibleH, tSubst
                            // + posVar]. For example 1003001 gives qSubst 3 and qCanBeH 1; a
                            // target with tSubst 2 and no slack gives max(2,2) <= min(3,2), so it
                            // passes.
                            if (sub.substCount[qInd] >= 1000000) { //already transformed
                                int value = sub.substCount[qInd] - 1000000;
                                final int qSubst = value / 1000;
                                final int qCanBeH = value % 1000;
                                return Math.max(qSubst - qCanBeH, tSubstCount - numOfPossiblyHLigands[tInd]) <= Math.min(qSubst, tSubstCount + numPosVar[tMarkushIdx]);
                            }
                            int qSubst = sub.substCount[qInd];
                            // A query value of 6 accepts any target with at least 6 attachments.
                            if (qSubst == 6) { //special case
                                return tSubstCount >= 6;
                            }
                            // A plain query value must lie in [tSubst - possibleH, tSubst +
                            // posVar]; posVar is indexed by the homology-converted union index.
                            return tSubstCount - numOfPossiblyHLigands[tInd] <= qSubst && qSubst <= tSubstCount + numPosVar[tMarkushIdx];

                        }
                    }
                }
            } else {
                return super.isSubstCountOK(qInd, tInd, tCount);
            }
        } else {
            return super.isSubstCountOK(qInd, tInd, tCount);
        }
        // Reached when neither exact matching nor a query count applies, so the target is
        // accepted.
        return true;
    }

    protected boolean isExplConnectionCountOk(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isExplConnectionCountOk(queryAtom, targetAtom);
        }
    	
        if (sub.explConnection[queryAtom] == -1) {
            return true;
        }

        // Homology targets are not restricted by explicit connection counts.
        if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAliasstr())) {
            return true;
        }

        // Ranges are computed lazily per target matom and cached until clearArrays; -1 means not
        // yet computed.
        if (explConnectionLow == null) {
            explConnectionLow = ArrayTools.initArray(explConnectionLow, matomLength, -1);
            explConnectionHigh = ArrayTools.initArray(explConnectionHigh, matomLength, -1);
        }

        if (explConnectionLow[targetAtom] == -1) {
            // minimum is the explc. bond count of the matching atom
            // maximum is unknown, it is the number of attached + non-virtual H atoms that you can
            // after substitution
            final int unionIndex = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtom]);
            MolAtom unionAtom = union.getAtom(unionIndex);
            unionAtom.setAtno(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAtno());
            // valenceCheck sets rawbonds to bondcount
            // in case of free radicals, unpaired electron count is added to rawbonds
            unionAtom.valenceCheck();
            explConnectionLow[targetAtom] = explConnectionHigh[targetAtom] = unionAtom.getBondCount();
            // Each neighbour that may be H lowers the minimum, and one that can only be H lowers
            // the maximum too, since it may end up as a hydrogen rather than an explicit
            // connection.
            for (int neighbor : neighbors[targetAtom].toArray()) {
              neighbor = Math.abs(neighbor) - 1;
              if (canBeH.get(neighbor)) {
                  --explConnectionLow[targetAtom];
                  // it can be at most non-implicit H if is [H]R group
                  if (!canBeNonH.get(neighbor)) {
                      --explConnectionHigh[targetAtom];
                  }
              }
            }
            // The multicenter ligand is converted to a matom index here before the possible-H
            // bitsets are read.
            Sgroup[] sgroups = markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(unionIndex));
            for (Sgroup sgroup : sgroups) {
                if (sgroup instanceof MulticenterSgroup) {
                    MulticenterSgroup mgroup = (MulticenterSgroup) sgroup;
                    int ligandIndex = idxAtomInMatomArray[markushDiagram.indexOf(mgroup.getCentralAtom().getLigand(0))];
                    if (canBeH.get(ligandIndex)) {
                        --explConnectionLow[targetAtom];
                        if (!canBeNonH.get(ligandIndex)) {
                            --explConnectionHigh[targetAtom];
                        }
                    }
                }
            }

        }
        // For example 3 bonds with one either-way neighbour give [2,3].
        return explConnectionLow[targetAtom] <= sub.explConnection[queryAtom] &&
               sub.explConnection[queryAtom] <= explConnectionHigh[targetAtom];
    }

    protected boolean isConnectionOK(final int queryAtom, final int targetAtom) {
        if(isQueryHomologyMode){
            return super.isConnectionOK(queryAtom, targetAtom);
        }
    	
        if (sub.connection[queryAtom] == -1) {
            return true;
        }

        if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAliasstr())) {
            return true;
        }

        // Ranges are computed lazily per target matom and cached until clearArrays.
        if (connectionLow == null) {
            connectionLow = ArrayTools.initArray(connectionLow, matomLength, -1);
            connectionHigh = ArrayTools.initArray(connectionHigh, matomLength, -1);
        }
        
        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }
        
        // The copy with single bonds gives implicit H plus bond count as the starting total; each
        // real union bond then subtracts its usage, low by the maximum and high by the minimum.
        // For example a start of 4 and one bond with usage {0,2} give [2,4].
        if (connectionLow[targetAtom] == -1) {
            final int unionIndex = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtom]);
            MolAtom unionAtom = unionCopy.getAtom(unionIndex);
            if (HomologyConstants.isHomology(unionAtom.getAliasstr())) {
                return true;
            }
            unionAtom.setAtno(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAtno());
            // valenceCheck sets rawbonds to bondcount
            // in case of free radicals, unpaired electron count is added to rawbonds
            unionAtom.valenceCheck();            
            connectionLow[targetAtom] = connectionHigh[targetAtom] = unionAtom.getImplicitHcount() + unionAtom.getBondCount();
            // Bond types are read from the union itself, because every bond in the copy is single.
            unionAtom = union.getAtom(unionIndex);
            for (int bondIndex = 0, bondCount = unionAtom.getBondCount() ; bondIndex < bondCount; ++bondIndex){
                int[] highLow = getConnectionUsageValues(unionAtom.getBond(bondIndex).getType());
                connectionLow[targetAtom] -= highLow[1];
                connectionHigh[targetAtom] -= highLow[0];
            }
            // The first bond of each multicenter central atom counts as one more bond of the atom.
            Sgroup[] sgroups = markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(unionIndex));
            for (Sgroup sgroup : sgroups) {
                if (sgroup instanceof MulticenterSgroup) {
                    MulticenterSgroup mgroup = (MulticenterSgroup) sgroup;
                    int[] highLow = getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                    connectionLow[targetAtom] -= highLow[1];
                    connectionHigh[targetAtom] -= highLow[0];
                }
            }

        }
        return connectionLow[targetAtom] <= sub.connection[queryAtom] &&
               sub.connection[queryAtom] <= connectionHigh[targetAtom];
    }

    protected boolean isHydrogenOK(final int queryAtom, final int targetAtom) {
        if(isQueryHomologyMode){
            return super.isHydrogenOK(queryAtom, targetAtom);
        }

        if (sub.hydrogen[queryAtom] == -1) {
            return true;
        }

        if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAliasstr())) {
            return true;
        }

        // Ranges are computed lazily per target matom and cached until clearArrays.
        if (hydrogenLow == null) {
            hydrogenLow = ArrayTools.initArray(hydrogenLow, matomLength, -1);
            hydrogenHigh = ArrayTools.initArray(hydrogenHigh, matomLength, -1);
        }

        if (unionCopy == null) {
            unionCopy = getUnionCopy();
        }

        // Starts from the implicit H of the single-bonded copy and subtracts the usage of the real
        // union bonds, as in isConnectionOK.
        if (hydrogenLow[targetAtom] == -1) {
            final int unionIndex = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtom]);
            MolAtom unionAtom = unionCopy.getAtom(unionIndex);
            unionAtom.setAtno(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAtno());
            // valenceCheck sets rawbonds to bondcount
            // in case of free radicals, unpaired electron count is added to rawbonds
            unionAtom.valenceCheck();
            hydrogenLow[targetAtom] = hydrogenHigh[targetAtom] = unionAtom.getImplicitHcount();
            unionAtom = union.getAtom(unionIndex);
            for (int bondIndex = 0, bondCount = unionAtom.getBondCount() ; bondIndex < bondCount; ++bondIndex){
                int[] highLow = getConnectionUsageValues(unionAtom.getBond(bondIndex).getType());
                hydrogenLow[targetAtom] -= highLow[1];
                hydrogenHigh[targetAtom] -= highLow[0];
            }
            // A neighbour that may be H raises the maximum; one that can only be H raises the
            // minimum too.
            for (int neighbor : neighbors[targetAtom].toArray()) {
                neighbor = Math.abs(neighbor) - 1;
                if (canBeH.get(neighbor)) {
                    ++hydrogenHigh[targetAtom];
                    // it can be at most implicit H
                    if (!canBeNonH.get(neighbor)) {
                        ++hydrogenLow[targetAtom];
                    }
                }
            }
            final Sgroup[] sgroups = markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(unionIndex));
            for (Sgroup sgroup : sgroups) {
                if (sgroup instanceof MulticenterSgroup) {
                    final MulticenterSgroup mgroup = (MulticenterSgroup) sgroup;
                    final int[] highLow = getConnectionUsageValues(mgroup.getCentralAtom().getBond(0).getType());
                    // A multicenter bond also takes one extra from both bounds before the central
                    // ligand's possible H is added back, as in the hit-level H check.
                    hydrogenLow[targetAtom] -= highLow[1] + 1;
                    hydrogenHigh[targetAtom] -= highLow[0] + 1;
                    final int ligandIndex = idxAtomInMatomArray[markushDiagram.indexOf(mgroup.getCentralAtom().getLigand(0))];
                    if (canBeH.get(ligandIndex)) {
                        ++hydrogenHigh[targetAtom];
                        if (!canBeNonH.get(ligandIndex)) {
                            ++hydrogenLow[targetAtom];
                        }
                    }
                }
            }

        }
        // With '>' only the upper bound is tested, so a target that may have more H than the query
        // value passes.
        return (sub.hydrogenGreaterRelation[queryAtom] == '=' &&
                sub.hydrogen[queryAtom] >= hydrogenLow[targetAtom] &&
                sub.hydrogen[queryAtom] <= hydrogenHigh[targetAtom])
        ||
        (sub.hydrogenGreaterRelation[queryAtom] == '>' &&
        sub.hydrogen[queryAtom] <= hydrogenHigh[targetAtom]);

    }
    
    protected boolean isRingBondCountOk(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isRingBondCountOk(queryAtom, targetAtom);
    }

        if (sub.ringBondCount[queryAtom] == -1) {
            return true;
        }

        if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAliasstr())) {
            return true;
        }

        // The bond classifier and count array are created once per target and cached until
        // clearArrays.
        if (mringBondCount == null) {
            mringBondCount = ArrayTools.initArray(mringBondCount, matomLength, -1);
            bondClassifier = new RgMoleculeBondClassifier();
            bondClassifier.classify(markushDiagram);
        }
        
        // Counts the target's neighbours whose bond the classifier reports as a ring bond, given
        // the target's walk.
        if (mringBondCount[targetAtom] == -1) {
            mringBondCount[targetAtom] = 0;
            int unionIndex = sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtom]);
            for (int ligand : neighbors[targetAtom].toArray()) {
                if (bondClassifier.getRingmembershipOfBond(unionIndex, Math.abs(ligand)-1, walks[targetAtom]) == TernaryBoolean.TRUE) {
                    ++mringBondCount[targetAtom];
                }
            }
        }

        //compare the ringBondCount for Markush
        
        int rbQ = sub.ringBondCount[queryAtom];
        int rbT = mringBondCount[targetAtom];

        // Query values of 1000 or more require exactly value - 1000 ring bonds, so 1003 needs
        // exactly 3.
        if (rbQ >= 1000) {
            rbQ -= 1000;
            return rbQ == rbT;
        }

        // Values above 4 are capped at 4, and 4 matches four or more; a query of 6 accepts a
        // target with 4 or more.
        if (rbQ > 4) {
            rbQ = 4;
        }

        return (rbQ == 4 && rbT >= 4) || (rbQ == rbT);
    }    
    
    protected boolean isRingCountOk(final int queryAtom, final int targetAtom) {        
        if (isQueryHomologyMode) {
            return super.isRingCountOk(queryAtom, targetAtom);
        }
            
        if (sub.ringCount[queryAtom] == -1) {
            return true;
        }

        if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAliasstr())) {
            return true;
        }


        // Set up once per target: the union's rings (SSSR or CSSR by option), how many rings
        // contain each union atom, and a shortest-path cache per graph shared with the ring size
        // check.
        if (mringCount == null) {
            mringCount = ArrayTools.initArray(mringCount, matomLength, -1);
            markushRings = ArrayTools.initArray(markushRings, union.getAtomCount(), 0);
            if (rings == null) {
                rings = getSSR(union);
            }
            for (int ringIndex = 0; ringIndex < rings.length; ringIndex++) {
                for (int memberIndex = 0; memberIndex < rings[ringIndex].length; ++memberIndex) {
                    ++markushRings[rings[ringIndex][memberIndex]];
                }
            }
            molSPaths = new HashMap<MoleculeGraph, ShortestPath>();
        }

        // Extra rings come from expanded groups: walking up from the target, each ancestor with
        // atomic number 134 must lie on a shortest path between two atoms of atomic number 138 in
        // its own graph, or the climb stops.
        if (mringCount[targetAtom] == -1) {
            mringCount[targetAtom] = 0;
            int[] walk = walks[targetAtom];

            ShortestPath sp = null;
            MolAtom parentAtom = null;
            MolAtom atom = null;
            boolean onShortestPath = true;

            for (int walkIndex = walk.length - 2; walkIndex >= 0 && onShortestPath; --walkIndex) { // walk[i] is the parent of walk[i + 1] node in the simple graphs
                onShortestPath = false;
                parentAtom = markushDiagram.getAtom(walk[walkIndex]);

                // calculate shortest path for the generic scheleton
                if (parentAtom.getAtno() == 134) {
                    // Shortest paths are cached per graph, because the same graph is visited for
                    // many target atoms.
                    MoleculeGraph mg = parentAtom.getParent();
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath();
                        sp.calculate(mg);
                        molSPaths.put(mg, sp);
                    }
                    MolAtom[] matoms = mg.getAtomArray();
                    int[] path = new int[matoms.length];
                    int pathLength = 0;
                                     
                    //check whether the parentAtom is on a shortest path between attachment points
                    for (int i = 0; i < matoms.length; i++) {
                        // Every pair of atoms of atomic number 138 in the ancestor's graph is
                        // tried; being on any of those paths is enough.
                        if (matoms[i].getAtno() == 138) {
                            for (int j = i + 1; j < matoms.length; j++) {
                                if (matoms[j].getAtno() == 138) {
                                    pathLength = sp.getPath(i, j, path);
                                    for (int pathIndex = 0; pathIndex < pathLength; ++pathIndex) {
                                        if (mg.getAtom(path[pathIndex]) == parentAtom) {
                                            onShortestPath = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // calculate shortest path for the expanded structure 
                    atom = markushDiagram.getAtom(walk[walkIndex + 1]);
                    mg = atom.getParent();
                    matoms = mg.getAtomArray();
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath();
                        sp.calculate(mg);
                        molSPaths.put(mg, sp);
                    }

                    //increment by checking that parentAtom and the atom are in the surrounding scheleton     
                    for (int ringIndex = 0; ringIndex < rings.length; ++ringIndex) {
                        // For each union ring through the ancestor and each pair of its ligands in
                        // that ring, the attachment atoms with the same ligand order are found in
                        // the child's graph; each time the child atom lies on the shortest path
                        // between them adds one ring.
                        if (ArrayTools.contains(rings[ringIndex], walk[walkIndex])) {
                            MolAtom[] atoms = parentAtom.getLigands();
                            for (int i = 0; i < atoms.length; ++i) {
                                for (int j = i + 1; j < atoms.length; ++j) {
                                    if (ArrayTools.contains(rings[ringIndex], markushDiagram.indexOf(atoms[i])) && ArrayTools.contains(rings[ringIndex], markushDiagram.indexOf(atoms[j]))) {
                                        int att1 = parentAtom.getLigandOrder(atoms[i]);
                                        int att2 = parentAtom.getLigandOrder(atoms[j]);

                                        // Attachment atoms default to index 0 when no atom has the
                                        // wanted attachment order.
                                        int ma1 = 0;
                                        int ma2 = 0;
                                        for (MolAtom a : matoms) {
                                            if (a.getAtno() == 138) {
                                                if (a.getRgroupAttachmentPointOrder() == att1) {
                                                    ma1 = mg.indexOf(a);
                                                }
                                                if (a.getRgroupAttachmentPointOrder() == att2) {
                                                    ma2 = mg.indexOf(a);
                                                }
                                            }
                                        }

                                        path = new int[matoms.length];
                                        pathLength = sp.getPath(ma1, ma2, path);
                                        for (int pathIndex = 0; pathIndex < pathLength; ++pathIndex) {
                                            if (mg.getAtom(path[pathIndex]) == atom) {
                                                ++mringCount[targetAtom];

                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        // The query ring count must equal the rings added by expansion plus the union rings
        // containing the target's own Markush atom.
        return sub.ringCount[queryAtom] == mringCount[targetAtom] + markushRings[sg.getOrigAtomIndex(atomIdxInAtomsArray[targetAtom])];
    }

    protected boolean isSmallestRingSizeOk(final int queryAtom, final int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isSmallestRingSizeOk(queryAtom, targetAtom);
        }
        
        if (sub.smallestRingSize[queryAtom] == -1) {
            return true;
        }

        if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAliasstr())) {
            return true;
        }


        // Set up once per target: the smallest union ring size per union atom (0 when in no ring),
        // sharing rings and the path cache with isRingCountOk.
        if (ringSize == null) {
            ringSize = ArrayTools.initArray(ringSize, matomLength, -1);

            if (rings == null) {
                rings = getSSR(union);
            }

            // calculate the smallest ring size for each atom
            markushRingSize = ArrayTools.initArray(markushRingSize, union.getAtomCount(), 0);
            for (int ringIndex = 0; ringIndex < rings.length; ringIndex++) {
                for (int memberIndex = 0; memberIndex < rings[ringIndex].length; ++memberIndex) {
                    if (markushRingSize[rings[ringIndex][memberIndex]] == 0 || markushRingSize[rings[ringIndex][memberIndex]] > rings[ringIndex].length) {
                        markushRingSize[rings[ringIndex][memberIndex]] = rings[ringIndex].length;
                    }
                }
            }

            molSPaths = new HashMap<MoleculeGraph, ShortestPath>();
        }

        if (ringSize[targetAtom] == -1) {
            int[] walk = walks[targetAtom];

            // Starts from the smallest union ring through the Markush atom at the end of the
            // target's walk.
            ringSize[targetAtom] = markushRingSize[walk[walk.length - 1]];

            ShortestPath sp = null;
            MolAtom parentAtom = null;
            MolAtom atom = null;
            boolean onShortestPath = true;
            // act holds extra path lengths between attachment atoms added by nested ancestors;
            // each level starts a fresh table and reads the previous one.
            int[][] act = new int[10][10];

            for (int walkIndex = walk.length - 2; walkIndex >= 0 && onShortestPath; --walkIndex) { // walk[i] is the parent of walk[i + 1] node in the simple graphs
                int[][] prev = act;
                act = new int[10][10];
                
                onShortestPath = false;
                parentAtom = markushDiagram.getAtom(walk[walkIndex]);

                // calculate shortest path for the generic scheleton
                if (parentAtom.getAtno() == 134) {
                    MoleculeGraph mg = parentAtom.getParent();   
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath();
                        sp.calculate(mg);
                        molSPaths.put(mg, sp);
                    }
                    MolAtom[] matoms = mg.getAtomArray();
                    int[] path = new int[matoms.length];
                    int pathLength = 0;

                    //check whether the parentAtom is on a shortest path between attachment points
                    for (int i = 0; i < matoms.length; ++i) {
                        if (matoms[i].getAtno() == 138) {
                            for (int j = i + 1; j < matoms.length; ++j) {
                                if (matoms[j].getAtno() == 138) {
                                    pathLength = sp.getPath(i, j, path);
                                    for (int pathIndex = 0; pathIndex < pathLength; ++pathIndex) {
                                        if (mg.getAtom(path[pathIndex]) == parentAtom) {
                                            // An ancestor on a shortest path of pathLength atoms
                                            // adds pathLength - 2 inner atoms to the detour
                                            // between those attachment atoms.
                                            act[i][j] = prev[i][j] + pathLength - 2;
                                            act[j][i] = prev[j][i] + pathLength - 2;
                                            onShortestPath = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // calculate shortest path for the expanded structure 
                    atom = markushDiagram.getAtom(walk[walkIndex + 1]);
                    mg = atom.getParent();
                    matoms = mg.getAtomArray();
                    if (molSPaths.containsKey(mg)) {
                        sp = molSPaths.get(mg);
                    } else {
                        sp = new ShortestPath();
                        sp.calculate(mg);
                        molSPaths.put(mg, sp);
                    }

                    //increment by checking that parentAtom and the atom are in the surrounding scheleton     
                    for (int ringIndex = 0; ringIndex < rings.length; ++ringIndex) {
                        if (ArrayTools.contains(rings[ringIndex], walk[walkIndex])) {
                            MolAtom[] atoms = parentAtom.getLigands();
                            for (int i = 0; i < atoms.length; ++i) {
                                for (int j = i + 1; j < atoms.length; ++j) {
                                    if (ArrayTools.contains(rings[ringIndex], markushDiagram.indexOf(atoms[i])) && ArrayTools.contains(rings[ringIndex], markushDiagram.indexOf(atoms[j]))) {
                                        int att1 = parentAtom.getLigandOrder(atoms[i]);
                                        int att2 = parentAtom.getLigandOrder(atoms[j]);

                                        int ma1 = 0;
                                        int ma2 = 0;
                                        for (MolAtom a : matoms) {
                                            if (a.getAtno() == 138) {
                                                if (a.getRgroupAttachmentPointOrder() == att1) {
                                                    ma1 = mg.indexOf(a);
                                                }
                                                if (a.getRgroupAttachmentPointOrder() == att2) {
                                                    ma2 = mg.indexOf(a);
                                                }
                                            }
                                        }

                                        path = new int[matoms.length];
                                        pathLength = sp.getPath(ma1, ma2, path);
                                        for (int pathIndex = 0; pathIndex < pathLength; ++pathIndex) {
                                            if (mg.getAtom(path[pathIndex]) == atom) {
                                                // Ring size through the expansion: the union ring
                                                // less the ancestor, plus earlier detours, plus the
                                                // inner atoms of the child path. For example a
                                                // 6-membered ring and a 4-atom path with no earlier
                                                // detour give 6 - 1 + 0 + 4 - 2 = 7.
                                                int size = rings[ringIndex].length - 1 + act[att1][att2] + pathLength - 2;
                                                if (ringSize[targetAtom] == 0 || ringSize[targetAtom] > size) {
                                                    ringSize[targetAtom] = size;
                                                }
                                            }
                                        }

                                    }
                                }

                            }
                        }
                    }
                }
            }
        }

        // Exact equality is required; a target in no ring keeps size 0.
        return sub.smallestRingSize[queryAtom] == ringSize[targetAtom];
    }

    /**
     * Outside query homology mode no rings are given to the inherited code; Markush ring data
     * comes from the union through getSSR(MoleculeGraph).
     */
    protected int[][] getSSR() {
        if (isQueryHomologyMode) {
            return super.getSSR();
        }
        return null;
    }

    /**
     * The ring set type follows the option; anything other than CSSR gets SSSR.
     */
    private int[][] getSSR(MoleculeGraph mg) {
        switch (searchOptions.getSSRType()) {
            case CSSR:
                return mg.getCSSR();
            case SSSR:
                return mg.getSSSR();
        }

        return mg.getSSSR();
    }
    
    /**
     * All bonds of the clone are made single, so implicit H counts assume single bonds and the
     * range checks then subtract the real usage of each union bond.
     */
    private MoleculeGraph getUnionCopy() {
        MoleculeGraph unionCopy = new MoleculeGraph();
        union.clonecopy(unionCopy);
        MolBond[] bonds = unionCopy.getBondArray();
        for (MolBond bond : bonds) {
            bond.setType(1);
        }
        return unionCopy;
    }    
    

    /**
     * Query atoms count bonds; target atoms count bonds and attachments. Plain H ligands and
     * ligands with atomic number 130 are not counted.
     */
    private int getAtomAttachNo(final MolAtom qma, boolean isQuery) {
        int bondCount = qma.getBondCount();
        int attNo = isQuery ? bondCount : MolImportUtil.countBondsAndAttachments(qma);

        for (int i = 0; i < bondCount; ++i) {
            final MolAtom neighbour = qma.getLigand(i);
            final int atno = neighbour.getAtno();
            if ((atno == 1 && MoleculePropertiesUtil.isPlainH(neighbour)) 
                     || atno == 130) {
                --attNo;
            }
        }
        return attNo;
    }


    /**
     * For targets the count is the size of the neighbour set, so walk-derived union neighbours are
     * counted; ligands with atomic number 130 are subtracted.
     */
    private int getAtomAttachNo2(final int matomIndex, boolean isQuery) {
        MolAtom atom = sg.getAtom(matomIndex);
        int attNo = isQuery ? atom.getBondCount() : neighbors[matomIndex].size();
        int[] neighbourIndexes = neighbors[matomIndex].toArray();
        for (int i : neighbourIndexes) {
            Integer neighborIndex = i;
            neighborIndex = Math.abs((int) neighborIndex);
            MolAtom ligand = union.getAtom(neighborIndex - 1);
            int atno = ligand.getAtno();
            if (atno == 130) {
                --attNo;
            }
        }
        return attNo;
    }    

    
    /**
     * Labels connected target components by breadth-first search over the target adjacency; labels
     * start at 1, so 0 means not yet visited. For example atoms {0,1} bonded and atom 2 alone give
     * [1,1,2].
     */
    protected int[] getFragIds() {
        final int[] ctab = new int[matomLength];
        int compIndex = 0; 
        for (int matomIndex = 0; matomIndex < matomLength; ++matomIndex) {
            if (ctab[matomIndex] == 0) {
                ++compIndex;
                ctab[matomIndex] = compIndex;
                LinkedList<Integer> q = new LinkedList<>(); 
                q.add(matomIndex);
                
                while (!q.isEmpty()) {
                    int mIndex = q.remove();
                    final int bondNum = abonds[mIndex];
                    final int bondOffset = bondidx[mIndex];
                    for (int bondIndex = bondOffset; bondIndex < bondOffset + bondNum; bondIndex++) {
                        if (ctab[bto[bondIndex]] == 0) {
                            ctab[bto[bondIndex]] = compIndex;
                            q.add(bto[bondIndex]);
                        }
                    }
                }                
            }
        }
        return ctab;
    }
    
    
    protected boolean setChiralNeighbors(final int i) {
        boolean success = false;
        final int chAtomIdx = idx[i] - 1;

        int unionIdx = getUnionIndex(chAtomIdx);
        // A negative union index means the target is a pseudo-atom, which imposes no chirality.
        if (unionIdx < 0) {
            // pseudo-atom
            return true;
        }

        final MolAtom origChAtom = union.getAtom(unionIdx);
        boolean implH = false;
        int nSet = 0;
        // The superclass fills chneib with supergraph atoms; the exception case means an implicit
        // H takes part, its message holds the value later given to addImplHChiralNeighbours, and
        // only three neighbours are converted.
        try {
            success = super.setChiralNeighboursFromMolecule(i);
        } catch (beldetia.sss.search.StructureSearch.ParityCannotBeEvaluatedYetException e) {
            nSet = Integer.parseInt(e.getMessage());
            implH = true;
            success = true;
        }

        if (!success) {
            return false;
        }

        for (int j = 0; j < (implH ? 3 : 4); j++) {
            if (chneib[j] != Integer.MAX_VALUE) {
                // parent is found, but needs to be reconverted to the "union parent indices"

                final int[] origAtoms = sg.getGraphUnionWalk(chneib[j]);

                // Each neighbour becomes the first union atom on its walk that is bonded to the
                // chiral atom's union atom; if none is, a RuntimeException is thrown.
                int k = 0;
                while (true) {
                    if (k >= origAtoms.length) { // couldn't be found
                        throw new RuntimeException("Could not assign neighbour " + j + " of Markush atom " + chAtomIdx + " matching to " + "query atom " + i);
                    }
                    final int origIdx = origAtoms[k];
                    final MolAtom ma = union.getAtom(origIdx);
                    if (ma.isBoundTo(origChAtom)) {
                        chneib[j] = origIdx;
                        break;
                    }
                    k++;
                }                
            }
        }   
        
        // The implicit-H neighbour is added on the union; a parity that still cannot be evaluated
        // rejects the candidate.
        if (implH) {
            try {
                 addImplHChiralNeighbours(nSet, origChAtom, union);
            } catch (beldetia.sss.search.StructureSearch.ParityCannotBeEvaluatedYetException e) {
                return false;
            }
        }

        return true;
    }

    

    protected void initDBStereo(boolean isDaylightFormat) {
        // As query, the inherited setup applies; as target, the query builds its waits-for table,
        // which checkDBSInTheMiddle then reads at each depth.
        if (_IAmTheQuery) {
            super.initDBStereo(isDaylightFormat);
            return;
        }
        // data structuries set by sub i.e. ctiRecords, bFrom, bTo
        // dbsRecordsLength -> ctiRecordsLength
        sub.initDBSWaitsFor(); //uses sub.ctiRecordsLength, records
    }
    
    
    /**
     * Double-bond stereo is checked at each extension by checkDBSInTheMiddle, so the inherited
     * bond-level test always passes here.
     */
    protected boolean compareCT(int queryBond, int targetBond) {
        return true;
    }
    
    
    private boolean checkDBSInTheMiddle(int d) {
        // Runs unless stereo type is 1, when the query has double-bond stereo or stereo type is 2,
        // and the matching mode is not 2.
        if (
                (searchOptions.getStereoSearchType() != 1) &&
                ((sub.hasDoubleBondStereo || (searchOptions.getStereoSearchType() == 2)) && (searchOptions.getDoubleBondStereoMatchingMode() != 2))) {
            // sub.dBSWaitsFor must be sorted, since the records due at depth d are found by binary
            // search and then read consecutively.
            int index = ArrayTools.binarySearchForFirst(sub.dBSWaitsFor, d, 0, sub.ctiRecordsLength-1);
            if (index >= 0) {
                // idx[depth] is raised while the records are checked and lowered again on every
                // exit.
                idx[depth]++;
                while (index < sub.ctiRecordsLength && sub.dBSWaitsFor[index] == d) {
                    final int dbRecord = sub.dBSRecord[index];
                    if (!checkCTUsingIdx(dbRecord)) {
                        idx[depth]--;
                        return false;
                    }
                    index++;
                }
                idx[depth]--;
            }
        }        
        return true;
    }

    /**
     * Each record holds four ints: the query bond, one outer atom, the other outer atom, and the
     * query cis/trans value. The bond's two ends are swapped if needed so that a2 is bonded to a1.
     */
    private boolean checkCTUsingIdx(int dbRecordIdx) {
        final int qDBIdx = sub.ctiRecords[dbRecordIdx * 4 + 0];
        int a1 = sub.ctiRecords[dbRecordIdx * 4 + 1];
        int a2 = sub.bFrom[qDBIdx]; 
        int a3 = sub.bto[qDBIdx];
        int a4 = sub.ctiRecords[dbRecordIdx * 4 + 2];
        int qct = sub.ctiRecords[dbRecordIdx * 4 + 3];
        
        if (!isConnectedInQ(a1, a2)) {
            //switch db atoms
            int t = a2;a2 = a3;a3 = t;
        }
        
        // idx stores target matom index + 1, so subtracting one gives the matched targets.
        int ta1 = idx[a1] - 1;
        int ta2 = idx[a2] - 1;
        int ta3 = idx[a3] - 1;
        int ta4 = idx[a4] - 1;
        
        if (canSkipCTChecking(ta1, ta2, ta3, ta4)) {
            return true;
        }        
        
        int sga1 = atomIdxInAtomsArray[ta1];
        int sga2 = atomIdxInAtomsArray[ta2];
        int sga3 = atomIdxInAtomsArray[ta3];
        int sga4 = atomIdxInAtomsArray[ta4];
        
        // The Markush check runs after the stereo value is read: if the diagram bond between the
        // two ends, or between their R-group parents, has a type other than 2, the stereo is not
        // compared.
        int tct = sg.getStereo2(sga1, sga2, sga3, sga4);
        
        if (checkBondInMarkush(ta2, ta3)) {
            return true;
        }

        return areMatchingCTITypes(qct, tct);
    }
    

    
    /**
     * Tries every pair of union index and R-group parents of the two ends; the first bond found
     * decides, true when its type is not 2, and false when no pair is bonded.
     */
    private boolean checkBondInMarkush(int ta2, int ta3){  
        int[] rgParents2 = {getUnionIndex(ta2)};
        int[] rgParents3 = {getUnionIndex(ta3)};
        int[] sgInd2 = {ta2};
        int[] sgInd3 = {ta3};
        
        rgParents2 = getRgParents(rgParents2, sgInd2);
        rgParents3 = getRgParents(rgParents3, sgInd3);
        
        for (int at2 : rgParents2){
            for (int at3 : rgParents3){
                MolAtom atom2 = markushDiagram.getAtom(at2);
                MolAtom atom3 = markushDiagram.getAtom(at3);
                MolBond bond = atom2.getBondTo(atom3);
                if (bond != null){
                    return bond.getType() != 2;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Hook for subclasses: returns true if double bond stereo checking can be skipped
     * for the given target atoms.
     */
    protected boolean canSkipCTChecking(int ta1, int ta2, int ta3, int ta4) {
        return false;
    }

    /**
     * Scans a1's adjacency slice in the query's bondidx/abonds/bto arrays.
     */
    private boolean isConnectedInQ(int a1, int a2){
        int bi = sub.bondidx[a1];
        for (int i = 0; i < sub.abonds[a1]; i++){
            if (sub.bto[bi + i] == a2){ 
                return true;
            }
        }
        return false;
    }

    /**
     * Negative indexes pass unchanged, matoms without a supergraph atom return their negative
     * value, and the rest give the homology-converted diagram index.
     */
    final private int getUnionIndex(final int atom) {
        if (atom < 0) {
            return atom;
        }
        if (atomIdxInAtomsArray[atom] < 0) {
            return atomIdxInAtomsArray[atom];
        }
        final int atom_sg = atomIdxInAtomsArray[atom];

        return sg.getHomologyConvertedIndex(atom_sg);
    }


    /**
     * Atoms without a supergraph atom have no explicit bonds; others count bonds and attachments
     * of their union atom.
     */
    int getExplicitBondCount(int targetAtom) {
        int edgeCount;
        final int sgAtomsIdx = atomIdxInAtomsArray[targetAtom];
        if (sgAtomsIdx < 0) {
            edgeCount = 0;
        } else {
            final int atomIdx = getUnionIndex(targetAtom);
            final MolAtom ma = union.getAtom(atomIdx);
            edgeCount = MolImportUtil.countBondsAndAttachments(ma);
        }
        return edgeCount;
    }

    int getValence( int atomIndex) {
        return sg.getValence(atomIndex);
    }

    /**
     * If a target atom can have multiple valence values, then no valence checking is performed on it.
     */
    boolean compareValence(final int queryAtom, final int targetAtom) {
        return !hasAmbiguousValence(targetAtom) ? super.compareValence(queryAtom, targetAtom) : true;
    }

    /**
     * Valence -2 marks an ambiguous valence; such atoms skip compareValence and are settled by
     * checkValence.
     */
    private boolean hasAmbiguousValence(final int targetAtom) {
        return hasValenceData() && (valence[targetAtom] == -2);
    }

    protected RingClassifier getTargetRingClassifier() {
        return new SupergraphBondClassifier();
    }

    /**
     * Ambiguous aromatic atoms return aromaticity 3 and set hasAmbigArom, which enables the
     * enumeration check and the ring markers in addAmbig.
     */
    protected int getTargetAromaticity(final int atomIdx) {
        final int sgAtom = atomIdxInAtomsArray[atomIdx];
        if (sgAtom >= 0 && sg.isAmbiguousAromaticAtom(sgAtom)) {
            hasAmbigArom = true;
            return 3;            
        }
        return super.getTargetAromaticity(atomIdx);
    }

    protected boolean compareBondType(final int queryBond, final int targetBond) {
        if (super.compareBondType(queryBond, targetBond)) {
            return true;
        }
        // Except with Markush aromaticity option 2, a query bond of type 4, 6 or 7 also matches a
        // target bond not of type 4 when the supergraph reports that bond as ambiguous aromatic.
        if (searchOptions.getMarkushArom() != 2) {
            final int qbt = sub.btyp[queryBond];
            int tbt = btyp[targetBond];
            if ( (tbt != 4) && isQueryAromaticType(qbt)) {
                final int ta1 = atomIdxInAtomsArray[bFrom[targetBond]];
                final int ta2 = atomIdxInAtomsArray[bto[targetBond]];
                
                if (sg.isAmbiguousAromaticBond(ta1, ta2)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isQueryAromaticType(final int qbt) {
        return (qbt == 4) 
                || (qbt == 6) 
                || (qbt == 7);
    }

    protected Molecule getTargetToPrint() {
        return addAmbig(super.getTargetToPrint());
    }

    /**
     * The clone is made only when ambiguous aromaticity was seen; each atom with an ambiguous ring
     * marker gets that marker's index as its "R" query property.
     */
    private Molecule addAmbig(final Molecule queryToPrint) {
        if (!hasAmbigArom) {
            return queryToPrint;
        }
        final Molecule m = (Molecule) queryToPrint.clone();
        for (int i = 0; i < m.getAtomCount(); i++) {
            final MolAtom ma = m.getAtom(i);
            final String k = AromUtil.getFirstAmbigAromRingMarker(ma);
            if (k != null) {
                ma.setQProp("R", AromUtil.getAmbigAromRingMarkerIndex(k));
            }
        }
        return m;
    }    
    
    
    protected void addToHit(final int q, final int t) {
        // Logs the pair in original query order and Markush index, at FINE level only.
        if ((logger.isLoggable(Level.FINE)) && (sub.queryRearrangedToOrig != null) && (sub.atomIdxInAtomsArray[q] > -1) && (atomIdxInAtomsArray[t] > -1)) {
            logger.fine("Added to hit: non-rearr q -" + (sub.queryRearrangedToOrig[sub.atomIdxInAtomsArray[q]] + 1) + " markush t-" + (sg.getOrigAtomIndex(atomIdxInAtomsArray[t]) + 1));
        }
        super.addToHit(q, t);
        // Target indexes past the array, or matoms without a supergraph atom, have no ancestors to
        // record.
        if (t >= atomIdxInAtomsArrayLength) {
            return;
        }
        final int sgT = atomIdxInAtomsArray[t];
        if (sgT == -1) {
            return;
        }
        
        final int tID = sg.getID(sgT);

        // Climbs the supergraph parents; the first time a parent is entered (count 1), sibling
        // branches of other groups are cleared from the match map so the rest of the query can
        // only match inside the chosen branch. A parent already entered (count above 1) stops the
        // climb, because its ancestors were handled then.
        int c = tID;
        int p = sg.getParentIDByID(c);
        while (p != -1) {
            final int g = sg.getGroupByID(c);
            if (addParentAndGroup(p, g) > 1) {
                break;
            }
            removeSiblings(p, g);
            c = p;
            p = sg.getParentIDByID(c);

        }
    }

    /**
     * Each child of p in a group other than g loses its whole subtree.
     */
    private final void removeSiblings(int p, int g) {
        final int[] childrenIDs = sg.getChildrenIDs(p);
        for (int i = 0; i < childrenIDs.length; i++) {
            final int childID = childrenIDs[i];
            final int cG = sg.getGroupByID(childID);
            if (cG != g) {
                removeDescendants(childID);
            }
        }
    }

    /**
     * Depth-first walk with a stack; only leaves are supergraph atoms whose target column is
     * cleared, and leaves with no target matom are skipped.
     */
    private final void removeDescendants(int p) {
        final IntVector descV = new IntVector();
        descV.add(p);
        while (!descV.isEmpty()) {
            final int desc = descV.removeLast();
            final int[] childrenIDs = sg.getChildrenIDs(desc);
            if (childrenIDs.length == 0) {
                final int tAtom = idxAtomInMatomArray[sg.getAtomIndex(desc)];
                if (tAtom != -1) {
                    clearColumn(tAtom);
                }
            } else {
                for (int i = 0; i < childrenIDs.length; i++) {
                    final int childrenID = childrenIDs[i];
                    descV.add(childrenID);
                }
            }
        }
    }

    /**
     * Counts are keyed by parent only; the group argument does not affect the key. Returns the new
     * count, so 1 means first entry.
     */
    private int addParentAndGroup(int tP, int tG) {
        Integer tPI = tP;
        Integer o = currentHitParentsGrCounts.get(tPI);
        if (o == null) {
            currentHitParentsGrCounts.put(tPI, 1);
            return 1;
        } else {
            int c = (int) o;
            currentHitParentsGrCounts.put(tPI, ++c);
            return c;
        }
    }

    /**
     * Returns -1 for an unknown parent, otherwise the new count; a count of zero removes the key.
     */
    private int removeParentAndGroup(int tP, int tG) {
        int c = -1;
        Integer tPI = tP;
        Integer o = currentHitParentsGrCounts.get(tPI);
        if (o != null) {
            c = (int) o;
            c--;
            if (c == 0) {
                currentHitParentsGrCounts.remove(tPI);
            } else {
                currentHitParentsGrCounts.put(tPI, c);
            }
        }
        return c;
    }

    protected void removeFromHit(final int q, final int t, boolean afterHit) {
        // A count above zero means other hit atoms still sit under that parent, so the ancestors
        // stay counted; -1 and 0 let the climb continue.
        super.removeFromHit(q, t, afterHit);
        if (t >= atomIdxInAtomsArrayLength) {
            return;
        }
        final int sgT = atomIdxInAtomsArray[t];
        if (sgT == -1) {
            return;
        }
        // Decrements the count of each ancestor up the chain, stopping where other hit atoms
        // remain under a parent, as addToHit does. A count that reaches 0 drops its key.
        int c = sg.getID(sgT);
        int p = sg.getParentIDByID(c);
        while (p != -1) {
            final int g = sg.getGroupByID(c);
            if (removeParentAndGroup(p, g) > 0) {
                break;
            }
            c = p;
            p = sg.getParentIDByID(c);
        }

    }    

    public void setQuery(final Molecule mol) { 
        // Unsupported query features are rejected before the query is stored, except in query
        // homology mode.
        if (!isQueryHomologyMode) {
            checkQueryFeatures(mol, searchOptions);
        }
        super.setQuery(mol);
        // Explicit query H become H counts unless implicit-H matching option 2 is set or query
        // homology mode is on.
        if (!isQueryHomologyMode && !(searchOptions.getImplicitHMatching() == 2)) {
            sub.convertExplHToHCount = true;
        }
    }
    
    /**
     * Check if all parts of a <code>SmartsAtomTree</code> node are supported by
     * Markush search. Used by checkQueryFeatures. Should be updated if new atom
     * query features are introduced.
     *
     * @param node the root of the SMARTS atom tree to check
     * @return Error message or null if there is not problem
     */
    private static String checkSmartsAtomTree(final SimpleNode node) {
        // Nodes with id 5 are rejected for the listed first characters, and 'R' only when followed
        // by a number above zero; nodes with id 8 are always rejected. A failing child is reported
        // with a generic message.
        switch (node.getId()) {
            case 5:
                switch (node.getValue().charAt(0)) {
                    case 'D':
                    case 'H':
                    case 'S':
                    case 'X':
                    case 'c':
                    case 'h':
                    case 'r':
                    case 'u':
                    case 'v':
                        return "unsupported SMARTS atom: " + node.getValue().charAt(0);
                    case 'R': {
                        if (node.getValue().length() > 1) {
                            int num = Integer.parseInt(node.getValue().substring(1));
                            if (num > 0) {
                                return "unsupported SMARTS atom " + node.getValue().charAt(0);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8:
                return "unsupported SMARTS atom";
            default:
                break;
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            if (checkSmartsAtomTree((SimpleNode) node.jjtGetChild(i)) != null) {
                return "unsupported SMARTS atom";
            }
        }
        return null;
    }
    
    /**
     * Query property names Markush search accepts; names starting with "VMN" or "rgsearch" are
     * accepted as well.
     */
    private static String[] supportedQueryFeatures = 
            new String[]{"a", "A", "R", "rb", "s", "D", "u", "X", "H", "c"};
    /**
     * Flattened atoms of larger user-defined homology groups, filled on first use by
     * checkUserDefinedCompleteness and reset by clearArrays.
     */
    private IntVector largerUserDefinitions;
    /**
     * Checks if a query is supported by Markush structure search. Used by
     * setQuery.
     *
     * @param mol a query
     */
    private static void checkQueryFeatures(final Molecule mol, MolSearchOptions searchOptions) {
        // R-group and reaction checks use the simplified molecule, while the per-atom checks walk
        // the original molecule; the first problem found throws UnsupportedQueryException.
        final Molecule smol = mol.getSimplifiedMolecule();
        if (searchOptions.isUndefinedRAtomMatchingGroup() && (SearchUtil.hasUndefinedRAtom(mol))) {
            throw new UnsupportedQueryException("Undefined R-atom matching group is not supported for Markush tables. "
                    + "Please choose any atom option for undefined R-atom matching.");
        }
        if (smol instanceof RgMolecule) {
            if (RgSearchUtil.containsNestedRgroup((RgMolecule) smol)) {
                throw new UnsupportedQueryException("nested R-groups");
            }
            RgSearchDescriptor rgSearchDescriptor;
            try {
                // A SearchException from the descriptor is taken as too many R-group combinations.
                rgSearchDescriptor = new RgSearchDescriptor((RgMolecule) smol, searchOptions, MAX_QUERY_RGROUP_COMBINATIONS);
            } catch (final SearchException ex) {
                throw new UnsupportedQueryException("more than " + MAX_QUERY_RGROUP_COMBINATIONS+ " enumerants");
            }
            if (rgSearchDescriptor.getRgSearchType() == RgSearchDescriptor.RgSearchType.COMPLEX) {
                throw new UnsupportedQueryException("complex R-Groups");
            }
        }
        if (smol instanceof RxnMolecule) {
            throw new UnsupportedQueryException("Reaction query");
        }
        final int atomCount = mol.getAtomCount();

        for (int i = 0; i < atomCount; i++) {

            final MolAtom ma = mol.getAtom(i);
            // Atoms with atomic number 130 are rejected outright.
            if (ma.getAtno() == 130) {
                throw new UnsupportedQueryException("explicit lone pair");
            }

            final String queryStr = ma.getQueryString();

            // Atom query strings are parsed as SMARTS atom expressions; both a parse error and an
            // unsupported node reject the query with the atom index.
            if (queryStr != null) {
              final StringReader sr = new StringReader(queryStr);
              final SmartsAtomTreeParser parser = new SmartsAtomTreeParser(sr);
              try {
                final SimpleNode smartsAtomTree = parser.parseSmartsAtomExpression();
                String treeCheckResult = checkSmartsAtomTree(smartsAtomTree);
                if (treeCheckResult != null) {
                    throw new UnsupportedQueryException("on atom #" + i + ", the SmartsAtomTreeChecker detected the problem:" + treeCheckResult);
                    
                }
                
            } catch (ParseException e) {
                throw new UnsupportedQueryException("SMARTS ParserException on query on atom#" + i, e);
            }
            }
            // Query props are stored separately, so check if they contain
            // any feature that is not supported
            final String[] qPropNames = ma.getQPropNames();
            // Query properties are stored apart from the query string, so each name is checked
            // against the supported list too.
            for (int j = 0; j < qPropNames.length; j++) {
                final String qProp = qPropNames[j];
                if ((!qProp.startsWith("VMN"))
                        && (!qProp.startsWith("rgsearch")) //this is set in rg search only (with something)
                        && (ArrayTools.indexInArray(supportedQueryFeatures, supportedQueryFeatures.length, qProp) == -1)) {
                    throw new UnsupportedQueryException("Query property " + qProp + ma.getQPropAsInt(qProp));
                }
            }
        }
    }
    
    /**
     * When calculating stats of an attached Markush expanded molecule, the real atom number
     * of the atom mapped to the query atom is taken, 
     * while multivalency is unknown. This can result false stat mismatch
     * only if sub molecule is attached scaffold, generic structure or a chain
     */
    protected boolean isMultivalent(final int targetAtom, boolean isTetrahedral) {
        int unionIdx = getUnionIndex(targetAtom);
        if (unionIdx < 0) {
            return false;
        }
        final MolAtom origAtom = union.getAtom(unionIdx);
        int bNum = origAtom.getBondCount();
        // A bondless union atom gets its single-atom attachments counted instead.
        if (bNum == 0) { // group attached - in supergraph multivalent group atoms are distributed to substituents
            bNum += MolImportUtil.countSingleAtomAttachments(origAtom);
        }
        bNum += origAtom.getImplicitHcount();
        // For example 3 bonds and 2 implicit H make 5, which exceeds 4 for tetrahedral and 3
        // otherwise.
        return isTetrahedral ? bNum > 4 : bNum > 3;
    }

    protected void initMolecule() throws SearchException {
        super.initMolecule();
        // Query attachment counts are computed only on the target side, from the query's atoms.
        if (!_IAmTheQuery) {
            // set attached atom number of query (without implicit H)
            queryAtomAttachNo = new int[sub.atomsLength];
            for (int i = 0; i < sub.atomsLength; i++) {
                queryAtomAttachNo[i] = getAtomAttachNo(sub.atoms[i], true);
            }
        }

        // Order matters: walks and neighbour sets come first, attachment counts read them, the
        // possible-H pass then lowers those counts, and the position-variation counts must exist
        // before correctAtomAttachNo subtracts them.
        clearArrays();
        
        initNeighbors();
        initAtomAttachNo();
        initPossiblyHLigands();
        initPosVarNum();
        correctAtomAttachNo();
        
        // logging/testing
        if (!_IAmTheQuery && logger.isLoggable(Level.FINE)) {
            logSGMarkushMap();
        }
    }


    /**
     * Drops every lazily built cache that depends on the target; arrays rebuilt by initMolecule
     * are not listed.
     */
    private void clearArrays() {
        neighbors = null;
        unsaturated = null;
        unionCopy = null;
        explConnectionLow = null;
        explConnectionHigh = null;
        connectionLow = null;
        connectionHigh = null;
        hydrogenLow = null;
        hydrogenHigh = null;
        mringBondCount = null;
        bondClassifier = null;
        mringCount = null;
        rings = null;
        markushRings = null;
        molSPaths = null;
        ringSize = null;
        markushRingSize = null;
        canBeH = null;
        canBeNonH = null;
        largerUserDefinitions = null;
    }
    
    // Data used to count bond usage
    int[][] rings = null;
    /**
     * markushRings counts union SSR rings per union atom; mringCount caches extra rings per target
     * matom, -1 meaning not yet computed.
     */
    int[] markushRings = null;
    int[] mringCount = null;
    /**
     * Shortest paths per graph, shared by the ring count and ring size checks.
     */
    HashMap<MoleculeGraph,ShortestPath> molSPaths;
    /**
     * ringSize caches per target matom (-1 not computed); markushRingSize holds the smallest union
     * ring per union atom, 0 when none.
     */
    int[] ringSize = null;
    int[] markushRingSize = null;
    int[] unsaturated; // unsaturation state per target atom
    /**
     * Union clone with single bonds, built on first use by the connection and H checks.
     */
    MoleculeGraph unionCopy;
    /**
     * Explicit connection bounds per target matom; -1 means not computed.
     */
    int[] explConnectionLow;
    int[] explConnectionHigh;
    
    /**
     * Connection and H bounds per target matom, built lazily; -1 means not computed.
     */
    int[] connectionLow;
    int[] connectionHigh;
    int[] hydrogenLow;
    int[] hydrogenHigh;
    
    /**
     * Classifier of the diagram's bonds and cached ring bond counts per target matom.
     */
    RgMoleculeBondClassifier bondClassifier;
    int[] mringBondCount;
    
    /**
     * Per target matom, union neighbour atoms stored as index+1, or as -(index)-1 when marked in
     * initNeighbors.
     */
    IntArrayIntSet[] neighbors;
    /**
     * Per target matom, the union atoms from the root to the atom itself (walk[i] is the parent of
     * walk[i+1]); empty when there is no supergraph atom.
     */
    int[][] walks;
    
    private void initNeighbors() {
        // Walks for all matoms are filled first, because the neighbour pass compares the walks of
        // both bond ends.
        neighbors = new IntArrayIntSet[matomLength];        
        walks = new int[matomLength][];
        for (int matomIndex = 0; matomIndex < matomLength; matomIndex++) {
            final int atomIndex = atomIdxInAtomsArray[matomIndex];
            if (atomIndex != -1) {
                walks[matomIndex] = sg.getGraphUnionWalk(atomIndex);
            } else {
                walks[matomIndex] = new int[0];
            }
        }
        
        final MolAtom[] atoms = markushDiagram.getAtomArray();
        final Sgroup[] sgroups = markushDiagram.getSgroupArray();
        
        // Records which sgroups contain each diagram atom, so the ring test below can ask whether
        // two atoms share an sgroup.
        HashMap<Integer, BitSet> atomSgroups = new HashMap<Integer, BitSet>();
        for (int sgroupIndex = 0; sgroupIndex < sgroups.length; ++sgroupIndex) {
            final MolAtom[] sgroupatoms = sgroups[sgroupIndex].getAtomArray();
            for (final MolAtom atom : sgroupatoms) {
                final int atomIndex = markushDiagram.indexOf(atom);
                if (!atomSgroups.containsKey(atomIndex)) {
                    atomSgroups.put(atomIndex, new BitSet(sgroups.length));
                }
                atomSgroups.get(atomIndex).set(sgroupIndex, true);
            }
        }
        
        int matomIndex = 0;
        for (; matomIndex < matomLength; matomIndex++) {
            final int bondNum = abonds[matomIndex];
            final int bondOffset = bondidx[matomIndex];
            neighbors[matomIndex] = new IntArrayIntSet(bondNum);
            // For each target bond the two walks are compared to their first difference; the
            // neighbour's element there is the adjacent union atom. For example own walk [2,5] and
            // neighbour walk [2,7] differ at 1, so 8 (7+1) is added.
            if (walks[matomIndex] != null && walks[matomIndex].length != 0) {
                for (int bondIndex = bondOffset; bondIndex < bondOffset + bondNum; bondIndex++) {
                    int[] walk = walks[bto[bondIndex]];
                    if (walk != null && walk.length != 0) {
                        int walkIndex = 0;
                        for (; walkIndex < Math.min(walks[matomIndex].length, walk.length) && walks[matomIndex][walkIndex] == walk[walkIndex]; ++walkIndex) {
                            //find the common part of the walk
                        }
                        if (walkIndex < walk.length) {
                            if (neighbors[matomIndex].contains(walk[walkIndex] + 1)) {
                                // common part of the walk - THIS ATOM HAS AT LEAST 2 NEIGHBORS 
                                // THAT HAS A CM SGROUP BOND
                                final int atomIndex1 = walk[walkIndex];
                                // A second target neighbour leading to the same union atom is
                                // stored negative only if the two union atoms are bonded and share
                                // an sgroup.
                                final int atomIndex2 = walks[matomIndex].length > walkIndex ? walks[matomIndex][walkIndex] : walks[matomIndex][walks[matomIndex].length - 1];
                                if (atoms[atomIndex1].getBondTo(atoms[atomIndex2]) == null) {
                                    // it is not a cycle yet.
                                    continue;
                                }
                                final BitSet bitset1 = atomSgroups.get(atomIndex1);
                                final BitSet bitset2 = atomSgroups.get(atomIndex2);
                                if (bitset1 == null || bitset2 == null || !bitset1.intersects(bitset2)) {
                                    // if bits are not set, then one of them is not in a cm sgroup
                                    continue;
                                }
                                // it is a cycle and they are in a common cm sgroup.
                                // so the "outer" atoms are not linked to each other in the union, invalid ring
                                neighbors[matomIndex].add(-walk[walkIndex] - 1);
                            } else {
                                neighbors[matomIndex].add(walk[walkIndex] + 1);
                            }
                        } else if (walkIndex == walk.length) {
                            // the other neighbor is connected to this atom either directly or via a newly created atom
                            if (neighbors[matomIndex].contains(walk[walkIndex - 1] + 1)) {
                                if (walks[matomIndex][walkIndex - 1] == walk[walkIndex - 1]) {
                                    neighbors[matomIndex].add(-walk[walkIndex - 1] - 1);
                                }
                            } else {
                                // When the neighbour's walk is a prefix of this one, its last
                                // element is the neighbour; own [2,5] with neighbour [2] adds 3.
                                neighbors[matomIndex].add(walk[walkIndex - 1] + 1);
                            }
                        }
                    }
                }
                // Matoms with an empty walk keep an empty neighbour set.
                neighbors[matomIndex].compact();
            }
        }
        atomSgroups.clear();
        atomSgroups = null;
    }
    
    /**
     * Matoms with no supergraph atom keep 0.
     */
    private void initAtomAttachNo() {
        numAtomAttach = new int[matomLength];
        int matomIndex = 0;
        for (; matomIndex < matomLength; matomIndex++) {
            final int atomIndex = atomIdxInAtomsArray[matomIndex];
            if (atomIndex != -1) {
                // including possible attachments that can look like implicit H
                // so possible single-atom fragments should be removed from the count and 
                // added to hydrogen count
                numAtomAttach[matomIndex] += getAtomAttachNo2(matomIndex, false);
            }
        }
    }
    
    
    /**
     * Indexed by union atom: may stand for an H, and may stand for a non-H atom.
     */
    BitSet canBeH;
    BitSet canBeNonH;
    
    private void initPossiblyHLigands() {
        numOfPossiblyHLigands = new int[matomLength];
        final int ac = union.getAtomCount();
        canBeH = new BitSet(ac);
        canBeNonH = new BitSet(ac);
        
        // Flags are set for every union atom first, since the neighbour pass reads them for any
        // union index.
        for (int ai = 0; ai < ac; ++ai) {
            int type = this.getCanBeHNonH(ai);
            canBeH.set(ai, (type & CAN_BE_H) > 0);
            canBeNonH.set(ai, (type & CAN_BE_NON_H) > 0);
        }
        int matomIndex = 0;
        for (; matomIndex < matomLength; matomIndex++) {
            final int atomIndex = atomIdxInAtomsArray[matomIndex];
            if (atomIndex != -1) {
                // including possible attachments that can look like implicit H
                // so possible single-atom fragments should be removed from the count and 
                // added to hydrogen count
                boolean canBe = false;
                boolean canNotBe = false;
                int[] neighbourIndexes = neighbors[matomIndex].toArray();
                for (int i : neighbourIndexes) {
                    Integer neighborIndex = i;
                    neighborIndex = Math.abs(neighborIndex);
                    neighborIndex -= 1; //realindex
                    canBe = canBeH.get(neighborIndex);
                    canNotBe = canBeNonH.get(neighborIndex);
                    // A neighbour that can only be H is removed from the attachment count; one
                    // that can be either adds to the possible-H slack.
                    if (canBe && !canNotBe) {
                        --numAtomAttach[matomIndex];
                    }
                    if (canBe && canNotBe) {
                        ++numOfPossiblyHLigands[matomIndex];
                    }
                }
            }
        }
    }
    
    private int getCanBeHNonH(int atomIndex) {
        return getCanBeHNonH(union.getAtom(atomIndex));
    }

    /**
     * Atomic number 1 is H only; other atoms without a case below are non-H only.
     */
    private int getCanBeHNonH(final MolAtom atom) {
        final int atno = atom.getAtno();
        int type = 0;
        switch (atno) {
            case 1:
                return 1;
            // A list atom gets H for entries 1 and non-H for any other entry.
            case 128: {
                int[] list = atom.getList();
                for (int listIndex = 0; listIndex < list.length && type != CAN_BE_H_MASK; ++listIndex) {
                    if (list[listIndex] == 1) {
                        type |= CAN_BE_H;
                    } else {
                        type |= CAN_BE_NON_H;
                    }
                }
                return type;
            }
            // Atoms with atomic number 134 and other than one bond count as non-H; with one bond,
            // each R-group member adds H if it is a single-H definition and non-H otherwise. An
            // unknown R-group gives 0, neither flag.
            case 134:
                if (atom.getBondCount() != 1) {
                    return 2;
                }
                RgMolecule markushRgMol = (RgMolecule) markushDiagram;
                int rgIndex = markushRgMol.findRgroupIndex(atom.getRgroup());
                if (rgIndex == -1) {
                    return type;
                }
                for (int memberIndex = 0, memberCount = markushRgMol.getRgroupMemberCount(rgIndex); memberIndex < memberCount && type != CAN_BE_H_MASK; ++memberIndex) {
                    Molecule member = markushRgMol.getRgroupMember(rgIndex, memberIndex);
                    if (isSingleHDefinition(member)) {
                        type |= CAN_BE_H;
                    } else {
                        type |= CAN_BE_NON_H;
                    }
                }
                return type;
            default:
                return 2;
        }
    }
    

    /**
     * For each multicenter group with a non-coordinate bond whose central atom has exactly one
     * bond, to an atom that is not H, every atom of the group gets one more position-variation
     * count.
     */
    private void initPosVarNum() {
        //set posVarNum for atoms of multicenter groups
        numPosVar = new int[union.getAtomCount()];
        final Sgroup[] sgroups = markushDiagram.getSgroupArray();
        int sgi = 0;
        for (; sgi < sgroups.length; sgi++) {
            if (sgroups[sgi] instanceof beldetia.struc.sgroup.MulticenterSgroup) {
                final MulticenterSgroup mcsgroup = (MulticenterSgroup) sgroups[sgi];
                final MolAtom centr = mcsgroup.getCentralAtom();
                if ((mcsgroup.hasNonCoordinateBond()) && (centr.getBondCount() == 1)) {
                    final MolAtom atom = centr.getBond(0).getOtherAtom(centr);
                    if (atom.getAtno() != 1) {
                        final MolAtom[] sgatoms = mcsgroup.getAtomArray();
                        for (int i = 0; i < sgatoms.length; i++) {
                            ++numPosVar[markushDiagram.indexOf(sgatoms[i])];
                        }
                    }
                }
            }
        }
    }

    /**
     * Position-variation bonds are subtracted from the attachment count; compareHydrogens and
     * isSubstCountOK add them back as upper slack.
     */
    private void correctAtomAttachNo() {
        for (int matomIndex = 0; matomIndex < matomLength; ++matomIndex) {
            final int atomIndex = atomIdxInAtomsArray[matomIndex];
            if (atomIndex > -1) {
                numAtomAttach[matomIndex] -= numPosVar[sg.getOrigAtomIndex(atomIndex)];
            }
        }
    }
    
    protected boolean isUnsaturatedAtom(int targetAtom) {
        if (isQueryHomologyMode) {
            return super.isUnsaturatedAtom(targetAtom);
        }
        
        if (HomologyConstants.isHomology(sg.getAtom(atomIdxInAtomsArray[targetAtom]).getAliasstr())) {
            return true;
        }
        
            // Cached per target matom: 1 surely unsaturated, 2 possibly, 0 not, -1 not computed.
            if (unsaturated == null) {
                unsaturated = ArrayTools.initArray(unsaturated, matomLength, -1);
            }
        
            if (unsaturated[targetAtom] == -1) {
                int atomIndex = walks[targetAtom][walks[targetAtom].length - 1];
                final MolAtom atom = markushDiagram.getAtom(atomIndex);
                int us = 0;
        
                // Any bond value of 1 settles the result; otherwise the largest value is kept, and
                // multicenter central bonds count the same way.
                for (int bondIndex = 0, bondCount = atom.getBondCount(); bondIndex < bondCount && us != 1; ++bondIndex) {
                    final MolBond bond = atom.getBond(bondIndex);
        
                    int lus = getUnsaturatedValue(bond.getType());

                    if (lus == 1) {
                        us = 1;
                    } else {
                        us = Math.max(us, lus);
                    }
                }

                final Sgroup[] sgroups = markushDiagram.findAllSgroupContaining(atom);
                for (Sgroup sgroup : sgroups) {
                    if (us != 1 && sgroup instanceof MulticenterSgroup) {                        
                        MulticenterSgroup mgroup = (MulticenterSgroup) sgroup;
                        int lus = getUnsaturatedValue(mgroup.getCentralAtom().getBond(0).getType());
                        if (lus == 1) {
                            us = 1;
                        } else {
                            us = Math.max(us, lus);
                        }
                        
                    }
                }
                unsaturated[targetAtom] = us;
        }
        
        // Both 1 and 2 pass during matching; isValidHitInnerUProperty later decides state 2 from
        // the hit.
        return unsaturated[targetAtom] != 0;
                }

    /**
     * Sorts bond types into 1, 2 and 0, the same three states isUnsaturatedAtom stores.
     */
    private int getUnsaturatedValue(int bondType) {
        switch (bondType) {
            case 0:
            case 5:
            case 6:
                return 2;
            case 2:
            case 3:
            case 4:
            case 7:
            case 64:
            case 128:
                return 1;
            default:
                return 0;
        }
    }
    
    /**
     * Returns the minimal (element 0) and maximal (element 1) number of connections
     * used by a bond of the given type.
     */
    private int[] getConnectionUsageValues(int bondType) {
        // Callers subtract element 1 from the lower bound and element 0 from the upper; for
        // example type 0 gives {0,2}, lowering the minimum by 2 and leaving the maximum.
        switch (bondType) {
            case 0:
                return new int[]{0, 2};
            case 2:
                return new int[]{1, 1};
            case 3:
                return new int[]{2, 2};
            case 4:
            case 7:
                return new int[]{0, 1};
            case 5:
            case 6:
                return new int[]{0, 1};
            case 64:
            case 128:
                return new int[]{1, 1};
            default:
                return new int[]{0, 0};
        }
    }



    protected void createMoleculeMatchers() {
        final ArrayList<MoleculeMatcher> matchers = new ArrayList<MoleculeMatcher>();
        // Unless broad homology translation is ALL, the equal-translation matcher for convertible
        // homologies is added; each matcher is then bound to this searcher.
        if (searchOptions.getHomologyBroadTranslation() != HomologyTranslationOption.ALL) {
            matchers.add(new ConvertibleHomologyEqualTranslationMatcher());
        }
        moleculeMatchers = matchers.toArray(new MoleculeMatcher[0]);
        for (final MoleculeMatcher moleculeMatcher : moleculeMatchers) {
            moleculeMatcher.setSearcher(this);
        }
    }

    @Override
    public boolean isLicensed() {
        return true;
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }
    
    
    /**
     * Debug output goes to FINE, FINER and FINEST; costly messages are built only when the level
     * is loggable.
     */
    private static final Logger logger = Logger.getLogger(MarkushSGSearch.class.getName());
}
