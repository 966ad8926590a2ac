/*
 * Checks licensing with the user home swapped for an empty folder for the whole class, so no
 * installed license is read. Without a license, a feature check throws LicenseException, and
 * LicenseManager keeps the same message. Built-in usages grant a feature only in its named
 * environment. Expiry is judged by calendar day. Conversion maps one license to valid features
 * plus per-environment usages.
 */
package beldetia.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * License checks of licensed features with no license installed, and the rules the checks rest
 * on: built-in usages, expiry and the conversion of licenses into usages.
 */
public class LicenseHandlerTest {

    /**
     * A class rule, so the home is swapped before the first test and restored after the last.
     */
    @ClassRule
    public static EmptyUserHome tmp = new EmptyUserHome();

    @Test
    public void licensedFeatureRefusesWithoutLicense() {
        assertFalse(LicenseManager.isLicensed(LicenseManager.MCES));
        try {
            LicenseHandler.getInstance().checkLicense(LicenseManager.MCES, "SomeLicenseEnvironment");
            fail("MCES ran without a license");
        } catch (LicenseException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for MCES."));
            // The manager keeps the message of the last refusal, the same text the exception
            // carries.
            assertEquals(e.getMessage(), LicenseManager.getLicenseExceptionMessage());
        }
        // With no license, the charge plugin group counts as demo-mode only.
        assertTrue(LicenseHandler.getInstance().isDemoModePluginOnly(LicenseManager.CHARGE_PLUGIN_GROUP));
    }

    @Test
    public void builtInUsagesOnlyForTheirEnvironmentOrClass() {
        LicenseHandler handler = LicenseHandler.getInstance();
        assertTrue(handler.isLicensed("Free Plugin"));
        assertFalse(handler.isDemoModePluginOnly("Free Plugin"));
        // Structure Search is built in only for the internal search environment, so another
        // environment is refused.
        assertTrue(handler.isLicensed("Structure Search", "StructureSearchForInternalMolSearchLicenseEnvironment"));
        assertFalse(handler.isLicensed("Structure Search", "InstantJChemLicenseEnvironment"));
        assertFalse(handler.isLicensed(LicenseManager.HBDA_PLUGIN));
    }

    @Test
    public void expiryIsJudgedByTheExpirationDay() {
        long now = System.currentTimeMillis();
        License license = new License();
        // A license expiring today is not yet expired but is about to expire; two days later it
        // counts as expired.
        license.setExpirationDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)));
        assertFalse(LicenseStateChecker.isExpired(license, now));
        assertTrue(LicenseStateChecker.isAboutToExpire(license, now));
        assertTrue(LicenseStateChecker.isExpired(license, now + 2 * 24L * 3600 * 1000));
        // Never means no expiry at all, so it is neither expired nor about to expire.
        license.setExpirationDate("Never");
        assertFalse(LicenseStateChecker.isExpired(license, now));
        assertFalse(LicenseStateChecker.isAboutToExpire(license, now));
        // A date not in yyyy-MM-dd form counts as expired, even when it lies ahead.
        license.setExpirationDate("31/12/2099");
        assertTrue(LicenseStateChecker.isExpired(license, now));
    }

    @Test
    public void convertedLicenseGrantsIntegratedProductsOnlyToTheirEnvironment() {
        License excel = new License();
        excel.setSoftware("JChem for Excel");
        excel.setExpirationDate("Never");
        HashMap<String, Long> valid = new HashMap<String, Long>();
        HashMap<String, HashMap<String, Long>> usages = new HashMap<String, HashMap<String, Long>>();
        // The Never expiry becomes Long.MAX_VALUE in valid for the software itself and for
        // Structure search. The base product is not granted outright; it appears only in usages,
        // under the integrated product's environment.
        LicenseConverter.convert(excel, valid, usages);
        assertEquals(Long.valueOf(Long.MAX_VALUE), valid.get("JChem for Excel"));
        assertEquals(Long.valueOf(Long.MAX_VALUE), valid.get("Structure search"));
        assertFalse(valid.containsKey("JChem Base"));
        assertTrue(usages.get("JChem Base").containsKey("JChemForExcelLicenseEnvironment"));
    }
}
