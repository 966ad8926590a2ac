package beldetia.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.EmptyUserHome;
import beldetia.struc.Molecule;

/**
 * pKa training: experimental pKa values of a user's set (properties pKaN and IDN) give a
 * correction library that the ionizer then applies, with a leave-one-out model file.
 */
public class PKaTrainingTest {

    @Rule
    public EmptyUserHome tmp = new EmptyUserHome();

    @Test
    public void trainedCorrectionsMoveThePredictionTowardsTheMeasuredValues() throws Exception {
        // Each row holds a SMILES, the measured pKa and the ID. IDs 3, 4 and 6 are the hydroxyl
        // oxygens counted from 1, while getpKa takes a zero-based index.
        String[][] set = {{"CC(O)=O", "4.76", "3"}, {"CCC(O)=O", "4.87", "4"}, {"CCCCC(O)=O", "4.84", "6"}};
        StringBuilder sdf = new StringBuilder();
        for (String[] r : set) {
            Molecule m = MolImporter.importMol(r[0]);
            // The trailing 1 in pKa1 and ID1 is the N of pKaN and IDN, pairing each value with its
            // site.
            m.setProperty("pKa1", r[1]);
            m.setProperty("ID1", r[2]);
            sdf.append(MolExporter.exportToFormat(m, "sdf"));
        }
        File input = tmp.newFile("acids.sdf");
        Files.write(input.toPath(), sdf.toString().getBytes("UTF-8"));
        File model = tmp.newFile("model.txt");
        // This writes the correction library under the training ID and fills the model file.
        pKaTeaching.calculatepKaIncrements(new MolImporter(input.getPath()), "Acids", model.getPath());
        Ionizer ion = new Ionizer();
        ion.setMolecule(MolImporter.importMol("CCCC(O)=O"));
        ion.setCorrectionLibrary("Acids"); // the training ID, whose library is written lowercased
        ion.calculatepKa();
        assertTrue(ion.getCorrectionLibraryAbsolutePath().endsWith("acids.pkadata"));
        // the plain prediction is that of acetic acid (4.76); butyric acid measured 4.82
        assertEquals(4.82, ion.getpKa(4), 0.01);
        // The model file carries the leave-one-out validation.
        assertTrue(new String(Files.readAllBytes(model.toPath()), "UTF-8").contains("leave-one-out"));
    }
}
