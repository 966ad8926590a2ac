/*
 * Builds a twenty-record logP set as SD text from SMILES with a logP property, trains a model from
 * it and checks the model three ways. The first test reads the SD text back and feeds each record
 * both to the trainer and to a cross validator. It then predicts 1-hexanol with only the fourth
 * prediction method weighted and cross-validates. The second test checks that a prediction's
 * atomic increments sum to the prediction itself. The third trains twice, once with the carboxylic
 * acids drawn as carboxylates, and expects identical training results.
 */
package beldetia.calculations.training.logp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import beldetia.calculations.training.CrossValidator;
import beldetia.calculations.training.ValidatorFactory;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * A user's logP training set (an SD file with a logP property) trained into a model, a
 * prediction with it and its leave-one-out cross validation; the built-in set is not part of
 * the build.
 */
public class LogPTrainingTest {

    /**
     * Each entry is a SMILES and its logP value, split apart at the single space; for example
     * "CCC(O)=O 0.33" gives the SMILES CCC(O)=O and the value 0.33.
     */
    private static final String[] SET = {"CCO -0.31", "CCCO 0.25", "CCCCO 0.88", "CCCCCO 1.51",
        "c1ccccc1 2.13", "Cc1ccccc1 2.73", "CCc1ccccc1 3.15", "Oc1ccccc1 1.46", "Cc1ccc(O)cc1 1.94",
        "CC(C)=O -0.24", "CCC(C)=O 0.29", "CCCC(C)=O 0.91", "Clc1ccccc1 2.84", "CCCl 1.43",
        "CCCCCl 2.64", "CCCCCC 3.90", "C1CCCCC1 3.44", "CC(O)=O -0.17", "CCC(O)=O 0.33",
        "CCCCC(O)=O 1.39"};

    @Test
    public void userSetTrainedPredictedAndCrossValidated() throws Exception {
        StringBuilder sdf = new StringBuilder();
        for (String line : SET) {
            Molecule m = MolImporter.importMol(line.split(" ")[0]);
            m.setProperty("logP", line.split(" ")[1]);
            sdf.append(MolExporter.exportToFormat(m, "sdf"));
        }
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer(1);
        // The assertion expects false, so no built-in records join the training and the model
        // rests on the twenty entries alone.
        assertFalse(trainer.addPrimerData());
        CrossValidator<Molecule, double[]> cv = ValidatorFactory.createAtomicContributionBasedCrossValidator(1);
        // Reading the SD text back gives the trainer and the validator the records as a user's
        // file would, with logP as a string property.
        MolImporter in = new MolImporter(new ByteArrayInputStream(sdf.toString().getBytes("UTF-8")));
        for (Molecule m = in.read(); m != null; m = in.read()) {
            trainer.add(m, "logP");
            assertTrue(cv.add(m, Double.parseDouble(m.getProperty("logP"))));
        }
        LogPPredictorImpl predictor = new LogPPredictorImpl();
        // Zero weights for the first three methods and one for the fourth leave only that method
        // in the prediction.
        predictor.setWeightOfMethods(0, 0, 0, 1);
        predictor.setTrainingResults(trainer.getResults());
        // 1-hexanol, measured 2.03
        assertEquals(2.03, predictor.predict(MolImporter.importMol("CCCCCCO")), 0.1);
        assertTrue(cv.validate() > 0.8);
        assertEquals(SET.length, cv.getPrediction().length);
    }

    @Test
    public void atomicIncrementsOfTheTrainedModelAddUpToItsLogP() throws Exception {
        LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer(1);
        for (String line : SET) {
            Molecule m = MolImporter.importMol(line.split(" ")[0]);
            m.setProperty("logP", line.split(" ")[1]);
            trainer.add(m, "logP");
        }
        LogPPredictorImpl predictor = new LogPPredictorImpl();
        predictor.setWeightOfMethods(0, 0, 0, 1);
        predictor.setTrainingResults(trainer.getResults());
        double sum = 0;
        for (double increment : predictor.predictAtomicIncrements(MolImporter.importMol("CCCCCCO"))) {
            sum += increment;
        }
        assertEquals(predictor.predict(MolImporter.importMol("CCCCCCO")), sum, 1e-6);
    }

    @Test
    public void carboxylatesAreTrainedAsTheirAcids() throws Exception {
        double[][] results = new double[2][];
        for (int k = 0; k < 2; k++) {
            LogPTrainer trainer = LogPTrainerFactory.createLogPTrainer(1);
            for (String line : SET) {
                // the second set has the acids drawn as their anions, as in a salt's record
                String smiles = k == 0 ? line.split(" ")[0] : line.split(" ")[0].replace("C(O)=O", "C([O-])=O");
                Molecule m = MolImporter.importMol(smiles);
                m.setProperty("logP", line.split(" ")[1]);
                trainer.add(m, "logP");
            }
            results[k] = trainer.getResults();
        }
        assertArrayEquals(results[0], results[1], 1e-9);
    }
}
