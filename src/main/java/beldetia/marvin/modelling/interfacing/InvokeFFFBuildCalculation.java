package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.struc.Fragment;

/**
 * Builds 3D coordinates (and conformers, when asked) of one connected fragment force field
 * first: the 2D layout, lifted with random heights (and for a further conformer minimized and
 * given random staggered chain torsions), goes straight to the DREIDING minimum of the whole (no
 * fragment shaping), with the stereo requirements mended after; each conformer comes from a new
 * random start, and a start that does not converge gives none.
 */
public class InvokeFFFBuildCalculation extends InvokeCalculation {

    /** Random starts tried for one conformer; the last one may keep its stereo faults. */
    private static final int STARTS = 5;

    public CalculationResult invoke(CalculationInput input, boolean withSteps)
            throws CalculationAbortedException, CalculationFailedException {
        CleanSettings s = settings();
        CxnMoleculeInput in = (CxnMoleculeInput) input.getInputDescriptor();
        Fragment f = in.getSelMolFrag(true, s);
        FuseBuilder fb = new FuseBuilder(f, s, InvokeFAFBuildCalculation.SEED);
        FuseBuilder.Conformers confs =
                new FuseBuilder.Conformers(f.getMolecule(), in.getAtomCount(), s.getDiversity());
        FuseBuilder.CleanParams cp = new FuseBuilder.CleanParams();
        // One parameter object serves every start. Only ACCEPT_STEREO_NOK changes between starts.
        cp.OPT_CP_FRAGMULTI_MAX = 3;
        int wanted = s.getGeneratedConformerCount();
        try {
            for (int k = 0; k < wanted; k++) {
                double[][] x = null;
                for (int t = 0; x == null && t < STARTS; t++) {
                    // Stereo faults pass only on the last start and only while no conformer
                    // exists, so a first conformer can still be had. Later conformers must meet
                    // the requirements.
                    cp.ACCEPT_STEREO_NOK = t == STARTS - 1 && confs.size() == 0;
                    // Only the first start of the first conformer passes false here.
                    x = fb.build(cp, k > 0 || t > 0, false);
                }
                if (x != null) {
                    confs.add(x, fb.energy(x));
                }
                // Progress advances whether or not the conformer was built.
                s.setProgress(k + 1, wanted);
            }
        } catch (CalculationAbortedException e) {
            if (confs.size() == 0) {
                throw e;
            }
        }
        // Also reached when wanted is 0, or when every start of every conformer failed.
        if (confs.size() == 0) {
            throw new CalculationFailedException("No structure built");
        }
        return confs.toResult(in, s.getReportedConformerCount(), fb.getOptLimit());
    }
}
