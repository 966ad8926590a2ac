/*
 * Checks the fitting code on tables whose values follow an exact linear formula, so each fit
 * should give back the formula's coefficients and each prediction should match it. The helpers
 * build the rows, compute their values and load rows into a FullMatrix, and round cuts results to
 * six decimals so that text comparisons hold. The tests cover a PLS fit and refit, PFLR prediction
 * with its text round trip, SVD fitting directly and through sequential and parallel trainers,
 * leave-one-out cross validation, and edge cases of the Stat helpers.
 */
package beldetia.calculations.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import beldetia.calculations.training.pflr.PFLR;
import beldetia.calculations.training.pflr.PFLRResult;
import beldetia.calculations.training.pls.PLSFittingAlgorithm;
import beldetia.calculations.training.pls.PLSPredictionAlgorithm;

/**
 * Fitting on small tables: PLS, PFLR, SVD least squares through a trainer and its leave-one-out
 * cross validation, and the statistics they rest on.
 */
public class TrainingTest {

    /** y = 2 x1 - x2 + 3 x3 + 1 on points that span the space. */
    private static double[][] table(int n) {
        double[][] rows = new double[n][];
        for (int i = 0; i < n; i++) {
            // The columns repeat with periods 5, 11 and 13; row 3 is {3, 10, 4.5}, since 9 % 13 =
            // 9 and half of it is 4.5.
            rows[i] = new double[] {i % 5, (i * 7) % 11, (i * i) % 13 / 2.0};
        }
        return rows;
    }

    private static double value(double[] x) {
        // For row 3 this gives 6 - 10 + 13.5 + 1 = 10.5.
        return 2 * x[0] - x[1] + 3 * x[2] + 1;
    }

    private static FullMatrix matrix(double[][] rows) {
        // The column count comes from the first row, so every row must have that width; each row
        // is cloned and appended at the current end.
        FullMatrix m = new FullMatrix(rows[0].length);
        for (double[] r : rows) {
            m.insertRow(m.getRowCount(), r.clone());
        }
        return m;
    }

    @Test
    public void plsFitsCoefficientsAndIntercept() {
        double[][] x = table(12);
        double[] y = new double[x.length];
        for (int i = 0; i < y.length; i++) {
            y[i] = value(x[i]);
        }
        PLSFittingAlgorithm pls = new PLSFittingAlgorithm(x, y);
        double[] coeff = pls.getResult();
        // Three coefficients plus the intercept.
        assertEquals(4, coeff.length);
        PLSPredictionAlgorithm pred = new PLSPredictionAlgorithm();
        pred.setCoefficients(coeff);
        double[] sample = {1.5, 4, 2};
        // The sample is not a table row, so the fitted formula itself is checked: 3 - 4 + 6 + 1 =
        // 6.
        assertEquals(value(sample), pred.predict(sample), 1e-6);
    }

    @Test
    public void plsFitsAgainWithNewValues() {
        double[][] x = table(12);
        double[] y = new double[x.length];
        for (int i = 0; i < y.length; i++) {
            y[i] = value(x[i]);
        }
        PLSFittingAlgorithm pls = new PLSFittingAlgorithm(x, y);
        pls.getResult();
        // the same descriptors, the values doubled: so are the coefficients and the intercept
        for (int i = 0; i < y.length; i++) {
            y[i] *= 2;
        }
        // Doubling y doubles 2, -1, 3 and 1, so getResult must fit the new values again rather
        // than give the earlier result.
        pls.setExperimentalValues(y);
        assertEquals("[4.0, -2.0, 6.0, 2.0]", Arrays.toString(round(pls.getResult())));
    }

    @Test
    public void pflrInterpolatesFromNeighbours() {
        double[][] x = table(20);
        double[] y = new double[x.length];
        for (int i = 0; i < y.length; i++) {
            y[i] = value(x[i]);
        }
        PFLRResult result = new PFLR(matrix(x), y).getResult();
        double[] sample = {2.5, 5, 3};
        // Expected 5 - 5 + 9 + 1 = 10.
        assertEquals(value(sample), result.predict(sample), 1e-4);
        // the text form that a result is exported in reads back to the same model
        assertEquals(value(sample), PFLRResult.fromString(result.toString()).predict(sample), 1e-4);
    }

    @Test
    public void svdTrainerAndLeaveOneOutCrossValidation() {
        double[][] x = table(10);
        FutureTrainer<Object, double[]> trainer =
                new FutureTrainer<Object, double[]>(new SVDFitting(), null, new FullMatrix(3));
        for (double[] r : x) {
            // The values leave out the intercept, so SVD returns just the three coefficients.
            assertTrue(trainer.add(r.clone(), value(r) - 1));
        }
        double[] coeff = trainer.getResults();
        assertEquals("[2.0, -1.0, 3.0]", Arrays.toString(round(coeff)));

        // Passes each row through unchanged, so the descriptors are the raw columns.
        TrainingModel<double[]> identity = (item, acceptAny) -> item.clone();
        CrossValidator<double[], double[]> cv = new CrossValidator<double[], double[]>(
                Arrays.<FittingAlgorithm<double[]>>asList(new SVDFitting(), new SVDFitting()),
                Arrays.asList(identity, identity), new FullMatrix(3),
                Arrays.<PredictionAlgorithm<double[]>>asList(new AtomicContributionBasedPredictionAlgorithm(),
                        new AtomicContributionBasedPredictionAlgorithm())) {
        };
        for (double[] r : x) {
            assertTrue(cv.add(r, value(r) - 1));
        }
        // Each row is predicted from a fit of the other nine; as the data are exact, every
        // prediction equals the true value and Q2 is 1.
        double[] pred = cv.getPrediction();
        for (int i = 0; i < x.length; i++) {
            assertEquals(value(x[i]) - 1, pred[i], 1e-6);
        }
        assertEquals(1.0, cv.getQ2(), 1e-9);
    }

    @Test(timeout = 20000)
    public void parallelTrainerFitsTheOtherRowsWhenAModelFailsOnAnInput() {
        // A token that is not a number makes parseDouble throw NumberFormatException inside the
        // worker.
        TrainingModel<String> parse = (item, acceptAny) ->
                Arrays.stream(item.split(" ")).mapToDouble(Double::parseDouble).toArray();
        ParallelTrainer<String, double[]> trainer =
                new ParallelTrainer<String, double[]>(new SVDFitting(), new FullMatrix(3), parse, parse);
        for (double[] r : table(10)) {
            trainer.add(r[0] + " " + r[1] + " " + r[2], value(r) - 1);
        }
        // a row the model cannot read: its worker throws, and the fit is of the other rows
        trainer.add("1 two 3", 0);
        // The result equals the fit of the ten good rows; the timeout fails the test instead of
        // letting it hang on the failed worker.
        assertEquals("[2.0, -1.0, 3.0]", Arrays.toString(round(trainer.getResults())));
    }

    @Test
    public void svdLeavesDependentColumnsAtTheMinimumNorm() {
        SVDFitting svd = new SVDFitting();
        FullMatrix m = new FullMatrix(2);
        m.insertRow(0, new double[] {1, 1});
        m.insertRow(1, new double[] {2, 2});
        svd.setDescriptorMatrix(m);
        svd.setExperimentalValues(new double[] {2, 4});
        // The columns are equal, so only their sum is fixed at 2, and the minimum norm solution
        // splits it as 1 and 1.
        assertEquals("[1.0, 1.0]", Arrays.toString(round(svd.getResult())));
        // One value for two rows is refused when fitting, not when the values are set.
        svd.setExperimentalValues(new double[] {2});
        try {
            svd.getResult();
            fail("values of another count were fitted");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void statisticsRules() {
        assertEquals(1.0, Stat.pearsonR2(new double[] {1, 2, 3}, new double[] {2, 4, 6}), 1e-12);
        // A constant x has zero variance, so the correlation is 0/0.
        assertTrue(Double.isNaN(Stat.pearsonR2(new double[] {1, 1, 1}, new double[] {1, 2, 3})));
        // Divides by n - 1: the squared deviations sum to 4 + 1 + 0 + 1 + 4 = 10, and 10 / 4 =
        // 2.5.
        assertEquals(2.5, Stat.variance(new double[] {1, 2, 3, 4, 5}), 1e-12);
        // With the flag true, the NaN pair is skipped and the unmatched 5 is ignored, leaving 1 *
        // 2 = 2.
        assertEquals(2.0, Stat.multiply(new double[] {1, 2}, new double[] {2, Double.NaN, 5}, true), 0);
        try {
            Stat.multiply(new double[] {1, 2}, new double[] {2});
            fail("vectors of different lengths were multiplied");
        } catch (IllegalArgumentException e) {
            // expected
        }
    }

    private static double[] round(double[] v) {
        double[] r = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            // Six decimals, so a value such as 1.9999999 prints as 2.0.
            r[i] = Math.round(v[i] * 1e6) / 1e6;
        }
        return r;
    }
}
