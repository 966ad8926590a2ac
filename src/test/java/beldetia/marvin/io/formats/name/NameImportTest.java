/*
 * Runs name-to-structure conversion through MolImporter's "name" format and checks formula, unique
 * SMILES and the kept name, plus the older converter, error reporting, tab-separated fields, a
 * temporary user dictionary and the licence refusal. Setup for the whole class runs once before
 * any import. The ring tests build von Baeyer and spiro systems straight from locant lists and
 * element numbers and check their formulas or the atom at a given locant.
 */
package beldetia.marvin.io.formats.name;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.NamingTestHome;
import beldetia.struc.Molecule;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Name to structure through the "name" format of MolImporter, behind the licence check: the
 * import runs in the free load/save environment that the licensing grants.
 */
public class NameImportTest {

    @BeforeClass
    public static void home() throws Exception {
        NamingTestHome.init();
    }

    /**
     * The licenseEnvironment option names the environment the licence check runs under; without it
     * the import is refused, as the last test shows.
     */
    public static final String FORMAT = "name:licenseEnvironment=beldetia.marvin.common.swing.modules.FreeLoadSave";

    /**
     * Both molecules are aromatized before unique SMILES are written, so a Kekulé ring from the
     * name still matches an aromatic SMILES such as c1ccncc1 for pyridine; the importer must also
     * keep the input name on the molecule.
     */
    private static void assertStructure(String name, String smiles, String formula) throws Exception {
        Molecule mol = MolImporter.importMol(name, FORMAT);
        assertEquals(name, formula, mol.getFormula());
        Molecule expected = MolImporter.importMol(smiles, "smiles");
        expected.aromatize();
        mol.aromatize();
        assertEquals(name, expected.toFormat("smiles:u"), mol.toFormat("smiles:u"));
        assertEquals(name, mol.getName());
    }

    @Test
    public void systematicAndTrivialNames() throws Exception {
        assertStructure("ethanol", "CCO", "C2H6O");
        assertStructure("2-methylpropan-1-ol", "CC(C)CO", "C4H10O");
        assertStructure("4-hydroxybenzoic acid", "OC(=O)c1ccc(O)cc1", "C7H6O3");
        assertStructure("cyclohexanol", "OC1CCCCC1", "C6H12O");
        assertStructure("butanoic acid", "CCCC(O)=O", "C4H8O2");
        assertStructure("pyridine", "c1ccncc1", "C5H5N");
        assertStructure("ethane-1,2-diol", "OCCO", "C2H6O2");
        assertStructure("hexanedioic acid", "OC(=O)CCCCC(O)=O", "C6H10O4");
        assertStructure("ethyl acetate", "CCOC(C)=O", "C4H8O2");
        assertStructure("Aspirin", "CC(=O)Oc1ccccc1C(O)=O", "C9H8O4");
    }

    @Test
    public void olderGenerationConverter() throws Exception {
        // Appending oldgen selects the older converter; here the plain SMILES text is compared,
        // not the unique one.
        Molecule mol = MolImporter.importMol("2-methylpropan-1-ol", FORMAT + ",oldgen");
        assertEquals("C4H10O", mol.getFormula());
        assertEquals("CC(C)CO", mol.toFormat("smiles"));
    }

    @Test
    public void unknownNameFails() throws Exception {
        try {
            MolImporter.importMol("foobarium", FORMAT);
            fail("an unknown word gave a structure");
        } catch (NameFormatException e) {
            assertEquals("Unknown token: foobarium", e.getMessage());
        }
    }

    @Test
    public void fieldsAndIgnoredErrors() throws Exception {
        // fcount stores the text after the tab as a property named count; ignoreErrors turns a
        // failed name into a molecule instead of an exception.
        MolImporter mi = new MolImporter(new java.io.ByteArrayInputStream(
                "ethanol\t12\nfoobarium\n".getBytes("UTF-8")), FORMAT + ",fcount,ignoreErrors");
        Molecule first = mi.read();
        assertEquals("C2H6O", first.getFormula());
        assertEquals("12", first.getProperty("count"));
        Molecule second = mi.read();
        // The failed line yields zero atoms, keeps its text as the name and carries the exception
        // text under NameImport.EXCEPTION; a third read returns null at end of input.
        assertEquals(0, second.getAtomCount());
        assertEquals("foobarium", second.getName());
        assertEquals("beldetia.naming.n2s.UnknownTokenException: Unknown token: foobarium",
                second.getProperty(NameImport.EXCEPTION));
        assertEquals(null, mi.read());
    }

    @Test
    public void ignoreErrorsBeforeOtherOptions() throws Exception {
        MolImporter mi = new MolImporter(new java.io.ByteArrayInputStream(
                "foobarium\t12\n".getBytes("UTF-8")), FORMAT + ",ignoreErrors,fcount");
        Molecule mol = mi.read();
        assertEquals(0, mol.getAtomCount());
        assertEquals("12", mol.getProperty("count"));
    }

    @Test
    public void userDictionaryAndComponents() throws Exception {
        java.io.File dict = java.io.File.createTempFile("names", ".smi");
        dict.deleteOnExit();
        try (java.io.FileWriter w = new java.io.FileWriter(dict)) {
            // A dictionary line is SMILES, a tab, then the name; the lowercase query below still
            // has to match it.
            w.write("CC(=O)N\tMy Amide\n");
        }
        try {
            // The semicolon separates two components: acetamide C2H5NO plus water H2O give C2H7NO2
            // in two fragments.
            Molecule mol = MolImporter.importMol("my amide; water", FORMAT + ",dict=" + dict.getPath());
            assertEquals("C2H7NO2", mol.getFormula());
            assertEquals(2, mol.getFragCount());
        } finally {
            // The dictionary path stays set after the call, so it is reset in finally; the block
            // below then expects the custom name to be unknown again.
            beldetia.naming.n2s.N2S.resetUserDefineDictionaryPath();
        }
        try {
            MolImporter.importMol("my amide", FORMAT);
            fail("the user dictionary stayed in use");
        } catch (NameFormatException e) {
        }
    }

    @Test
    public void siliconVonBaeyerRingKeepsValence() throws Exception {
        // simpleList(2, 2, 1) gives 2 + 2 + 1 + 2 = 7 ring atoms; all silicon, two bridgeheads
        // with one H and five others with two give H12Si7.
        Molecule mol = new beldetia.naming.n2s.parse.VonBaeyerStr(
                beldetia.naming.n2s.lex.data.LocantList.simpleList(2, 2, 1), 14).getMolPublic();
        assertEquals("H12Si7", mol.getFormula());
    }

    @Test
    public void vonBaeyerRingNumbersItsBridgeheadsOneAndFour() throws Exception {
        beldetia.naming.n2s.parse.VonBaeyerStr ring = new beldetia.naming.n2s.parse.VonBaeyerStr(
                beldetia.naming.n2s.lex.data.LocantList.simpleList(2, 2, 1), 6);
        ring.getMolPublic();
        // Bridgeheads of this ring are locants 1 and 4, each bonded to three ring atoms.
        assertEquals(3, ring.getLocantMap().get("1").getBondCount());
        assertEquals(3, ring.getLocantMap().get("4").getBondCount());
    }

    @Test
    public void twoElementVonBaeyerRingNumbersItsBridge() throws Exception {
        // Here 3 + 2 + 1 + 2 = 8 ring atoms, the one-atom bridge last at locant 8; with elements 6
        // and 7 given, that atom must be carbon.
        beldetia.naming.n2s.parse.VonBaeyerStr ring = new beldetia.naming.n2s.parse.VonBaeyerStr(
                beldetia.naming.n2s.lex.data.LocantList.simpleList(3, 2, 1), 6, 7);
        ring.getMolPublic();
        assertEquals("C", ring.getLocantMap().get("8").getSymbol());
    }

    @Test
    public void twoElementDispiroRingNumbersItsBridge() throws Exception {
        beldetia.naming.n2s.lex.data.LocantList locants = new beldetia.naming.n2s.lex.data.LocantList();
        for (int[] r : new int[][] {{4, 0}, {2, 0}, {4, 8}, {2, 5}}) {
            locants.addLocant(new beldetia.naming.n2s.lex.data.RingNumber(r[0], r[1]));
        }
        beldetia.naming.n2s.parse.MonoCyclicSpiroSytem ring =
                new beldetia.naming.n2s.parse.MonoCyclicSpiroSytem(locants, 6, 7);
        ring.getMolPublic();
        assertEquals("C", ring.getLocantMap().get("14").getSymbol());
    }

    @Test
    public void siliconOxygenVonBaeyerRingReadsItsSilicon() throws Exception {
        Molecule mol = new beldetia.naming.n2s.parse.VonBaeyerStr(
                beldetia.naming.n2s.lex.data.LocantList.simpleList(3, 3, 1), 8, 14).getMolPublic();
        assertEquals("H6O5Si4", mol.getFormula());
    }

    @Test
    public void siliconSpiroRingKeepsValence() throws Exception {
        // simpleList(4, 5) gives 4 + 5 + 1 = 10 atoms; all silicon, the spiro atom with no H and
        // nine others with two give H18Si10.
        Molecule mol = new beldetia.naming.n2s.parse.MonoCyclicSpiroSytem(
                beldetia.naming.n2s.lex.data.LocantList.simpleList(4, 5), 14).getMolPublic();
        assertEquals("H18Si10", mol.getFormula());
    }

    @Test(expected = LicenseException.class)
    public void refusedWithoutLicense() throws MolFormatException {
        // Without the licenseEnvironment option the name format must refuse with a
        // LicenseException.
        MolImporter.importMol("ethanol", "name");
    }
}
