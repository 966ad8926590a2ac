package beldetia.naming.document;

import static org.junit.Assert.assertEquals;

import beldetia.license.LicenseException;
import beldetia.naming.n2s.NamingTestHome;

import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text extractor finds SMILES in text by itself; chemical names need the Name to Structure
 * licence, which the extractor does not hold here.
 */
public class ExtractorTest {

    @BeforeClass
    public static void home() throws Exception {
        NamingTestHome.init();
    }

    @Test
    public void findsSmilesInText() throws Exception {
        // A SMILES in the text is found without the Name to Structure licence.
        Extractor extractor = new Extractor(0, false, true);
        extractor.extract(new StringReader("SMILES: Cl.[O-][N+](=O)c1ccc(cc1)C1NCCc2c1[nH]c1ccccc21"));
        assertEquals(1, extractor.hits.size());
        // The hit list is untyped, hence the cast.
        Extractor.Hit hit = (Extractor.Hit) extractor.hits.get(0);
        assertEquals("Cl.[O-][N+](=O)c1ccc(cc1)C1NCCc2c1[nH]c1ccccc21", hit.name);
        // The formula counts both dot-separated parts: the hydrochloride adds H and Cl to
        // C17H15N3O2.
        assertEquals("C17H16ClN3O2", hit.molecule.getFormula());
    }

    @Test(expected = LicenseException.class)
    public void namesNeedTheLicence() throws Exception {
        // A plain chemical name, with no SMILES in the text, is what calls for the licence.
        new Extractor(0, false, true).extract(new StringReader("a solution of ethanol"));
    }
}
