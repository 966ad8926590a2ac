package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.struc.Fragment;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Opt3D;
import beldetia.struc.SelectionMolecule;

import java.util.BitSet;

/**
 * The old coordinate generator: embeds a fragment by distance geometry in four dimensions
 * ({@link Opt3D}: the bonded and 1-3 distances of the ideal geometry, other atoms kept apart,
 * the fourth coordinate pulled towards zero), takes the first three coordinates and finishes
 * the structure with the DREIDING force field and stereo mending.
 */
public class InvokeMinkowskiCalculation extends InvokeCalculation {

    private static final int DIM = 4;
    /** Time limit of the embedding, in seconds. */
    private static final long EMBED_SECONDS = 60;

    public CalculationResult invoke(CalculationInput input, boolean withSteps)
            throws CalculationAbortedException, CalculationFailedException {
        CleanSettings s = settings();
        CxnMoleculeInput in = (CxnMoleculeInput) input.getInputDescriptor();
        Fragment f = in.getSelMolFrag(true, s);
        myMolecule mm = f.getMolecule();
        int n = mm.a;
        // pair (i, j > i) is at [i][j - i - 1]: target squared distance and its kind
        double[][] target = new double[n][];
        double[][] kind = new double[n][];
        // Row i holds n - i - 1 pairs. For n = 4 the rows have 3, 2, 1 and 0 entries, and pair (1,
        // 3) is at [1][1].
        for (int i = 0; i < n; i++) {
            target[i] = new double[n - i - 1];
            kind[i] = new double[n - i - 1];
        }
        // Bonds are kind 1, with the squared bond length as their target.
        for (int i = 0; i < mm.b; i++) {
            set(target, kind, mm.bat[0][i], mm.bat[1][i], mm.blen[i] * mm.blen[i], 1);
        }
        for (int c = 0; c < n; c++) {
            int[] l = mm.ctab[c];
            for (int p = 0; p < l.length; p++) {
                for (int q = p + 1; q < l.length; q++) {
                    double a = mm.getBlen(l[p], c);
                    double b = mm.getBlen(c, l[q]);
                    // The 1-3 target comes from the law of cosines. With a = b = 1.5 at 120
                    // degrees it is 2.25 + 2.25 + 2.25 = 6.75.
                    double ang = Math.toRadians(mm.getBangl(l[p], c, l[q]));
                    // A non-positive angle gives no 1-3 target.
                    if (ang > 0) {
                        set(target, kind, l[p], l[q], a * a + b * b - 2 * a * b * Math.cos(ang), 2);
                    }
                }
            }
        }
        SelectionMolecule sm = new SelectionMolecule();
        // Opt3D works on a new SelectionMolecule filled from the original copy.
        mm.getOriginalMolCopy().clonecopy(sm);
        double[] metric = new double[DIM];
        java.util.Arrays.fill(metric, 1.0);
        BitSet[] dist = new BitSet[n];
        for (int i = 0; i < n; i++) {
            dist[i] = new BitSet();
        }
        Opt3D opt = new Opt3D(sm, target, kind, dist, new int[n], DIM, metric, 3, null);
        FuseBuilder fb = new FuseBuilder(f, s, InvokeFAFBuildCalculation.SEED);
        double[] x = new double[n * DIM];
        for (int i = 0; i < x.length; i++) {
            // The start lies in a cube of edge 2 cbrt(n), which keeps the volume per atom about
            // the same. For n = 8 the coordinates fall in [-2, 2).
            x[i] = 2.0 * Math.cbrt(n) * (fb.getRandom().nextDouble() - 0.5);
        }
        double[][] start = opt.findMin(x, 1e-8, EMBED_SECONDS);
        FuseBuilder.CleanParams cp = new FuseBuilder.CleanParams();
        cp.OPT_CP_FRAGMULTI_MAX = 3;
        // Stereo faults are accepted because only this one structure is made.
        cp.ACCEPT_STEREO_NOK = true;
        double[][] built = fb.finish(start, cp);
        FuseBuilder.Conformers confs = new FuseBuilder.Conformers(mm, in.getAtomCount(), 0);
        confs.add(built, fb.energy(built));
        // One conformer, reported as one.
        return confs.toResult(in, 1, fb.getOptLimit());
    }

    private static void set(double[][] target, double[][] kind, int i, int j, double d2, int k) {
        int a = Math.min(i, j);
        int b = Math.max(i, j);
        // The lower kind wins, and kind 0 means unset. A bond replaces a 1-3 target, a 1-3 target
        // never replaces a bond, and between equal kinds the first one stays.
        if (kind[a][b - a - 1] == 0 || kind[a][b - a - 1] > k) {
            target[a][b - a - 1] = d2;
            kind[a][b - a - 1] = k;
        }
    }
}
