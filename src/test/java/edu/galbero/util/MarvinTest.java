/*
 * Runs Marvin's SD-file readers on a two-record file (ethanol, then acetic acid) that is written
 * fresh before each test, and its SMILES-to-line converter. SMILES results are checked through the
 * formula that MolImporter derives from them, so any valid spelling passes.
 */
package edu.galbero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import edu.galbero.datastructures.Compound;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MarvinTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Path of the SD file that writeFile creates before each test.
     */
    private String sdf;

    /** Ethanol, then acetic acid, each with the data fields the readers look for. */
    static String sdFile() {
        String ethanol = "ethanol\n  test\n\n"
                + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n"
                + "  2  3  1  0  0  0  0\n"
                + "M  END\n";
        String acetic = "acetic acid\n  test\n\n"
                + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2990    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.5981    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2990    2.2500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n"
                + "  2  3  1  0  0  0  0\n"
                + "  2  4  2  0  0  0  0\n"
                + "M  END\n";
        return ethanol + fields("702", "C00469", "Ethanol", "HMDB00108") + "$$$$\n"
                + acetic + fields("176", "C00033", "Acetate", "HMDB00042") + "$$$$\n";
    }

    /**
     * NAME and Name carry the same value, and SOURCE holds the HMDB ID.
     */
    private static String fields(String cid, String kegg, String name, String hmdb) {
        return "> <PUBCHEM_COMPOUND_CID>\n" + cid + "\n\n"
                + "> <KEGG_CID>\n" + kegg + "\n\n"
                + "> <NAME>\n" + name + "\n\n"
                + "> <SOURCE>\n" + hmdb + "\n\n"
                + "> <Name>\n" + name + "\n\n";
    }

    @Before
    public void writeFile() throws Exception {
        File f = tmp.newFile("cpds.sdf");
        Files.write(f.toPath(), sdFile().getBytes(StandardCharsets.UTF_8));
        sdf = f.getPath();
    }

    private static String formulaOf(String smiles) throws Exception {
        return MolImporter.importMol(smiles).getFormula();
    }

    @Test
    public void smilesReadersKeepTheLastRecord() throws Exception {
        Marvin m = new Marvin();
        // Of the two records, only the last one (acetic acid) is returned.
        String smiles = m.getSMILES(sdf);
        assertEquals("C2H4O2", formulaOf(smiles));
        // Two tab-separated SMILES, the second equal to what getSMILES returns.
        String[] both = m.getBothSMILES(sdf).split("\t");
        assertEquals(2, both.length);
        assertEquals("C2H4O2", formulaOf(both[0]));
        assertEquals(smiles, both[1]);
        String line = m.getCpdSFM(sdf);
        // KEGG ID, SMILES, formula and a mass starting 60.0, with the name as the last field.
        assertTrue(line, line.startsWith("C00033\t" + smiles + "\tC2H4O2\t60.0"));
        assertTrue(line, line.endsWith("\tAcetate"));
        // printNames yields an empty string for this file.
        assertEquals("", m.printNames(sdf));
    }

    @Test
    public void compoundLoadersReadEveryRecord() throws Exception {
        // IDs come from PUBCHEM_COMPOUND_CID, and both records are loaded in file order.
        ArrayList<Compound> pubchem = new Marvin().getChemsynthesisCpds(sdf);
        assertEquals(2, pubchem.size());
        assertEquals("702", pubchem.get(0).getId());
        assertEquals("C2H6O", pubchem.get(0).getFormula());
        // Ethanol's mass of about 46.07 is derived from the structure.
        assertEquals(46.07, pubchem.get(0).getMIMW(), 0.01);
        assertEquals("176", pubchem.get(1).getId());
        ArrayList<Compound> hmdb = new Marvin().getHMDBCpds(sdf);
        // The HMDB loader takes the ID from the SOURCE field.
        assertEquals("HMDB00042", hmdb.get(1).getId());
        assertEquals("C2H4O2", hmdb.get(1).getFormula());
    }

    @Test
    public void metaboliteLineFromSmiles() {
        Marvin m = new Marvin();
        String line = m.getMetaboliteCpds("OC(=O)CC(O)(CC(O)=O)C(O)=O");
        // SMILES, formula and mass, separated by commas.
        String[] f = line.split(",");
        assertEquals("OC(=O)CC(O)(CC(O)=O)C(O)=O", f[0]);
        assertEquals("C6H8O7", f[1]);
        assertEquals(192.12, Double.parseDouble(f[2]), 0.01);
        // Unparsable SMILES gives an empty string instead of a line.
        assertEquals("", m.getMetaboliteCpds("C1CC(=O"));
    }
}
