/*
 * Checks that three naming tools throw LicenseException, each with a message naming the feature it
 * needs: a document extractor over plain text, a CSV annotator built from input and output paths,
 * and an SGML annotator run on a file. The CSV and SGML tests also check that no output file holds
 * a result. NamingTestHome.init runs once before any test, and input files are written to a
 * temporary folder shared by the whole class.
 */
package beldetia.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import beldetia.naming.n2s.NamingTestHome;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The document tools convert the names they find through licensed features; with no licence they
 * refuse before they write a result.
 */
public class NamingToolsTest {

    /**
     * As a ClassRule the folder is created once before the tests and removed after all of them, so
     * its files are shared between tests.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void home() throws Exception {
        NamingTestHome.init();
    }

    /**
     * Writes text to the named file in the shared folder, replacing any earlier content;
     * try-with-resources closes the writer, so the text is on disk before a tool reads it.
     */
    private static File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    @Test
    public void documentExtractorRefusesWithoutLicence() throws Exception {
        DocumentExtractor doc = new DocumentExtractor(new StringReader("Ethanol and CCO were mixed."));
        try {
            doc.processPlainText();
            fail("documents were read without a licence");
        } catch (LicenseException e) {
            // Passing the message as the assertion text shows it in the failure if the prefix
            // differs.
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for Document to Structure."));
        }
    }

    @Test
    public void csvAnnotatorRefusesWithoutLicence() throws Exception {
        File in = write("in.csv", "1,2,3,4,5,6,x,ethanol\n");
        File out = new File(tmp.getRoot(), "out.csv");
        try {
            // The test expects the constructor itself to throw, so no other call follows.
            new CsvAnnotator(new String[] {in.getPath(), out.getPath()});
            fail("names were converted without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for Name to Structure."));
        }
        // File.length is 0 for a missing file as well as an empty one, so this passes whether the
        // output was never created or left empty.
        assertEquals(0, out.length());
    }

    @Test
    public void sgmlAnnotatorRefusesWithoutLicence() throws Exception {
        File in = write("t.sgml", "<doc><p>We used ethanol.</p></doc>\n");
        try {
            new SGMLAnnotator().run(new String[] {in.getPath()});
            fail("a document was annotated without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for Document to Structure."));
        }
        // The test takes t_annot.sgml as the annotator's output name and requires that it was
        // never created.
        assertTrue(!new File(tmp.getRoot(), "t_annot.sgml").exists());
    }
}
