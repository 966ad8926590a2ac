package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.util.myList;

/**
 * Builds 3D coordinates (and conformers, when asked) of one connected fragment with the fragment
 * fuse builder, trying the steps of its parameter list in turn until one gives a structure that
 * meets the stereo requirements.
 */
public class InvokeFAFBuildCalculation extends InvokeCalculation {

    /** The seed of the builder's random choices, so that a run can be repeated. */
    static final long SEED = 20071;

    /**
     * Null or empty means a single step with default parameters.
     */
    private myList params = null;

    /** Sets the build steps, {@link FuseBuilder.CleanParams} each. */
    public void setParams(myList params) {
        this.params = params;
    }

    public CalculationResult invoke(CalculationInput input, boolean withSteps)
            throws CalculationAbortedException, CalculationFailedException {
        CleanSettings s = settings();
        CxnMoleculeInput in = (CxnMoleculeInput) input.getInputDescriptor();
        Fragment f = in.getSelMolFrag(true, s);
        // The fixed seed makes a run repeatable. The other calculations use the same seed.
        FuseBuilder fb = new FuseBuilder(f, s, SEED);
        FuseBuilder.Conformers confs =
                new FuseBuilder.Conformers(f.getMolecule(), in.getAtomCount(), s.getDiversity());
        int wanted = s.getGeneratedConformerCount();
        try {
            for (int k = 0; k < wanted; k++) {
                double[][] x = null;
                // Steps are tried in list order, and the first non-null structure is kept.
                for (int step = 0; x == null && step < stepCount(); step++) {
                    if (vp != null) {
                        vp.print("Conformer " + k + ", build step " + step);
                    }
                    // Only the first conformer is built with this flag false.
                    x = fb.build(step(step), k > 0);
                }
                if (x == null) {
                    // A conformer that no step can build is skipped. Only the last one fails the
                    // run, and only when nothing was built before it. With wanted 0, nothing is
                    // built and nothing is thrown.
                    if (confs.size() == 0 && k == wanted - 1) {
                        throw new CalculationFailedException(
                                "No structure meets the stereo requirements");
                    }
                    continue;
                }
                confs.add(x, fb.energy(x));
                // Progress advances only when a conformer was built.
                s.setProgress(k + 1, wanted);
            }
        } catch (CalculationAbortedException e) {
            // A cancel that comes after at least one conformer keeps what was built.
            if (confs.size() == 0) {
                throw e;
            }
        }
        return confs.toResult(in, s.getReportedConformerCount(), fb.getOptLimit());
    }

    private int stepCount() {
        return params == null || params.size() == 0 ? 1 : params.size();
    }

    private FuseBuilder.CleanParams step(int i) {
        return params == null || params.size() == 0 ? new FuseBuilder.CleanParams()
                                                    : (FuseBuilder.CleanParams) params.get(i);
    }
}
