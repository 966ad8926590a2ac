package beldetia.hitdisplay.pipeline;

import beldetia.hitdisplay.AbstractHitDisplayTool;
import beldetia.hitdisplay.AlignmentMode;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;

/**
 * Makes the hit display tool of a plain (not Markush) graph search whose hits are shown without
 * alignment: the query and the target are standardized, searched, and each hit is mapped back to
 * the atoms of the target as given and colored in a copy of it. The search starts at the first
 * hit asked, so that the licence environment can be set on the tool before.
 */
public class HDTPipelineFactory {

    /**
     * Makes the tool.
     * @param searchOptions the search options
     * @param hitOptions the coloring options
     * @param alignmentMode the alignment, off on this path
     * @param standardizer the standardizer of query and target
     * @param query the query
     * @param target the target
     * @param maxHitCount the most hits shown, 0 for all
     * @return the tool
     * @throws SearchException if the search can't be set up
     */
    public static AbstractHitDisplayTool createX(SearchOptions searchOptions,
            HitColoringAndAlignmentOptions hitOptions, AlignmentMode alignmentMode,
            Standardizer standardizer, Molecule query, Molecule target, int maxHitCount)
            throws SearchException {
        return new Pipeline(searchOptions, hitOptions, standardizer, query, target, maxHitCount);
    }

    /** Search, map back, color. */
    private static class Pipeline extends AbstractHitDisplayTool {

        private final HitColoringAndAlignmentOptions options;
        private final Molecule query;
        private final Molecule display;
        private final int[] newToOld;
        private final int maxHitCount;
        private int shown = 0;
        private boolean first = true;

        Pipeline(SearchOptions searchOptions, HitColoringAndAlignmentOptions options,
                Standardizer standardizer, Molecule query, Molecule target, int maxHitCount)
                throws SearchException {
            super(standardizer);
            this.options = options;
            // Zero or a negative count means no limit.
            this.maxHitCount = maxHitCount <= 0 ? Integer.MAX_VALUE : maxHitCount;
            this.query = query.cloneMolecule();
            // The display copy is never standardized, so hits are colored on the target as given.
            // The target field holds the standardized copy that is searched.
            this.display = target.cloneMolecule();
            this.target = target.cloneMolecule();
            // Only clones are standardized, so the caller's query and target are left as they are.
            standardizeQuery(this.query);
            // Maps standardized target atom indexes back to those of the display copy.
            newToOld = standardizeTarget(this.target);
            searcher = new MolSearch();
            searcher.setSearchOptions(searchOptions);
        }

        @Override
        public Molecule getNextHit() throws SearchException {
            // Once the limit is reached, no further search is run.
            if (shown >= maxHitCount) {
                return null;
            }
            if (first) {
                // set here, so that a licence environment set after creation applies
                searcher.setQuery(query);
                searcher.setTarget(target);
            }
            // first is cleared even when there is no hit, so later calls go on with findNext.
            int[] hit = first ? searcher.findFirst() : searcher.findNext();
            first = false;
            if (hit == null) {
                return null;
            }
            int[] orig = new int[hit.length];
            for (int i = 0; i < hit.length; i++) {
                // Negative entries, indexes beyond the map, and all entries when there is no map
                // pass through unchanged. With hit[i] = 3 and newToOld[3] = 5, the display atom is
                // 5.
                orig[i] = hit[i] >= 0 && newToOld != null && hit[i] < newToOld.length ? newToOld[hit[i]] : hit[i];
            }
            // Only returned hits count toward the limit.
            shown++;
            // Each hit is colored on a fresh copy, so colors of earlier hits don't build up and
            // the returned molecules are separate.
            Molecule m = display.cloneMolecule();
            HitDisplayUtil.color(query, m, orig, options);
            return m;
        }

        @Override
        public int getADeprecatedMaxHitCountValue() {
            return maxHitCount;
        }
    }
}
