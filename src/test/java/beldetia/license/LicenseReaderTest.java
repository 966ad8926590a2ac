/*
 * Tests that license files which are missing, empty, unsigned, unparsable or unverifiable are
 * reported with the expected error code and grant no product. Files are written into the shared
 * temporary folder and passed to `LicenseManager.setLicenseFile` or to
 * `LicenseReader.readLicensesFromFile`. The reader, handler and manager are reached as singletons,
 * so state from an earlier call stays visible through them. Each check therefore inspects what the
 * reader and handler report after the failed call.
 */
package beldetia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Reading license files and reporting what was found. The user home points at an empty temp
 * folder, so no license of the machine is read.
 */
public class LicenseReaderTest {

    /**
     * Static class rule, created once for the whole class, so every test writes into the same root
     * folder. File names must therefore differ between tests.
     */
    @ClassRule
    public static EmptyUserHome tmp = new EmptyUserHome();

    /**
     * `Files.write` with no options creates the file or truncates an existing one. The returned
     * `File` is used for its path in messages and calls.
     */
    private static File write(String name, String content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Builds a one-license document in which licensee, term, expiration and restriction are fixed.
     * Only the software name and the signature vary between tests.
     */
    private static String licenseXml(String software, String signature) {
        return "<Licenses>\n  <License>\n    <Software>" + software + "</Software>\n"
                + "    <Licensee>Test Lab</Licensee>\n    <LicenseTerm>Annual</LicenseTerm>\n"
                + "    <ExpirationDate>2099-12-31</ExpirationDate>\n"
                + "    <Restriction name=\"Server Use\">Allowed</Restriction>\n"
                + "    <Signature>" + signature + "</Signature>\n  </License>\n</Licenses>\n";
    }

    @Test
    public void installedLicenseFileThatFailsVerificationIsReportedAndGrantsNothing() throws IOException {
        // A non-empty signature that fails verification, so the file parses but must be rejected
        // as `INVALID_LICENSE` rather than as a read error.
        File file = write("reactor.cxl", licenseXml("Reactor", "AAECAwQFBgcICQ=="));
        try {
            LicenseManager.setLicenseFile(file.getPath());
            fail("an unverifiable license was accepted");
        } catch (LicenseProcessingException e) {
            assertEquals(LicenseProcessingException.INVALID_LICENSE, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().contains(file.getPath()));
        }
        // After the failed install, Reactor stays unlicensed while the reader still records the
        // path it tried. Nothing is reported for it, and a blank `License` is judged "Invalid".
        assertFalse(LicenseManager.isLicensed(LicenseManager.REACTOR));
        assertTrue(LicenseReader.getInstance().getFullLicensePath().contains(file.getPath()));
        assertEquals("", LicenseReader.getInstance().report());
        assertEquals("License is not found with the given condition.", LicenseReader.report("Reactor", null));
        assertEquals("Invalid", LicenseReader.getInstance().getValidationState(new License()));
        try {
            // The handler's refusal must list where licenses were read from, so the message has to
            // contain the rejected file's path.
            LicenseHandler.getInstance().checkLicense(LicenseManager.REACTOR);
            fail("Reactor ran with an unverifiable license");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for Reactor. Licenses were read from: ")
                    && e.getMessage().contains(file.getPath()));
        }
    }

    @Test
    public void readingFilesReportsWhatIsFound() throws Exception {
        LicenseReader reader = LicenseReader.getInstance();
        // An empty `<Licenses/>` root and a file that does not exist both give an empty result,
        // not an exception. This differs from `setLicenseFile`, which reports a missing file as
        // `NOT_FOUND`.
        assertTrue(reader.readLicensesFromFile(write("empty.cxl", "<Licenses/>").getPath()).isEmpty());
        assertTrue(reader.readLicensesFromFile(new File(tmp.getRoot(), "missing.cxl").getPath()).isEmpty());

        File unsigned = write("unsigned.cxl", licenseXml("JChem Base", ""));
        try {
            reader.readLicensesFromFile(unsigned.getPath());
            fail("an unsigned license was accepted");
        } catch (LicenseProcessingException e) {
            assertEquals(LicenseProcessingException.READ_ERROR, e.getErrorCode());
            assertEquals(LicenseProcessingException.INVALID_LICENSE,
                    ((LicenseProcessingException) e.getCause()).getErrorCode());
        }
        try {
            reader.readLicensesFromFile(write("broken.cxl", "not a license file").getPath());
            fail("a file that is no license file was accepted");
        } catch (LicenseProcessingException e) {
            assertEquals(LicenseProcessingException.READ_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void missingLicenseFileIsReported() {
        String path = new File(tmp.getRoot(), "nowhere.cxl").getPath();
        try {
            LicenseManager.setLicenseFile(path);
            fail("a missing license file was accepted");
        } catch (LicenseProcessingException e) {
            assertEquals(LicenseProcessingException.NOT_FOUND, e.getErrorCode());
            assertEquals(path, e.getPath());
        }
    }
}
