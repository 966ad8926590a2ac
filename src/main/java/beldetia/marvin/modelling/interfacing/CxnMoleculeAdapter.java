package beldetia.marvin.modelling.interfacing;

import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.U;

/**
 * Runs a calculation that works on one connected fragment on a whole structure: on each of its
 * fragments (a reaction through {@link RxnMoleculeAdapter}), then joins the results. Fragments
 * that the calculation left on top of each other are set side by side on a raster. A result of
 * one fragment keeps all its conformers; for several fragments the k-th conformer joins the
 * k-th conformer of each (the last one of a fragment that has fewer). Energies add up.
 */
public class CxnMoleculeAdapter extends InvokeCalculation {

    private final InvokeCalculation base;

    /**
     * @param base the calculation of one fragment
     */
    public CxnMoleculeAdapter(InvokeCalculation base) {
        this.base = base;
        // Takes the base's printer once, so fragment headers and the base's own output go to one
        // printer. A later change on either side is not copied to the other.
        setVerbosePrinter(base.getVerbosePrinter());
    }

    public CalculationResult invoke(CalculationInput input, boolean withSteps)
            throws CalculationAbortedException, CalculationFailedException {
        CalculationInput whole = input.getInputDescriptor();
        // Only an input that is its own descriptor can be sent to the reaction adapter. Any other
        // input is split into fragments here.
        if (input == whole && RxnMoleculeAdapter.isRxnMolecule(input)) {
            return new RxnMoleculeAdapter(base).invoke(input, withSteps);
        }
        CalculationInput[] components = input.findFrags();
        MultipleConformerResult[] results = new MultipleConformerResult[components.length];
        for (int i = 0; i < components.length; i++) {
            if (vp != null) {
                vp.print("Fragment " + (i + 1) + " of " + components.length);
            }
            // The base is told it works on a step only when there are several fragments. It must
            // return a MultipleConformerResult, or the cast fails.
            results[i] = (MultipleConformerResult) base.invoke(components[i], components.length > 1);
        }
        boolean allEnergy = MultipleConformerResult.collectAllEnergyAvailable(results);
        boolean allCoord = MultipleConformerResult.collectAllCoordAvailable(results);
        int count = 0;
        for (MultipleConformerResult r : results) {
            // The most conformers any fragment has. A fragment with fewer repeats its last one:
            // sizes 3 and 1 give 3 joined conformers, each using the second fragment's conformer
            // 0.
            count = Math.max(count, r.size());
        }
        double[] energies = allEnergy ? new double[count] : null;
        // Joined energy k is the sum over the fragments. With sizes 3 and 1, energies[2] = E1[2] +
        // E2[0].
        for (int k = 0; k < count && allEnergy; k++) {
            for (MultipleConformerResult r : results) {
                energies[k] += r.getEnergy(Math.min(k, r.size() - 1));
            }
        }
        MultipleConformersResultImpl res;
        if (allCoord) {
            // Spreading moves the fragments' own results, so it has to run before they are copied
            // into the joined coordinates.
            if (components.length > 1 && overlap(results)) {
                spread(results);
            }
            double[][][] coords = new double[count][whole.getAtomCount()][];
            // Each fragment's atoms are placed at their indexes in the whole input through
            // fragIndex.
            for (int c = 0; c < components.length; c++) {
                int[] fragIndex = components[c].getInputDescriptor().getFragIndex();
                for (int k = 0; k < count; k++) {
                    double[][] x = results[c].getCoordinates(Math.min(k, results[c].size() - 1));
                    for (int i = 0; i < fragIndex.length; i++) {
                        coords[k][fragIndex[i]] = x[i];
                    }
                }
            }
            res = allEnergy ? new MultipleConformersResultImpl(whole, coords, energies)
                            : new MultipleConformersResultImpl(whole, coords);
        } else if (allEnergy) {
            res = new MultipleConformersResultImpl(whole, energies);
        } else {
            throw new CalculationFailedException("The fragments gave neither coordinates nor energies");
        }
        res.overrideOptLimit(MultipleConformerResult.collectOptLimits(results));
        res.setFrags(results, whole.getAtomToFrag());
        return res;
    }

    /** @return whether atoms of two fragments (first conformers) are nearer than 2 Angstrom */
    private static boolean overlap(MultipleConformerResult[] results) {
        for (int a = 0; a < results.length; a++) {
            for (int b = a + 1; b < results.length; b++) {
                for (double[] p : results[a].getCoordinates(0)) {
                    for (double[] q : results[b].getCoordinates(0)) {
                        // Only the first conformers are compared, and a single pair under 2.0 is
                        // enough to spread them.
                        if (V.vectLen(p, q) < 2.0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** Centers every conformer of each fragment and moves the fragments to the points of a raster. */
    private static void spread(MultipleConformerResult[] results) {
        double size = 0;
        for (MultipleConformerResult r : results) {
            for (double[][] x : r.getCoordinates()) {
                double[] c = center(x);
                V.plusWriteBackToAllA(x, V.dot(-1, c));
                size = Math.max(size, U.maxAbs(x));
            }
        }
        // The spacing leaves 2.0 between two fragments of extent size. For example, size 3.5 gives
        // a spacing of 9.0.
        double[][] raster = V.genCubeRaster(2 * size + 2.0, results.length);
        for (int i = 0; i < results.length; i++) {
            for (double[][] x : results[i].getCoordinates()) {
                V.plusWriteBackToAllA(x, raster[i]);
            }
        }
    }

    private static double[] center(double[][] x) {
        double[] c = new double[3];
        for (double[] p : x) {
            V.plusWriteBackToa(c, p);
        }
        return V.dot(1.0 / x.length, c);
    }
}
