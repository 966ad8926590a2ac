/*
 * Runs the name export module directly: name(smiles, format) creates the module, opens it with the
 * format options, sets the licence environment, converts a molecule imported from SMILES and trims
 * the result. assertName adds a round trip. It reads the name back through the name import with
 * the same environment, aromatizes both molecules and compares unique SMILES, so a name that
 * parses to a different structure fails. home prepares NamingTestHome once for the class. The
 * other tests pin single names, the traditional and numbering options, and the exceptions for a
 * missing licence or an unsupported group.
 */
package beldetia.marvin.io.formats.name;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.name.nameexport.IUPACNamer;
import beldetia.naming.n2s.NamingTestHome;
import beldetia.struc.Molecule;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Structure to name through the "name" export module, as the naming plugin runs it: behind the
 * licence check, in the free load/save environment that the licensing grants. Each name is read
 * back through the name import to the same structure.
 */
public class NameExportTest {

    /**
     * A class name used as the licence environment for both the export and the name import; it is
     * passed only as a string.
     */
    private static final String ENV = "beldetia.marvin.common.swing.modules.FreeLoadSave";

    @BeforeClass
    public static void home() throws Exception {
        NamingTestHome.init();
    }

    private static String name(String smiles) throws Exception {
        return name(smiles, "name");
    }

    private static String name(String smiles, String format) throws Exception {
        // The module is always created for "name" and then opened with the full format string, so
        // options such as "name:t" reach it through open.
        MolExportModule mod = MFileFormatUtil.createExportModule("name");
        mod.open(format);
        ((Licensable) mod).setLicenseEnvironment(ENV);
        // convert returns an Object that is cast to String; trim drops the trailing line end.
        return ((String) mod.convert(MolImporter.importMol(smiles, "smiles"))).trim();
    }

    private static void assertName(String smiles, String expected) throws Exception {
        String name = name(smiles);
        assertEquals(smiles, expected, name);
        // The environment goes to the name import as a format option, so the read-back runs under
        // the same licence setting.
        Molecule back = MolImporter.importMol(name, "name:licenseEnvironment=" + ENV);
        Molecule mol = MolImporter.importMol(smiles, "smiles");
        // Aromatizing both sides makes Kekulé and aromatic forms of the same ring compare equal,
        // and "smiles:u" makes the comparison independent of atom order.
        back.aromatize();
        mol.aromatize();
        // The name is the failure message, so a failure shows which name parsed to the wrong
        // structure.
        assertEquals(name, mol.toFormat("smiles:u"), back.toFormat("smiles:u"));
    }

    @Test
    public void namesReadBackToTheirStructures() throws Exception {
        assertName("CC(C)C", "2-methylpropane");
        assertName("CC(C)CO", "2-methylpropan-1-ol");
        assertName("OCCO", "ethane-1,2-diol");
        assertName("OC(=O)CCCCC(=O)O", "hexanedioic acid");
        assertName("CCOC(C)=O", "ethyl acetate");
        assertName("CCOC(=O)c1ccc(O)cc1", "ethyl 4-hydroxybenzoate");
        assertName("CC(=O)CC(C)C", "4-methylpentan-2-one");
        assertName("CC(C)N", "propan-2-amine");
        assertName("CNCC(C)C", "N,2-dimethylpropan-1-amine");
        assertName("OC(=O)c1ccc(O)cc1", "4-hydroxybenzoic acid");
        assertName("OC1CCCCC1", "cyclohexanol");
        assertName("Cc1ccccn1", "2-methylpyridine");
        assertName("ClCCc1ccc(O)cc1", "4-(2-chloroethyl)phenol");
        assertName("C=CCc1ccc(O)cc1", "4-(prop-2-en-1-yl)phenol");
        assertName("C=CC(C)=O", "but-3-en-2-one");
        assertName("C#C", "acetylene");
    }

    @Test
    public void ringSystemsAndGroupsAreNamedByTheirNamers() throws Exception {
        assertEquals("bicyclo[2.2.1]heptane", name("C1CC2CCC1C2"));
        assertEquals("spiro[4.5]decane", name("C1CCC2(CC1)CCCC2"));
        assertEquals("1,2,3,4-tetrahydronaphthalene", name("C1CCc2ccccc2C1"));
        assertEquals("1,3-benzoxazole", name("c1ccc2ocnc2c1"));
        assertEquals("1,3-dioxolane", name("C1COCO1"));
        assertEquals("phenoxybenzene", name("c1ccccc1Oc1ccccc1"));
        assertEquals("2-(acetyloxy)benzoic acid", name("CC(=O)Oc1ccccc1C(=O)O"));
        assertEquals("N,N'-dimethylurea", name("CNC(=O)NC"));
    }

    @Test
    public void quinazolineIsNumberedFromItsNitrogen() throws Exception {
        assertEquals("4-chloroquinazoline", name("Clc1ncnc2ccccc12"));
    }

    @Test
    public void etherAndSulfanylPrefixesOfRingsAreBracketed() throws Exception {
        assertEquals("4-(cyclohexyloxy)phenol", name("Oc1ccc(cc1)OC1CCCCC1"));
        assertEquals("4-(phenylsulfanyl)benzoic acid", name("OC(=O)c1ccc(cc1)Sc1ccccc1"));
    }

    @Test
    public void monovalentMetalCationCitesItsCharge() throws Exception {
        assertEquals("copper(1+) chloride", name("[Cu+].[Cl-]"));
    }

    @Test
    public void theOneCarbonAcylGroupIsFormyl() throws Exception {
        assertEquals("formyl chloride", name("O=CCl"));
    }

    @Test
    public void chargeSeparatedSulfinateKeepsItsCharge() throws Exception {
        assertEquals("methanesulfinate", name("C[S+]([O-])[O-]"));
    }

    @Test
    public void numberingAndCitationRules() throws Exception {
        // a substituent ring cites its hydroxy as prefix
        assertEquals("N-(4-hydroxyphenyl)acetamide", name("CC(=O)Nc1ccc(O)cc1"));
        // three carboxy groups: none of their carbons in the chain
        assertEquals("2-hydroxypropane-1,2,3-tricarboxylic acid", name("OC(=O)CC(O)(CC(=O)O)C(=O)O"));
        // the bond closing the ring counts with its higher locant
        assertEquals("cycloocta-1,3,5,7-tetraene", name("C1=CC=CC=CC=C1"));
        assertEquals("hexachlorobenzene", name("ClC1=C(Cl)C(Cl)=C(Cl)C(Cl)=C1Cl"));
        assertEquals("2-(4-methylcyclohex-3-en-1-yl)propan-2-ol", name("CC1=CCC(CC1)C(C)(C)O"));
        assertEquals("calcium diacetate", name("[Ca+2].[O-]C(=O)C.[O-]C(=O)C"));
    }

    @Test
    public void isotopesAreCitedBeforeTheirSkeleton() throws Exception {
        assertEquals("(13C)methane", name("[13CH4]"));
        assertEquals("(2H1)methane", name("[2H]C"));
        assertEquals("(1-13C)ethanol", name("C[13CH2]O"));
        assertEquals("dichloro(2H2)methane", name("[2H]C([2H])(Cl)Cl"));
        // where all else ties, the isotope takes the lowest locant
        assertEquals("(1-13C)butane", name("CCC[13CH3]"));
    }

    @Test
    public void traditionalNamesComeFromTheDictionaries() throws Exception {
        // With "name:t" a dictionary name is used where one exists, otherwise the systematic name,
        // as with propan-1-ol.
        assertEquals("acetone", name("CC(C)=O", "name:t"));
        assertEquals("propan-1-ol", name("CCCO", "name:t"));
        try {
            // "name:common" has no systematic fallback and throws NoCommonName when the dictionary
            // has no entry.
            name("CCCO", "name:common");
            fail("a common name was made up");
        } catch (IUPACNamer.NoCommonName e) {
            // only the dictionary gives common names
        }
    }

    @Test
    public void numberingOptionGivesTheLocantsAsAtomMaps() throws Exception {
        Molecule mol = MolImporter.importMol("OC(=O)c1ccc(O)cc1", "smiles");
        // "+numbering" writes each atom's locant as its atom map; importing the SMILES again makes
        // the maps readable per atom.
        Molecule numbered = MolImporter.importMol(
                MolExporter.exportToFormat(mol, "smiles:+numbering"), "smiles");
        // the ring is numbered from the carbon that bears the carboxy group, the hydroxy at 4
        for (int i = 0; i < numbered.getAtomCount(); i++) {
            int locant = numbered.getAtom(i).getAtomMap();
            if (locant == 1 || locant == 4) {
                // Collects the symbols of neighbours without a map (map 0), that is, atoms outside
                // the numbered ring.
                String outside = "";
                for (int k = 0; k < numbered.getAtom(i).getLigandCount(); k++) {
                    if (numbered.getAtom(i).getLigand(k).getAtomMap() == 0) {
                        outside += numbered.getAtom(i).getLigand(k).getSymbol();
                    }
                }
                // Locant 1 must carry only the carboxy carbon and locant 4 only the hydroxy
                // oxygen, so the ring is numbered from the acid carbon.
                assertEquals(locant == 1 ? "C" : "O", outside);
            }
        }
        // Deleting every character except ":" leaves one colon per mapped atom; the reference
        // string has six, so exactly the six ring atoms must carry maps.
        assertEquals("O=C(O)[c:1]1[cH:2][cH:3][c:4](O)[cH:5][cH:6]1".replaceAll("[^:]", "").length(),
                numbered.toFormat("smiles").replaceAll("[^:]", "").length());
    }

    @Test
    public void refusedWithoutLicenceAndUnsupportedStructuresFail() throws Exception {
        try {
            // MolExporter sets no licence environment here, so the module must refuse.
            MolExporter.exportToFormat(MolImporter.importMol("CCO", "smiles"), "name");
            fail("named without a licence");
        } catch (LicenseException e) {
            // the licence check stays in force
        }
        try {
            // Acetic anhydride needs the group C(=O)OC=O as a prefix, which the namer reports with
            // UnsupportedError and this exact message.
            name("CC(=O)OC(C)=O");
            fail("an anhydride was named");
        } catch (IUPACNamer.UnsupportedError e) {
            assertEquals("group C(=O)OC=O cited as prefix", e.getMessage());
        }
    }
}
