package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import org.junit.Test;

/**
 * The R-group decomposition start: a scaffold with R1 and R2 set as the query asks for the
 * Structure Search licence, which no built-in usage grants to it.
 */
public class RGroupDecompositionTest {

    @Test
    public void refusesWithoutLicence() throws Exception {
        // The CXSMILES labels put R1 on atom 0 and R2 on atom 5, the two "*" atoms.
        Molecule query = MolImporter.importMol("*c1ccc(*)cc1 |$_R1;;;;;_R2;;$|");
        RGroupDecomposition rgd = new RGroupDecomposition();
        // Even the internal search environment grants decomposition no licence.
        rgd.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");
        try {
            rgd.setQuery(query);
            fail("decomposed without a licence");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().contains("Structure Search"));
        }
        // After the refusal, the query keeps its R1 label on atom 0.
        assertEquals(1, query.getAtom(0).getRgroup());
    }
}
