package beldetia.calculations.training.logp;

import beldetia.calculations.training.AtomicContributionBasedTrainingModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * The built-in parameter sets of the logP methods, one increment per descriptor id of the logP
 * models: {@link #incVG} the Viswanadhan-Ghose atomic increments (resource
 * {@code logPIncrements.txt}, the published values of the atom types 1-120). The sets of the
 * Klopman method ({@link #incKlopman}) and of the model trained on the PhysProp data
 * ({@link #physprop12729}) are not published and are not part of this build: they hold NaN, so
 * the predictor reports no data for those methods and uses the VG value in their place.
 */
final class LogPDefaults {

    /**
     * These run at class initialization, so a missing or unreadable resource makes the class fail
     * to load.
     */
    static final double[] incVG = load("vg");

    static final double[] incKlopman = load("klopman");

    static final double[] physprop12729 = load("physprop12729");

    private LogPDefaults() {
    }

    /** The increments of a method; NaN for every id if the resource gives none for it. */
    private static double[] load(String method) {
        double[] inc = new double[AtomicContributionBasedTrainingModel.PARAMETERCOUNT];
        // The name is resolved relative to the package of LogPDefaults.
        InputStream in = LogPDefaults.class.getResourceAsStream("logPIncrements.txt");
        if (in == null) {
            throw new IllegalStateException("logPIncrements.txt is missing");
        }
        boolean found = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] f = line.trim().split("\\s+");
                // Lines without exactly three fields or for another method are skipped; an id
                // outside the array throws.
                if (f.length == 3 && f[0].equals(method)) {
                    // If an id appears twice, the later line wins.
                    inc[Integer.parseInt(f[1])] = Double.parseDouble(f[2]);
                    found = true;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("logPIncrements.txt cannot be read", e);
        }
        // Only a method with no lines at all becomes NaN; if lines are found, unlisted ids stay 0.
        if (!found) {
            Arrays.fill(inc, Double.NaN);
        }
        return inc;
    }
}
