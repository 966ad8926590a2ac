package beldetia.hitdisplay;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityException;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

/**
 * The similarity hit display that the similarity search tool uses: the query and the target
 * side by side, their common part colored, with the similarity score. The display is that of
 * {@link SimilaritySearchDisplay}.
 */
class SimilaritySearchDisplay2 {

    /**
     * A new SimilaritySearchDisplay is made on each call, so no state is carried between calls.
     */
    Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts,
            Standardizer standardizer) throws MDGeneratorException, SearchException, SimilarityException {
        return new SimilaritySearchDisplay().getTargetWithQuery(q, t, opts, standardizer);
    }

    /**
     * The same, with the given dissimilarity passed on unchanged to the display.
     */
    Molecule getTargetWithQuery(Molecule q, Molecule t, HitColoringAndAlignmentOptions opts,
            Standardizer standardizer, float dissim)
            throws MDGeneratorException, SearchException, SimilarityException {
        return new SimilaritySearchDisplay().getTargetWithQuery(q, t, opts, standardizer, dissim);
    }
}
