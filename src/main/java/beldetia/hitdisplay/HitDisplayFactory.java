/*
 * Chooses and builds the hit display tool for a query and target. Missing arguments are replaced
 * with defaults, and the alignment mode is adjusted for the search type and the query. The options
 * then select a tool that shows the target unchanged, a similarity tool, a Markush tool, the
 * pipeline variant or the plain graph-search tool. hdt_pipeline_enabled is a mutable static
 * switch, shared by all callers, that gates the pipeline branch.
 */
package beldetia.hitdisplay;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.hitdisplay.pipeline.HDTPipelineFactory;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

public class HitDisplayFactory
{
    public static boolean hdt_pipeline_enabled = true;

    public static AbstractHitDisplayTool createFor(
            MolSearchOptions searchOptions,
            HitColoringAndAlignmentOptions hitOptions,
            Standardizer standardizer,
            Molecule query,
            Molecule target,
            byte[] cdMarkush) throws SearchException
    {
        // Delegates with no supergraph and a maxHitCount of 0.
        return createFor(searchOptions, hitOptions, standardizer, query, target, cdMarkush, null, 0);
    }

    public static AbstractHitDisplayTool createFor(
            MolSearchOptions searchOptions,
            HitColoringAndAlignmentOptions hitOptions,
            Standardizer standardizer,
            Molecule query,
            Molecule target,
            byte[] cdMarkush,
            Supergraph markushSupergraph,
            int maxHitCount) throws SearchException
    {
        if (query == null) {
            query = new Molecule();
        }
        if (target == null) {
            target = new Molecule();
        }
        if (standardizer == null) {
            standardizer = new Standardizer("aromatize");
        }
        if (searchOptions == null) {
            searchOptions = new MolSearchOptions(2);
        }
        if (hitOptions == null) {
            hitOptions = new HitColoringAndAlignmentOptions();
        }
        
        AlignmentMode alignmentMode = convert(hitOptions.getAlignmentMode());
        // Alignment is switched off for search type 6 or for a query with fewer than two atoms,
        // for example a single-atom query.
        if (searchOptions.getSearchType() == 6 || query.getAtomCount() < 2) {
            alignmentMode = AlignmentMode.OFF;
        }
        // Runs after the OFF check, so only an explicit partial-clean request on a query of
        // dimension 0 falls back to ROTATE.
        if (alignmentMode == AlignmentMode.PARTIAL_CLEAN && query.getDim() == 0) {
            alignmentMode = AlignmentMode.ROTATE;
        }
        
        // no graph search needed: the target is displayed as it is
        if (!isGraphSearchNeeded(searchOptions, hitOptions)) {
            return new HitDisplayToolNoGraphSearch(target);
        } else if (similaritySearch(searchOptions)) {
            return new HitDisplayToolSimilaritySearch(query, target, hitOptions, standardizer);
        } else {
            // For search type 6 the query, not the target, is tested for Markush content, but the
            // Markush tool still receives the original query and target.
            final Molecule real_target = getRealtarget(searchOptions, query, target);
            if (isMarkush(searchOptions, real_target)) {
                return new HitDisplayToolWithGraphSearchWithMarkush(searchOptions, hitOptions, alignmentMode,
                        standardizer, query, target, maxHitCount, markushSupergraph);
            } else {
                // The pipeline is used only when the static switch is on, the type is not 6 and
                // alignment ended up OFF; every other non-Markush case gets the plain graph-search
                // tool.
                if (hdt_pipeline_enabled && searchOptions.getSearchType() != 6
                        && alignmentMode == AlignmentMode.OFF) {
                    return HDTPipelineFactory.createX(searchOptions, hitOptions, alignmentMode,
                            standardizer, query, target, maxHitCount);
                }
                return new HitDisplayToolWithGraphSearchNotMarkush(searchOptions, hitOptions, alignmentMode,
                        standardizer, query, target, maxHitCount);
            }
        }
    }

    /**
     * Only modes 0, 1 and 2 are accepted; any other value throws IllegalArgumentException, so
     * createFor fails before any tool is built.
     */
    private static AlignmentMode convert(int mode)
    {
        switch (mode) {
            case 2:
                return AlignmentMode.PARTIAL_CLEAN;
            case 1:
                return AlignmentMode.ROTATE;
            case 0:
                return AlignmentMode.OFF;
            default:
                throw new IllegalArgumentException();
        }
    }

    private static boolean similaritySearch(SearchOptions searchOptions)
    {
        return searchOptions.getSearchType() == 3;
    }

    private static Molecule getRealtarget(MolSearchOptions searchOptions,
            Molecule query, Molecule target)
    {
        if (searchOptions.getSearchType() == 6) {
            return query;
        }
        return target;
    }

    private static boolean isMarkush(MolSearchOptions searchOptions,
            final Molecule real_target)
    {
        return searchOptions.isMarkushEnabled() &&
                Supergraph.isMarkushMolecule(real_target);
    }

    /**
     * Returns true only when the search type is one of 2, 3, 4, 6, 7 or 8 and some display feature
     * needs the graph. Alignment does not count for type 6, and type 3 always counts. Example:
     * type 2 with coloring on and nothing else gives true, while type 5 gives false whatever the
     * options are.
     */
    private static boolean isGraphSearchNeeded(SearchOptions searchOptions,
            HitColoringAndAlignmentOptions options)
    {
        int searchType = searchOptions.getSearchType();
        boolean searchModeAllowsIt = searchType == 2
                || searchType == 6
                || searchType == 4
                || searchType == 7
                || searchType == 8
                || searchType == 3;
        boolean alignment = searchType != 6 && options.getAlignmentMode() != 0;
        boolean needed = options.isColoringEnabled()
                || alignment
                || options.isRemoveUnusedDefitions()
                || options.getMarkushDisplayMode() != 0
                || searchOptions.getSearchType() == 3;
        return searchModeAllowsIt && needed;
    }
}
