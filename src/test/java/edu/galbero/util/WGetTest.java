/*
 * Runs WGet's KEGG and HMDB downloads against a local CompoundWebService. The JVM's http.proxyHost
 * and http.proxyPort are set so that WGet's HTTP requests reach that service, and the old values
 * are restored after the class. The files WGet writes are read back as SD records with CDK's
 * IteratingSDFReader, and the tests check atom and bond counts and data fields. getAllCpds writes
 * to a fixed folder, so those tests create it first and remove it afterwards.
 */
package edu.galbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;

import compoundservice.CompoundWebService;

/** WGet against the compound web services stand-in, reached through the JVM's proxy settings. */
public class WGetTest {

    /**
     * Shared by all tests: the running service, and the proxy settings found before it started so
     * they can be put back.
     */
    private static CompoundWebService service;
    private static String oldHost;
    private static String oldPort;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startService() throws IOException {
        // The port is read back with getPort, not fixed, and becomes the proxy port.
        service = CompoundWebService.start(0);
        oldHost = System.getProperty("http.proxyHost");
        oldPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
    }

    @AfterClass
    public static void stopService() {
        restore("http.proxyHost", oldHost);
        restore("http.proxyPort", oldPort);
        service.stop();
    }

    /**
     * System.setProperty rejects a null value, so a property that was unset before is cleared
     * instead.
     */
    private static void restore(String key, String value) {
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    /** The single record of an SD file. */
    private static IAtomContainer record(File f) throws IOException {
        try (IteratingSDFReader r = new IteratingSDFReader(new FileReader(f),
                DefaultChemObjectBuilder.getInstance())) {
            assertTrue(f + " holds a record", r.hasNext());
            IAtomContainer m = r.next();
            assertFalse(f + " holds one record", r.hasNext());
            return m;
        }
    }

    private static String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
    }

    /**
     * Removes children first, because File.delete fails on a folder that is not empty.
     */
    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null)
            for (File c : in)
                delete(c);
        f.delete();
    }

    @Test
    public void getAllCpdsWritesOneFilePerIdAndGoesOnPastAnUnknownOne() throws IOException {
        // the output folder that getAllCpds names is a relative path here
        File top = new File("C:");
        // If "C:" did not exist, the test created it and removes the whole tree. Otherwise only
        // the output folder is removed.
        boolean made = !top.exists();
        File outDir = new File("C:/Users/researcher/Documents/_RESEARCH/_Data/Raw Data/All KEGG Cpds/KEGG Cpds");
        outDir.mkdirs();
        try {
            File list = tmp.newFile("ids.txt");
            // The unknown C99999 sits between two known IDs, so the loop must go on past it.
            Files.write(list.toPath(), "C00022\nC99999\nC00031\n".getBytes(StandardCharsets.US_ASCII));

            new WGet().getAllCpds(list.getPath());

            IAtomContainer pyruvate = record(new File(outDir, "C00022.sdf"));
            // Six heavy atoms: 3 C and 3 O.
            assertEquals(6, pyruvate.getAtomCount());
            assertEquals("C00022", pyruvate.getProperty("KEGG ID"));
            // A file is still written for the unknown ID, but it holds no structure block.
            assertFalse(text(new File(outDir, "C99999.sdf")).contains("M  END"));
            IAtomContainer glucose = record(new File(outDir, "C00031.sdf"));
            // Glucose has 12 heavy atoms: 6 C and 6 O.
            assertEquals(12, glucose.getAtomCount());
            assertEquals("C00031", glucose.getProperty("KEGG ID"));
        } finally {
            delete(made ? top : outDir);
        }
    }

    @Test
    public void getOneKEGGCpdFindsAKnownCompound() throws IOException {
        String path = tmp.getRoot().getPath() + File.separator;

        // Returns true when the compound was found.
        assertTrue(new WGet().getOneKEGGCpd(path, "C00031", "D-Glucose"));

        IAtomContainer m = record(new File(path + "C00031.sdf"));
        assertEquals(12, m.getAtomCount());
        // 12 bonds: 6 in the ring plus 6 to its substituents.
        assertEquals(12, m.getBondCount());
        // This method stores the ID under "ID" and adds the given name, while getAllCpds and
        // getMolTable use "KEGG ID".
        assertEquals("C00031", m.getProperty("ID"));
        assertEquals("D-Glucose", m.getProperty("NAME"));
    }

    @Test
    public void getOneKEGGCpdReportsAnUnknownCompound() throws IOException {
        String path = tmp.getRoot().getPath() + File.separator;

        // Returns false for an unknown ID, yet still writes a file.
        assertFalse(new WGet().getOneKEGGCpd(path, "C99999", "none"));

        String written = text(new File(path + "C99999.sdf"));
        assertFalse(written.contains("M  END"));
        // The file for the unknown ID still carries the ID field, but no structure.
        assertTrue(written.contains("> <ID>\nC99999"));
    }

    @Test
    public void getOneHMDBCpdFindsAKnownMolecule() throws IOException {
        String path = tmp.getRoot().getPath() + File.separator;

        assertTrue(new WGet().getOneHMDBCpd(path, "HMDB0000190", "L-Lactic acid"));

        IAtomContainer m = record(new File(path + "HMDB0000190.sdf"));
        // L-lactic acid, C3H6O3, has 6 heavy atoms.
        assertEquals(6, m.getAtomCount());
        assertEquals("HMDB0000190", m.getProperty("ID"));
        assertEquals("L-Lactic acid", m.getProperty("NAME"));
    }

    @Test
    public void getMolTableWritesAKnownCompoundAndRefusesAnUnknownOne() throws IOException {
        String path = tmp.getRoot().getPath() + File.separator;
        WGet wget = new WGet();

        // The return value is 1 when the record is written and -1 for an unknown ID.
        assertEquals(1, wget.getMolTable("C00022", path));
        IAtomContainer m = record(new File(path + "C00022.sdf"));
        // Pyruvate's 5 bonds: two C-C, two C=O and one C-O.
        assertEquals(5, m.getBondCount());
        assertEquals("C00022", m.getProperty("KEGG ID"));

        assertEquals(-1, wget.getMolTable("C99999", path));
    }

    @Test
    public void getAllCpdsGoesOnPastAnIdTheServerDoesNotFind() throws IOException {
        File top = new File("C:");
        boolean made = !top.exists();
        File outDir = new File("C:/Users/researcher/Documents/_RESEARCH/_Data/Raw Data/All KEGG Cpds/KEGG Cpds");
        outDir.mkdirs();
        try {
            File list = tmp.newFile("ids.txt");
            // an empty ID is answered with "not found"
            Files.write(list.toPath(), "\nC00031\n".getBytes(StandardCharsets.US_ASCII));
            new WGet().getAllCpds(list.getPath());
            assertEquals(12, record(new File(outDir, "C00031.sdf")).getAtomCount());
        } finally {
            delete(made ? top : outDir);
        }
    }

    @Test
    public void getMolTableReportsAFileError() {
        String missing = tmp.getRoot().getPath() + File.separator + "missing" + File.separator;
        // A folder that does not exist also gives -1, without an exception reaching the caller.
        assertEquals(-1, new WGet().getMolTable("C00022", missing));
    }
}
