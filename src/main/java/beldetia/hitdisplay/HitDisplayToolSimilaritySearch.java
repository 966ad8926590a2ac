/*
 * Builds the display of a similarity search hit, in which the target is shown with the query, by
 * delegating to SimilaritySearchDisplay2 while useOld stays false. The constructor deconverts
 * homologies in the target object itself unless Markush display or enumeration is requested.
 * getNextHit passes on the target's dissimilarity property when it is present.
 */
package beldetia.hitdisplay;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.SimilarityException;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;

public class HitDisplayToolSimilaritySearch extends AbstractHitDisplayTool
{

    private Molecule query;
    private HitColoringAndAlignmentOptions options;

    public HitDisplayToolSimilaritySearch(Molecule query, Molecule target,
            HitColoringAndAlignmentOptions options, Standardizer standardizer) throws StandardizerException
    {
        super(standardizer);
        assert (standardizer != null);

        this.query = query;
        this.target = target;
        this.options = options;

        // Markush reduction is taken to be requested when the Markush display mode is nonzero or
        // enumerateMarkush is set; only without it are homologies deconverted.
        boolean markushReduction = options.getMarkushDisplayMode() != 0
                || options.enumerateMarkush;
        if (!markushReduction) {
            HomologyConversionUtil.deconvertHomologies(this.target, true);
        }
    }

    public Molecule getNextHit() throws SearchException
    {
        boolean useOld = false;
        try {
            // The property text is parsed as a float, for example "0.25" gives 0.25f. Text that is
            // not a number surfaces as a RuntimeException that wraps the NumberFormatException,
            // and a missing property selects the overload without a dissimilarity.
            String prop = target.getProperty("dissimilarity");
            Molecule result;
            if (prop != null) {
                float dissim = Float.valueOf(prop);
                if (useOld) {
                    result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer, dissim);
                } else {
                    result = new SimilaritySearchDisplay2().getTargetWithQuery(query, target, options, standardizer, dissim);
                }
            } else {
                if (useOld) {
                    result = new SimilaritySearchDisplay().getTargetWithQuery(query, target, options, standardizer);
                } else {
                    result = new SimilaritySearchDisplay2().getTargetWithQuery(query, target, options, standardizer);
                }
            }
            return result;
        } catch (SimilarityException e) {
            throw new RuntimeException("Failed to compute similarity score!");
        } catch (MDGeneratorException e) {
            throw new RuntimeException("Failed to compute similarity score!");
        } catch (NumberFormatException e) {
            throw new RuntimeException("Bad similarity format in molecule property.", e);
        }
    }

    @Override
    public int getADeprecatedMaxHitCountValue()
    {
        return 1;
    }
}
