/*
 * Drives the structurecheck command line with a temporary home and no license. Two SMILES records
 * are written once per class. Checking or fixing with named checkers must fail with a license
 * exception and leave the run unfinished, while an empty configuration lets every record through
 * to the output in the requested format. It also covers the long configuration switch, the help
 * text for -h and for an unknown switch, and the bundled solvent list being in unique SMILES.
 */
package beldetia.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.EmptyUserHome;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The structurecheck command line with no license installed.
 */
public class StructureCheckTest {

    @ClassRule
    public static EmptyUserHome tmp = new EmptyUserHome();

    private static File input;

    @BeforeClass
    public static void input() throws IOException {
        input = tmp.newFile("in.smi");
        // The acetate anion and ethanol with water: one charged record and one with two fragments.
        Files.write(input.toPath(), "CC(=O)[O-]\nCCO.O\n".getBytes("UTF-8"));
    }

    @Test
    public void checkingAndFixingRefuseWithoutLicense() throws IOException {
        String out = new File(tmp.getRoot(), "refused.smi").getPath();
        for (String[] args : new String[][] {
                {input.getPath(), "-c", "moleculecharge..solvent", "-o", out},
                {input.getPath(), "-c", "moleculecharge->neutralize", "-x", "-o", out}}) {
            StructureCheck check = new StructureCheck();
            try {
                check.run(args);
                fail("Structure Checker ran without a license");
            } catch (LicenseException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for Structure Checker."));
            }
            assertFalse(check.isDone());
        }
    }

    @Test
    public void withoutCheckersEachStructureIsWrittenInTheGivenFormat() throws IOException {
        File out = new File(tmp.getRoot(), "out.sdf");
        StructureCheck check = new StructureCheck();
        // An empty -c string means no checkers, which the run accepts without a license; -x and -f
        // sdf still pass each record through.
        check.run(new String[] {input.getPath(), "-c", "", "-x", "-f", "sdf", "-o", out.getPath()});
        assertTrue(check.isDone());
        MolImporter importer = new MolImporter(out.getPath());
        Molecule acetate = importer.read();
        Molecule ethanolInWater = importer.read();
        importer.close();
        // Both records come out as they were read: the charge kept, and the water still a second
        // fragment.
        assertEquals("C2H3O2-", acetate.getFormula());
        assertEquals(2, ethanolInWater.getFragCount());
        assertFalse(check.isErrorOccured());
    }

    @Test
    public void theLongConfigSwitchIsTakenAsMinusC() throws IOException {
        File out = new File(tmp.getRoot(), "long.smi");
        StructureCheck check = new StructureCheck();
        // --config with an empty string must act as -c: no help, a finished run and one SMILES
        // line per input record.
        check.run(new String[] {input.getPath(), "--config", "", "-o", out.getPath()});
        assertFalse(check.isHelpPrinted());
        assertTrue(check.isDone());
        assertEquals(2, Files.readAllLines(out.toPath()).size());
    }

    @Test
    public void helpForTheHelpSwitchOrAnUnknownOne() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // Standard output is redirected to collect the help text and is put back in finally, even
        // when an assertion fails.
        System.setOut(new PrintStream(text));
        try {
            // The second switch is not one the command knows, so it must print the help just as -h
            // does.
            for (String[] args : new String[][] {{"-h"}, {input.getPath(), "--discard-scan-erros"}}) {
                StructureCheck check = new StructureCheck();
                check.run(args);
                assertTrue(check.isHelpPrinted());
                assertFalse(check.isDone());
            }
        } finally {
            System.setOut(stdout);
        }
        assertTrue(text.toString().contains("structurecheck [input file(s)/string(s)] -c <config file/string> [options]"));
    }

    @Test
    public void solventsAreListedInTheUniqueSmilesTheCheckerComparesWith() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/beldetia/checkers/resource/solvents.smiles"), "UTF-8"));
        String line;
        int count = 0;
        while ((line = reader.readLine()) != null) {
            // Each line must equal its own unique SMILES export, the form the solvent checker
            // compares with.
            assertEquals(line, MolImporter.importMol(line).toFormat("smiles:u"));
            count++;
        }
        reader.close();
        assertTrue(count > 20);
    }
}
