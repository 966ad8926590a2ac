package beldetia.calculations.training.solubility;

import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.license.EmptyUserHome;
import beldetia.license.LicenseException;

/**
 * The solubility descriptors run the charge, H-bond, surface area and microspecies plugins, so
 * without a license they are refused.
 */
public class SolubilityTest {

    /**
     * Each test gets a home with no license installed, so the plugins that the descriptors run are
     * refused.
     */
    @Rule
    public EmptyUserHome tmp = new EmptyUserHome();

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
