package beldetia.naming.n2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.NameImportTest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CAS registry numbers: a number held in the cache gives its structure, also through the name
 * format; one that is neither cached nor can be looked up gives none.
 */
public class CASNumberConverterTest {

    @BeforeClass
    public static void home() throws Exception {
        // The temporary home's cache holds 50-00-0 as C=O.
        NamingTestHome.init();
    }

    @Test
    public void knownAndUnknownNumbers() throws Exception {
        CASNumberConverter cas = new CASNumberConverter();
        // The cached C=O gives CH2O.
        assertEquals("CH2O", cas.convert("50-00-0").getFormula());
        // The name format reaches the same cache, so a CAS number imports as a name does.
        assertEquals("CH2O", MolImporter.importMol("50-00-0", NameImportTest.FORMAT).getFormula());
        // A number that is neither cached nor looked up gives null rather than an exception.
        assertNull(cas.convert("0-00-0"));
    }

    @Test
    public void onlyTheLayoutOfANumberIsACasNumber() {
        // Digits, then two digits, then one digit, joined by hyphens; no hyphens or other group
        // sizes fail.
        assertTrue(CASNumberConverter.isCASNumber("7732-18-5"));
        assertFalse(CASNumberConverter.isCASNumber("7732185"));
        assertFalse(CASNumberConverter.isCASNumber("77-321-85"));
        // Text that is not a CAS number also gives null.
        assertNull(new CASNumberConverter().convert("ethanol"));
    }
}
