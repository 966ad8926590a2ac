package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.util.U;

/**
 * The DREIDING energy (mode 1) or the DREIDING minimization (mode 2) of the conformers of one
 * connected fragment. Hydrogens the input leaves implicit are placed beside their atoms first;
 * for the energy alone only they are minimized, the input's atoms stay where they are.
 */
public class OptimizerCalculation extends InvokeCalculation {

    /** Mode: the energy only. */
    public static final int ENERGY = 1;
    /** Mode: minimization. */
    public static final int OPTIMIZE = 2;

    private final int mode;
    /**
     * Any value not above 0, this default included, means the builder's own limit is used.
     */
    private double optLimit = -1;

    /**
     * @param mode {@link #ENERGY} or {@link #OPTIMIZE}
     */
    public OptimizerCalculation(int mode) {
        this.mode = mode;
    }

    /** Sets the gradient root mean square limit of the minimization, in optimizer units. */
    public void setOptLimit(double limit) {
        optLimit = limit;
    }

    /** Sets the settings of the run. */
    public void setCleanSettings(CleanSettings cs) {
        // Has the same effect as setSettings.
        this.cs = cs;
    }

    public CalculationResult invoke(CalculationInput input, boolean withSteps)
            throws CalculationAbortedException, CalculationFailedException {
        CleanSettings s = settings();
        CxnMoleculeInput in = (CxnMoleculeInput) input.getInputDescriptor();
        int n = in.getAtomCount();
        Fragment f = in.getSelMolFrag(true, s);
        FuseBuilder fb = new FuseBuilder(f, s, InvokeFAFBuildCalculation.SEED);
        double limit = optLimit > 0 ? optLimit : fb.getOptLimit();
        double[][][] confs = input.getCoordinates();
        double[][][] out = new double[confs.length][][];
        double[] e = new double[confs.length];
        for (int k = 0; k < confs.length; k++) {
            // Rows past n are the hydrogens the input leaves implicit. The first n rows are
            // cloned, so the input's coordinates are not changed.
            double[][] x = new double[f.getMolecule().a][3];
            for (int i = 0; i < n; i++) {
                x[i] = confs[k][i].clone();
            }
            // Runs only when the fragment has more atoms than the input.
            if (x.length > n) {
                fb.placeHydrogens(x, n);
                x = fb.minimize(x, n, limit);
            }
            if (mode == OPTIMIZE) {
                // Here the whole structure is minimized, input atoms and hydrogens alike.
                x = fb.minimize(x, 0, limit);
            }
            out[k] = x;
            e[k] = fb.energy(x);
            // One unusable conformer fails the whole calculation.
            if (!U.isDoubleOK(x) || Double.isNaN(e[k]) || Double.isInfinite(e[k])) {
                throw new CalculationFailedException("The structure has no usable coordinates");
            }
        }
        if (mode == ENERGY) {
            // The energy result carries energies only, without coordinates.
            return new MultipleConformersResultImpl(in, e);
        }
        // Every conformer is reported (count out.length), each with the energy computed above.
        FuseBuilder.Conformers c = new FuseBuilder.Conformers(f.getMolecule(), n, -1);
        for (int k = 0; k < out.length; k++) {
            c.add(out[k], e[k]);
        }
        return c.toResult(in, out.length, limit);
    }
}
