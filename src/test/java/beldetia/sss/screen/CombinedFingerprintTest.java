package beldetia.sss.screen;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.license.LicenseException;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The combined fingerprint start: its structural keys are searched with the structure search,
 * so with no licence it refuses before it reads a molecule.
 */
public class CombinedFingerprintTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesWithoutLicence() throws Exception {
        File keys = tmp.newFile("keys.smarts");
        // The structural keys, one SMARTS per line.
        Files.write(keys.toPath(), "c1ccccc1\n[OX2H]\n".getBytes("UTF-8"));
        File mols = tmp.newFile("mols.smi");
        Files.write(mols.toPath(), "CCO\n".getBytes("UTF-8"));
        try {
            // The key file comes first, then the molecule file.
            CombinedFingerprint.main(new String[] {keys.getPath(), mols.getPath()});
            fail("fingerprinted without a licence");
        } catch (LicenseException e) {
            // Only the licence name is checked, not the whole message.
            assertTrue(e.getMessage().contains("Structure Search"));
        }
    }
}
