/*
 * Runs the Supergraph command-line entry and its constructor on structures read from class-path
 * resources, capturing standard output and error to see what each run prints. A run with no
 * arguments prints help. An R-group file is refused with a license message and no molecule output,
 * while a plain SMILES file is labelled without any license. Position variation and repeating
 * units make the constructor throw LicenseException, and a structure naming an undefined R-group
 * throws SupergraphException instead of the license refusal.
 */
package beldetia.enumeration.supergraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Supergraph start: its help, and a Markush structure refused without a Markush Search
 * license (no built-in usage grants one); a structure that cannot be expanded is refused first.
 */
public class SupergraphTest {

    /**
     * Gives each test a fresh folder for the files handed to main, and deletes it when the test
     * ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs main and returns what it printed as {stdout, stderr}. The streams are swapped for the
     * whole JVM, so they are put back in finally even when main throws; without that, later tests
     * would print into these buffers.
     */
    private static String[] run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream o = System.out, e = System.err;
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            Supergraph.main(args);
        } finally {
            System.setOut(o);
            System.setErr(e);
        }
        return new String[] {out.toString(), err.toString()};
    }

    @Test
    public void mainHelpsAndRefusesWithoutLicense() throws Exception {
        // With no arguments, main prints its usage text to standard output.
        String[] r = run();
        assertTrue(r[0], r[0].contains("combination of IPGROWSA"));

        // main takes a file path, so the class-path resource is first copied into the temporary
        // folder.
        File f = tmp.newFile("rgroup.mol");
        Files.copy(getClass().getResourceAsStream("/beldetia/enumeration/rgroup.mol"), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        r = run("IPGROW", f.getPath());
        assertTrue(r[1], r[1].contains("No valid license found for Markush Search"));
        // The refusal comes before any output, so no molecule element is written.
        assertFalse(r[0], r[0].contains("<molecule"));
        assertFalse(new Supergraph().isLicensed());

        // a structure without Markush features needs no license: each atom gets its labels
        File plain = tmp.newFile("plain.smi");
        // Ethanol has no Markush features, so this run is not refused and writes the labelled
        // atoms to standard output.
        Files.write(plain.toPath(), "CCO\n".getBytes("US-ASCII"));
        r = run("IR", plain.getPath());
        assertTrue(r[0], r[0].contains("<label dictRef=\"SG\" value=\"I:2 R:3 \"/>"));
    }

    @Test
    public void positionVariationAndRepeatingUnitAreExpanded() throws Exception {
        // These names have no leading slash, so they resolve relative to this class's package
        // rather than the enumeration folder.
        for (String f : new String[] {"position.mol", "repeating.mol"}) {
            Molecule mol = new MolImporter(getClass().getResourceAsStream(f)).read();
            try {
                // Either feature must make the constructor ask for the Markush Search license, so
                // reaching fail means the structure was accepted as given.
                new Supergraph(mol);
                fail(f + " taken as it is");
            } catch (LicenseException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Markush Search"));
            }
        }
    }

    @Test
    public void unexpandableStructureIsRefusedFirst() throws Exception {
        RgMolecule rg = (RgMolecule) new MolImporter(
                getClass().getResourceAsStream("/beldetia/enumeration/rgroup.mol")).read();
        // Points atom 6 at R5, which the structure does not define.
        rg.getAtom(6).setRgroup(5);
        try {
            new Supergraph(rg);
            fail("a Markush structure with an undefined R-group was taken");
        } catch (SupergraphException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No definition of R-group R5"));
        }
        // The static check returns the same message as a string instead of throwing, so a
        // structure can be tested without being constructed.
        assertEquals("No definition of R-group R5", Supergraph.errorInSupergraphRepresentation(rg));
    }
}
