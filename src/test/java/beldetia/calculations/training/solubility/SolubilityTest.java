package beldetia.calculations.training.solubility;

import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.license.LicenseManager;

/**
 * The solubility descriptors run the charge, H-bond, surface area and microspecies plugins, so
 * without a license they are refused.
 */
public class SolubilityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String userHome;

    @Before
    public void emptyHome() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        LicenseManager.refresh();
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", userHome);
        LicenseManager.refresh();
    }

    @Test
    public void descriptorsNeedTheChargePluginLicense() throws Exception {
        try {
            new Solubility().getDescriptors(MolImporter.importMol("CCO"));
            fail("calculated without a license");
        } catch (LicenseException e) {
            // the charge plugin is licensed, and no built-in usage grants it to this class
        }
    }
}
