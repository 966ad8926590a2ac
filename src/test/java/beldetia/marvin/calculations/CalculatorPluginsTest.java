/*
 * Runs calculator plugins the way the plugin framework does: parameters as Properties, then
 * setMolecule, then run, then results fetched by type name or formatted by CalculatorPluginOutput.
 * A class rule gives the tests an empty user home, so no license is installed. Plugins that need a
 * license are told to run in the viewer panel's license environment with setLicenseEnvironment
 * before running. Others, such as the elemental analyser, resonance and TPSA plugins, run without
 * it. The last test checks that a licensed plugin with no such environment throws a
 * LicenseException.
 */
package beldetia.marvin.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.EmptyUserHome;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;

import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Calculator plugins run through the plugin framework (parameters, setMolecule, run, results by
 * type) with no license installed: free plugins run for anyone, licensed ones through the grant
 * that the viewer's panel has.
 */
public class CalculatorPluginsTest {

    /** The license environment of the viewer's panel, which the built-in usages grant the plugins. */
    private static final String VIEWER = "beldetia.marvin.view.swing.ViewPanel";

    /**
     * Gives every test of the class a user home with nothing in it, so no license is found there.
     */
    @ClassRule
    public static EmptyUserHome tmp = new EmptyUserHome();

    /**
     * Reads the arguments as key-value pairs in order: params("type", "formula") sets type to
     * formula. An odd count makes kv[i + 1] run past the end and throw, and no arguments give
     * empty Properties.
     */
    private static Properties params(String... kv) {
        Properties p = new Properties();
        for (int i = 0; i < kv.length; i += 2) {
            p.setProperty(kv[i], kv[i + 1]);
        }
        return p;
    }

    /**
     * Sets the molecule, requires run to succeed, and formats the result stored under the empty
     * type name at index 0. Callers set parameters first, so the same plugin can be run again
     * after new parameters.
     */
    private static String run(CalculatorPlugin plugin, String smiles) throws Exception {
        plugin.setMolecule(MolImporter.importMol(smiles));
        assertTrue(plugin.run());
        return plugin.getResultAsString("", 0, plugin.getResult("", 0));
    }

    @Test
    public void elementalAnalysis() throws Exception {
        ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
        // With z set to 8, the atomcount type counts oxygens, as the header "Atom count (O)"
        // shows: benzoic acid has 2. precision 2 prints values with two decimals.
        plugin.setParameters(params("type", "mass,formula,composition,atomcount", "precision", "2", "z", "8"));
        plugin.setMolecule(MolImporter.importMol("OC(=O)c1ccccc1"));
        assertTrue(plugin.run());
        // The mass of C7H6O2 must be correct within half a hundredth.
        assertEquals(122.12, ((Double) plugin.getResult("mass", 0)).doubleValue(), 0.005);
        assertEquals("C7H6O2", plugin.getResult("formula", 0));
        assertEquals(2, ((Integer) plugin.getResult("atomcount", 0)).intValue());
        CalculatorPluginOutput out = new CalculatorPluginOutput(plugin);
        assertEquals("Mass\tFormula\tComposition\tAtom count (O)", out.getHeader());
        // Composition is given as mass percentages: carbon 7 × 12.011 = 84.08 of 122.12 is 68.85%.
        // The fields follow the type order and are tab-separated like the header.
        assertEquals("122.12\tC7H6O2\tC (68.85%), H (4.95%), O (26.2%)\t2", out.getResult(null));
    }

    @Test
    public void pluginsAreCreatedByClassName() throws Exception {
        // create loads the plugin by its class name; a name with no class behind it throws a
        // PluginException with the message checked below.
        CalculatorPlugin plugin = CalculatorPlugin.create(ElementalAnalyserPlugin.class.getName(), null);
        plugin.setParameters(params("type", "formula"));
        // The plugin is run through Calculator.runPlugin instead of setMolecule and run, and gives
        // the formula of pyridine.
        beldetia.marvin.Calculator.runPlugin(plugin, MolImporter.importMol("c1ccncc1"));
        assertEquals("C5H5N", plugin.getResult("formula", 0));
        try {
            CalculatorPlugin.create("beldetia.marvin.calculations.NoSuchPlugin", null);
            fail("created a plugin of no class");
        } catch (PluginException e) {
            assertEquals("Plugin class not found: beldetia.marvin.calculations.NoSuchPlugin", e.getMessage());
        }
    }

    @Test
    public void unknownResultTypeIsRefused() {
        try {
            // setParameters checks the type list itself, so density, which is not a result type of
            // the analyser, is refused before any molecule is set; only the start of the message
            // is checked.
            new ElementalAnalyserPlugin().setParameters(params("type", "mass,density"));
            fail("an unknown type was taken");
        } catch (PluginException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid type: density"));
        }
    }

    @Test
    public void resonance() throws Exception {
        ResonancePlugin plugin = new ResonancePlugin();
        // With symfilter false, the pentadienyl cation gives three resonance forms: the charge on
        // either end carbon or on the middle carbon.
        plugin.setParameters(params("symfilter", "false"));
        plugin.setMolecule(MolImporter.importMol("C=CC=C[CH2+]"));
        assertTrue(plugin.run());
        // A TreeSet sorts the SMILES, so the comparison does not depend on the order the plugin
        // returns them in.
        java.util.Set<String> smiles = new java.util.TreeSet<String>();
        for (beldetia.struc.Molecule m : plugin.getStructures()) {
            smiles.add(m.toFormat("smiles"));
        }
        assertEquals("[C=CC=C[CH2+], C=C[CH+]C=C, [CH2+]C=CC=C]", smiles.toString());
        plugin.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(plugin.run());
        // Ethanol has no other resonance form, so only the input structure is counted.
        assertEquals(1, plugin.getStructureCount());
    }

    @Test
    public void structuralFrameworks() throws Exception {
        StructuralFrameworksPlugin plugin = new StructuralFrameworksPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // For the benzylated paracetamol, bmf keeps the two rings and the CH2 between them, writes
        // every atom as a saturated carbon, and drops the acetamide and hydroxy groups.
        plugin.setParameters(params("type", "bmf", "format", "smiles"));
        assertEquals("C1CCCCC1CC1CCCCC1", run(plugin, "CC(=O)Nc1ccc(O)cc1Cc1ccccc1"));
        plugin.setParameters(params("type", "cssr", "format", "smiles"));
        // Bicyclooctane has three two-carbon bridges between its bridgeheads; each pair of bridges
        // closes a six-membered ring, which gives three rings.
        assertEquals("C1CCCCC1.C1CCCCC1.C1CCCCC1", run(plugin, "C1CC2CCC1CC2"));
        plugin.setParameters(params("type", "mcs", "format", "smiles"));
        // Ethylbenzene is a single fragment, so run throws a PluginException before the helper's
        // assertTrue is reached.
        try {
            run(plugin, "c1ccccc1CC");
            fail("MCS of one fragment");
        } catch (PluginException e) {
            assertEquals("MCS needs two fragments", e.getMessage());
        }
    }

    /** Parameters set again without a type take effect on the next run. */
    @Test
    public void frameworksFollowParametersSetWithoutAType() throws Exception {
        StructuralFrameworksPlugin plugin = new StructuralFrameworksPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "bmf", "format", "smiles"));
        // bmf keeps one framework per fragment: cyclohexane stays, and cyclopropylmethylbenzene
        // becomes C1CCCCC1CC1CC1.
        assertEquals("C1CCCCC1.C1CCCCC1CC1CC1", run(plugin, "C1CCCCC1.c1ccccc1CC1CC1"));
        // These Properties hold only lfout, yet the output is still SMILES of the bmf type; with
        // lfout true only the framework of the larger fragment, 10 atoms against 6, is left.
        plugin.setParameters(params("lfout", "true"));
        assertEquals("C1CCCCC1CC1CC1", run(plugin, "C1CCCCC1.c1ccccc1CC1CC1"));
    }

    @Test
    public void tetrahedralStereoisomers() throws Exception {
        StereoisomerPlugin plugin = new StereoisomerPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // CC(O)C(C)Cl has two tetrahedral centres, carbons 1 and 3, which gives 2 × 2 = 4 isomers.
        plugin.setParameters(params("stereoisomerism", "tetrahedral"));
        plugin.setMolecule(MolImporter.importMol("CC(O)C(C)Cl"));
        assertTrue(plugin.run());
        assertEquals(4, plugin.getStereoisomerCount());
        java.util.Set<String> smiles = new java.util.TreeSet<String>();
        for (beldetia.struc.Molecule m : plugin.getStereoisomers()) {
            smiles.add(m.toFormat("smiles"));
        }
        // The sorted set holds the four combinations of @ and @@ at the two centres.
        assertEquals("[C[C@@H](O)[C@@H](C)Cl, C[C@@H](O)[C@H](C)Cl, C[C@H](O)[C@@H](C)Cl, C[C@H](O)[C@H](C)Cl]",
                     smiles.toString());
    }

    /** With no parameters set, both kinds of stereoisomers are generated. */
    @Test
    public void stereoisomersWithoutParameters() throws Exception {
        StereoisomerPlugin plugin = new StereoisomerPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // 2-butene has no tetrahedral centre; its 2 isomers are the two configurations of the
        // double bond, so double bonds are handled even with no parameters set.
        plugin.setMolecule(MolImporter.importMol("CC=CC"));
        assertTrue(plugin.run());
        assertEquals(2, plugin.getStereoisomerCount());
    }

    @Test
    public void stereoisomersOfDoubleBondsAndMesoForms() throws Exception {
        // Pairs of SMILES and expected counts. Tartaric acid has two centres, but two of its 2 × 2
        // = 4 combinations are the same meso form, which leaves 3.
        String[][] cases = {{"CC=CC", "2"}, {"OC(=O)C(O)C(O)C(O)=O", "3"}};
        for (String[] c : cases) {
            StereoisomerPlugin plugin = new StereoisomerPlugin();
            plugin.setLicenseEnvironment(VIEWER);
            plugin.setParameters(params("stereoisomerism", "both"));
            plugin.setMolecule(MolImporter.importMol(c[0]));
            assertTrue(plugin.run());
            // The SMILES is the assertion message, so a failure names its case.
            assertEquals(c[0], Integer.parseInt(c[1]), plugin.getStereoisomerCount());
        }
    }

    @Test
    public void topologyAnalysis() throws Exception {
        TopologyAnalyserPlugin plugin = new TopologyAnalyserPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "ringCount,aromaticRingCount,chiralCenterCount,wienerIndex"));
        plugin.setMolecule(MolImporter.importMol("CC(O)C(=O)O"));
        assertTrue(plugin.run());
        // Fields follow the type order. The Wiener index sums the bond distances over all pairs of
        // heavy atoms; for the six atoms of lactic acid the pairs from atoms 0, 1, 2, 3 and 4 add
        // 11 + 6 + 8 + 2 + 2 = 29. Its one chiral centre is carbon 1.
        assertEquals("0\t0\t1\t29", new CalculatorPluginOutput(plugin).getResult(null));
        plugin.setMolecule(MolImporter.importMol("CC1CCC(C)CC1"));
        assertTrue(plugin.run());
        assertEquals("1\t0\t2\t62", new CalculatorPluginOutput(plugin).getResult(null));
    }

    /** The heavy atoms at the distance that the size option gives, from the atom asked for. */
    @Test
    public void distanceCountOfAnAtom() throws Exception {
        TopologyAnalyserPlugin plugin = new TopologyAnalyserPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // size 1 asks for the heavy atoms one bond away.
        plugin.setParameters(params("type", "distanceCount", "size", "1"));
        plugin.setMolecule(MolImporter.importMol("CC(O)C(=O)O"));
        assertTrue(plugin.run());
        assertEquals("1", new CalculatorPluginOutput(plugin).getResult(null));
        // Atom 1 of CC(O)C(=O)O is bonded to carbon 0, oxygen 2 and carbon 3, which gives 3.
        assertEquals(3, plugin.getResult("distanceCount", 1));
    }

    /** Ring results list each ring's atoms, not the array's identity. */
    @Test
    public void ringsOfNaphthalene() throws Exception {
        TopologyAnalyserPlugin plugin = new TopologyAnalyserPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "rings,ringCount"));
        plugin.setMolecule(MolImporter.importMol("c1ccc2ccccc2c1"));
        assertTrue(plugin.run());
        // Naphthalene's atoms are numbered in SMILES order, and its two rings share atoms 3 and 8.
        // Ring atoms are separated by ";" and rings by a space, and the ring count follows after a
        // tab.
        assertEquals("0;1;2;3;8;9 3;4;5;6;7;8\t2", new CalculatorPluginOutput(plugin).getResult(null));
        // no rings: the empty first field keeps its column
        plugin.setMolecule(MolImporter.importMol("CCC"));
        assertTrue(plugin.run());
        assertEquals("\t0", new CalculatorPluginOutput(plugin).getResult(null));
    }

    /** Ethyl with the R-group R1 = methyl, chlorine or hydroxy, as an RGfile. */
    private static final String RGFILE = "$MDL  REV  1\n$MOL\n$HDR\n\n\n\n$END HDR\n$CTAB\n"
        + "  3  2  0  0  0  0            999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.5400    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.3100    1.3300    0.0000 R#  0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n"
        + "M  LOG  1   1   0   0   >0\nM  RGP  1   3   1\nM  END\n$END CTAB\n$RGP\n  1\n"
        + member("C") + member("Cl") + member("O") + "$END RGP\n";

    /**
     * Builds one R-group member as a one-atom CTAB block, with an attachment point on that atom.
     * The element symbol is padded to the three columns of the atom line: "C" becomes "C  " and
     * "Cl" becomes "Cl ".
     */
    private static String member(String element) {
        return "$CTAB\n  1  0  0  0  0  0            999 V2000\n"
            + "    0.0000    0.0000    0.0000 " + (element + "   ").substring(0, 3) + " 0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  APO  1   1   1\nM  END\n$END CTAB\n";
    }

    @Test
    public void markushEnumeration() throws Exception {
        MarkushEnumerationPlugin plugin = new MarkushEnumerationPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // With type structures, each enumerated molecule is fetched in turn with getNextStructure
        // until it returns null.
        plugin.setParameters(params("type", "structures"));
        plugin.setMolecule(MolImporter.importMol(RGFILE));
        assertTrue(plugin.run());
        StringBuilder sb = new StringBuilder();
        for (beldetia.struc.Molecule m = plugin.getNextStructure(); m != null; m = plugin.getNextStructure()) {
            sb.append(m.toFormat("smiles")).append(' ');
        }
        // Methyl, chlorine and hydroxy as R1 on the ethyl give propane, chloroethane and ethanol,
        // in member order.
        assertEquals("CCC CCCl CCO ", sb.toString());
        // With type count, the same file is enumerated again and only its 3 structures are
        // counted.
        plugin.setParameters(params("type", "count"));
        plugin.setMolecule(MolImporter.importMol(RGFILE));
        assertTrue(plugin.run());
        assertEquals("3", plugin.getResultAsString("count", 0, plugin.getResult("count", 0)));
    }

    @Test
    public void refractivity() throws Exception {
        RefractivityPlugin plugin = new RefractivityPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "refractivity,increments"));
        plugin.setMolecule(MolImporter.importMol("c1ccccc1"));
        assertTrue(plugin.run());
        // Benzene's molar refractivity, then six equal increments, one per carbon, separated by
        // ";".
        assertEquals("26.54\t3.43;3.43;3.43;3.43;3.43;3.43", new CalculatorPluginOutput(plugin).getResult(null));
    }

    @Test
    public void ionCharges() throws Exception {
        IonChargePlugin plugin = new IonChargePlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("pH", "7", "precision", "2"));
        plugin.setMolecule(MolImporter.importMol("CC(=O)O"));
        assertTrue(plugin.run());
        String[] acetate = new CalculatorPluginOutput(plugin).getResult(null).split(";");
        // If the fields follow atom order, fields 2 and 3 are the two oxygens of CC(=O)O, which
        // must carry equal charges.
        assertEquals(acetate[2], acetate[3]);
        // New parameters set pH 2.5, a min-percent of 10 and accumulated charges; glycine's
        // charges result is then an array of two values.
        plugin.setParameters(params("pH", "2.5", "min-percent", "10", "charge-type", "accumulated"));
        plugin.setMolecule(MolImporter.importMol("NCC(=O)O"));
        assertTrue(plugin.run());
        assertEquals(2, ((double[]) plugin.getResult("charges", 0)).length);
    }

    @Test
    public void protonationOfGlycine() throws Exception {
        pKaPlugin pka = new pKaPlugin();
        pka.setLicenseEnvironment(VIEWER);
        pka.setParameters(params("precision", "2"));
        pka.setMolecule(MolImporter.importMol("NCC(=O)O"));
        assertTrue(pka.run());
        String[] values = new CalculatorPluginOutput(pka).getResult(null).split(";");
        // The two values are checked with a tolerance of one unit each: the first near 9.6 and the
        // fifth near 2.3.
        assertEquals(9.6, Double.parseDouble(values[0]), 1);
        assertEquals(2.3, Double.parseDouble(values[4]), 1);
        MajorMicrospeciesPlugin ms = new MajorMicrospeciesPlugin();
        ms.setLicenseEnvironment(VIEWER);
        ms.setParameters(params("pH", "7.4"));
        ms.setMolecule(MolImporter.importMol("NCC(=O)O"));
        assertTrue(ms.run());
        // At pH 7.4 the major microspecies of glycine is the zwitterion.
        assertEquals("[NH3+]CC(=O)[O-]", ms.getMajorMicrospecies().toFormat("smiles"));
        HBDAPlugin hbda = new HBDAPlugin();
        hbda.setLicenseEnvironment(VIEWER);
        hbda.setParameters(params("type", "acceptorcount,donorcount", "pH", "7.4"));
        hbda.setMolecule(MolImporter.importMol("NCC(=O)O"));
        assertTrue(hbda.run());
        // The acceptor count 2 and the donor count 1, in type order.
        assertEquals("2\t1", new CalculatorPluginOutput(hbda).getResult(null));
    }

    /** With basic values only, the header has no leading empty column and lines up with the row. */
    @Test
    public void basicpKaColumnsLineUpWithTheirHeader() throws Exception {
        pKaPlugin pka = new pKaPlugin();
        pka.setLicenseEnvironment(VIEWER);
        Properties p = params("type", "basic", "nb", "2");
        // The same Properties object configures both the plugin and its output, so the output
        // knows the type and nb values.
        pka.setParameters(p);
        pka.setMolecule(MolImporter.importMol("NCC(=O)O"));
        assertTrue(pka.run());
        pKaPluginOutput out = new pKaPluginOutput();
        out.setPlugin(pka);
        out.setParameters(p);
        // The output columns are the plugin's own result types.
        out.setOutputParameters(pka.getResultTypes());
        assertEquals("bpKa1\tbpKa2\tatoms", out.getHeader());
        // split with limit -1 keeps trailing empty fields, so three columns are counted even when
        // values are empty, one per header name.
        assertEquals(3, out.getResult(null).split("\t", -1).length);
    }

    /** In distribution mode the text result lists the microspecies, the major one first. */
    @Test
    public void microspeciesDistributionAsText() throws Exception {
        MajorMicrospeciesPlugin plugin = new MajorMicrospeciesPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        Properties p = params("msdistr", "true", "pH", "7");
        plugin.setParameters(p);
        plugin.setMolecule(MolImporter.importMol("NCC(=O)O"));
        assertTrue(plugin.run());
        MajorMicrospeciesPluginOutput out = new MajorMicrospeciesPluginOutput();
        out.setPlugin(plugin);
        out.setParameters(p);
        // The species are joined with ".", as in a multi-fragment SMILES.
        String[] species = out.getResult(null).split("\\.");
        assertEquals(4, species.length);
        assertEquals("[NH3+]CC(=O)[O-]", species[0]);
    }

    @Test
    public void isoelectricPointOfAminoAcids() throws Exception {
        IsoelectricPointPlugin plugin = new IsoelectricPointPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // With step 1, the charge distribution covers pH 0 to 14 in whole units, which gives 15
        // points.
        plugin.setParameters(params("step", "1"));
        String[] smiles = {"NC(CC(O)=O)C(O)=O", "NCC(O)=O", "NCCCCC(N)C(O)=O", "CC(O)=O"};
        double[] pI = {2.77, 5.97, 9.74, Double.NaN};
        for (int i = 0; i < smiles.length; i++) {
            plugin.setMolecule(MolImporter.importMol(smiles[i]));
            assertTrue(plugin.run());
            // JUnit's double assertEquals counts NaN as equal to NaN, so acetic acid must give
            // NaN. Aspartic acid, glycine and lysine must lie within 0.3 of 2.77, 5.97 and 9.74.
            assertEquals(smiles[i], pI[i], ((Double) plugin.getResult("pI", 0)).doubleValue(), 0.3);
        }
        // acetic acid: from neutral to -1 over the pH 0 to 14 grid, never positive
        double[][] distr = (double[][]) plugin.getResult("chargedistr", 0);
        // The distribution belongs to the last molecule run, acetic acid. Row 0 has one entry per
        // pH, and row 1 is read as the charge at pH 0 and at pH 14.
        assertEquals(15, distr[0].length);
        assertEquals(0, distr[1][0], 0.01);
        assertEquals(-1, distr[1][14], 0.01);
    }

    @Test
    public void electronicPropertiesOfPhenol() throws Exception {
        ChargePlugin charge = new ChargePlugin();
        OrbitalElectronegativityPlugin oen = new OrbitalElectronegativityPlugin();
        PolarizabilityPlugin pol = new PolarizabilityPlugin();
        HuckelAnalysisPlugin huckel = new HuckelAnalysisPlugin();
        MSAPlugin msa = new MSAPlugin();
        for (CalculatorPlugin p : new CalculatorPlugin[] {charge, oen, pol, huckel, msa}) {
            p.setLicenseEnvironment(VIEWER);
            // Only the Hückel plugin gets a type; the others run with empty parameters.
            p.setParameters(p == huckel ? params("type", "electrondensity") : params());
            p.setMolecule(MolImporter.importMol("c1ccccc1O"));
            // The plugin's class name is the assertion message.
            assertTrue(p.getClass().getName(), p.run());
        }
        // Atom 6 of c1ccccc1O is the oxygen and atom 0 is a ring carbon.
        assertTrue(charge.getTotalCharge(6) < charge.getTotalCharge(0));
        // The sigma orbital electronegativity of the oxygen must exceed that of carbon 1.
        assertTrue(oen.getSigmaOEN(6) > oen.getSigmaOEN(1));
        // with no type given, the default atomic and molecular values are calculated
        assertTrue(pol.getMolPolarizability() > pol.getPolarizability(0));
        // the hydroxy group gives pi electrons to its ortho and para carbons
        assertTrue(huckel.getElectronDensity(0) > huckel.getElectronDensity(1));
        // Phenol's surface area must be above 100.
        assertTrue(msa.getSurfaceArea() > 100);
    }

    /** Formal charge labels of the major microspecies sit on their own atoms of the input. */
    @Test
    public void formalChargeLabelsOfAZwitterionWithExplicitHydrogens() throws Exception {
        ChargePlugin plugin = new ChargePlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "atomicformalcharge", "pH", "7.4"));
        plugin.setMolecule(MolImporter.importMol("[H]OC(=O)C([H])([H])N([H])[H]"));
        assertTrue(plugin.run());
        beldetia.struc.Molecule m = plugin.getResultMolecule();
        // The atoms are numbered 0 H, 1 O, 2 C, 3 O, 4 C, 5 and 6 H, 7 N, 8 and 9 H. The hydroxy
        // oxygen 1 gets -1 and nitrogen 7 gets +1, while hydrogen 8 gets no label.
        assertEquals("-1", m.getAtom(1).getExtraLabel());
        assertEquals("1", m.getAtom(7).getExtraLabel());
        assertEquals("", m.getAtom(8).getExtraLabel());
    }

    /** In 3D mode with no type the molecular polarizability is given. */
    @Test
    public void polarizabilityIn3DWithDefaultTypes() throws Exception {
        PolarizabilityPlugin plugin = new PolarizabilityPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // geom3D is set with no type.
        plugin.setParameters(params("geom3D", "true"));
        plugin.setMolecule(MolImporter.importMol("c1ccccc1O"));
        assertTrue(plugin.run());
        // The text result is one number, the molecular polarizability.
        assertTrue(Double.parseDouble(new CalculatorPluginOutput(plugin).getResult(null)) > 5);
    }

    @Test
    public void caffeineAndUracilWithTheirAromaticCarbonyls() throws Exception {
        ChargePlugin plugin = new ChargePlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setMolecule(MolImporter.importMol("Cn1cnc2c1c(=O)n(C)c(=O)n2C"));
        // The plugin's error message is the assertion message, so a failed run shows its reason;
        // atom 7 is the oxygen of the first carbonyl.
        assertTrue(plugin.getErrorMessage(), plugin.run());
        assertTrue(plugin.getTotalCharge(7) < -0.2);
        pKaPlugin pka = new pKaPlugin();
        pka.setLicenseEnvironment(VIEWER);
        // Atom 7 of this SMILES is the nitrogen between carbonyl carbons 1 and 5.
        pka.setMolecule(MolImporter.importMol("O=C1C=CNC(=O)N1"));
        assertTrue(pka.run());
        // the imide N-H of uracil, measured 9.45
        assertEquals(9.5, pka.getpKa(7, pKaPlugin.ACIDIC), 0.5);
    }

    @Test
    public void polarSurfaceOfNitrobenzene() throws Exception {
        TPSAPlugin plugin = new TPSAPlugin();
        // The TPSA plugin runs with no license environment.
        plugin.setMolecule(MolImporter.importMol("[O-][N+](=O)c1ccccc1"));
        assertTrue(plugin.getErrorMessage(), plugin.run());
        // nitro N 11.68 and two O= 17.07 of the published table
        assertEquals(45.82, plugin.getTPSA(), 0.005);
    }

    @Test
    public void surfaceAreaCountsTheHydrogens() throws Exception {
        MSAPlugin plugin = new MSAPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(plugin.run());
        // The area of ethanol with implicit hydrogens, compared below with the same molecule
        // written with explicit ones.
        double implicit = plugin.getSurfaceArea();
        plugin.setMolecule(MolImporter.importMol("[H]OC([H])([H])C([H])([H])[H]"));
        assertTrue(plugin.run());
        // The two areas agree within 1, so implicit hydrogens are included in the surface.
        assertEquals(plugin.getSurfaceArea(), implicit, 1);
    }

    /** The documented "vanderwaals,solvent" gives each its own area. */
    @Test
    public void vanDerWaalsAndSolventSurfaceAreasTogether() throws Exception {
        MSAPlugin plugin = new MSAPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "vanderwaals"));
        plugin.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(plugin.run());
        double vanDerWaals = plugin.getVDWSA();
        plugin.setParameters(params("type", "vanderwaals,solvent"));
        plugin.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(plugin.run());
        // The van der Waals area from the combined run matches the one from the run with that type
        // alone, within 1.
        assertEquals(vanDerWaals, ((Double) plugin.getResult("vanderwaals", 0)).doubleValue(), 1);
        // The solvent-accessible area must exceed the van der Waals area by more than 50.
        assertTrue(((Double) plugin.getResult("solvent", 0)).doubleValue() > vanDerWaals + 50);
    }

    @Test
    public void huckelAnalysisOfAcroleinTakesTheOxygen() throws Exception {
        HuckelAnalysisPlugin plugin = new HuckelAnalysisPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "electrondensity,pienergy"));
        plugin.setMolecule(MolImporter.importMol("C=CC=C"));
        assertTrue(plugin.run());
        // The pi energy of butadiene is kept to compare with acrolein, which has the same shape.
        double butadiene = plugin.getTotalPiEnergy();
        plugin.setMolecule(MolImporter.importMol("C=CC=O"));
        assertTrue(plugin.run());
        // Atom 3 of C=CC=O is the oxygen, whose pi electron density must exceed 1.2.
        assertTrue(plugin.getElectronDensity(3) > 1.2);
        assertTrue(Math.abs(plugin.getTotalPiEnergy() - butadiene) > 0.5);
    }

    @Test
    public void huckelAnalysisOfEthanolWithoutPiElectrons() throws Exception {
        HuckelAnalysisPlugin plugin = new HuckelAnalysisPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // the default order, then the options pane's charge density, with the eigenvalues
        for (Properties p : new Properties[] {params(), params("type", "chargedensity,eigenvalue")}) {
            plugin.setParameters(p);
            plugin.setMolecule(MolImporter.importMol("CCO"));
            assertTrue(plugin.run());
            // no value on any atom, as on the atoms outside the pi system of phenol
            assertEquals("", plugin.getResultMolecule().getAtom(2).getExtraLabel());
        }
        // The eigenvalue property of the last run lists no values, and the warning gives the
        // reason.
        assertEquals("[]", plugin.getResultMolecule().getProperty("eigenvalue"));
        assertEquals("No delocalizable bonds found.", plugin.getWarningMessage());
    }

    @Test
    public void partitioningAndPolarSurface() throws Exception {
        logPPlugin logp = new logPPlugin();
        logp.setLicenseEnvironment(VIEWER);
        logp.setParameters(params("precision", "2"));
        logp.setMolecule(MolImporter.importMol("c1ccccc1O"));
        assertTrue(logp.run());
        // logPTrue of phenol must lie within 0.5 of 1.5.
        assertEquals(1.5, ((Double) logp.getResult("logPTrue", 0)).doubleValue(), 0.5);
        logDPlugin logd = new logDPlugin();
        logd.setLicenseEnvironment(VIEWER);
        logd.setParameters(params("pH", "7.4"));
        logd.setMolecule(MolImporter.importMol("CC(=O)O"));
        assertTrue(logd.run());
        // Acetic acid is mostly ionized at pH 7.4, so its logD must be below -1.
        assertTrue(logd.getlogD() < -1);
        TPSAPlugin tpsa = new TPSAPlugin();
        tpsa.setMolecule(MolImporter.importMol("c1ccccc1O"));
        assertTrue(tpsa.run());
        // The hydroxy oxygen is phenol's only polar atom, so its contribution is the whole 20.23.
        assertEquals(20.23, tpsa.getTPSA(), 0.005);
    }

    /** The logP increment labels of a molecule with explicit hydrogens sit on their own atoms. */
    @Test
    public void logPIncrementLabelsWithExplicitHydrogens() throws Exception {
        logPPlugin logp = new logPPlugin();
        logp.setLicenseEnvironment(VIEWER);
        logp.setParameters(params("type", "increments"));
        logp.setMolecule(MolImporter.importMol("[H]OC(=O)C([H])([H])N([H])[H]"));
        assertTrue(logp.run());
        beldetia.struc.Molecule m = logp.getResultMolecule();
        // the carboxyl carbon and the CH2, as for glycine written without hydrogens
        assertEquals("-0.10", m.getAtom(2).getExtraLabel());
        assertEquals("-0.20", m.getAtom(4).getExtraLabel());
    }

    @Test
    public void tautomersOfHydroxypyridine() throws Exception {
        TautomerizationPlugin plugin = new TautomerizationPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "count"));
        plugin.setMolecule(MolImporter.importMol("Oc1ccccn1"));
        assertTrue(plugin.run());
        // 2-Hydroxypyridine gives 2 tautomers.
        assertEquals(2, ((Integer) plugin.getResult("count", 0)).intValue());
    }

    @Test
    public void conformerIn3D() throws Exception {
        ConformerPlugin plugin = new ConformerPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        // Asks for at most 5 conformer structures.
        plugin.setParameters(params("type", "structure", "maxconformers", "5"));
        plugin.setMolecule(MolImporter.importMol("OC1CCCCC1"));
        assertTrue(plugin.run());
        assertTrue(plugin.getConformerCount() >= 1);
        assertEquals(3, plugin.getConformer(0).getDim());
        // Each conformer has a finite energy, here checked on the first one.
        assertTrue(Double.isFinite(plugin.getEnergy(0)));
    }

    /** The validity check runs with hydrogen bonds asked for, too. */
    @Test
    public void validConformerCheckWithHydrogenBonds() throws Exception {
        ConformerPlugin plugin = new ConformerPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("type", "hasvalidconformer", "hbonds", "true"));
        plugin.setMolecule(MolImporter.importMol("OCCO"));
        assertTrue(plugin.run());
        // With hbonds true, ethylene glycol still has a valid conformer.
        assertEquals(Boolean.TRUE, plugin.getResult("hasvalidconformer", 0));
    }

    @Test
    public void geometryOfEthanol() throws Exception {
        GeometryPlugin plugin = new GeometryPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("precision", "2"));
        plugin.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(plugin.run());
        // the default types are calculated, on the lowest energy conformer of the 2D input
        assertTrue(Double.isFinite(plugin.getDreidingEnergy()));
        assertTrue(plugin.getMinimalProjectionArea() < plugin.getMaximalProjectionArea());
        // New parameters ask only for the distance between atoms "1,3", and the molecule is set
        // again before the run.
        plugin.setParameters(params("type", "distance", "atoms", "1,3"));
        plugin.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(plugin.run());
        // The distance must be 2.4 within 0.1.
        assertEquals(2.4, ((Double) plugin.getResult("distance", 0)).doubleValue(), 0.1);
    }

    @Test
    public void predictorOfAUserTraining() throws Exception {
        // The trainer combines SVD fitting, a full matrix sized to the model's parameter count,
        // and the model itself.
        beldetia.calculations.training.AtomicContributionBasedTrainer trainer =
            new beldetia.calculations.training.AtomicContributionBasedTrainer(
                new beldetia.calculations.training.SVDFitting(),
                new beldetia.calculations.training.FullMatrix(
                    beldetia.calculations.training.AtomicContributionBasedTrainingModel.PARAMETERCOUNT),
                new beldetia.calculations.training.AtomicContributionBasedTrainingModel());
        for (String smiles : new String[] {"CC", "CCC", "CCCCC", "CCO", "CCCO", "CCCCO", "OCCO"}) {
            beldetia.struc.Molecule m = MolImporter.importMol(smiles);
            // The target is the number of "C" characters: "OCCO" keeps "CC", which gives 2, and
            // "CCCCO" gives 4.
            m.setProperty("carbons", String.valueOf(smiles.replaceAll("[^C]", "").length()));
            trainer.add(m, "carbons");
        }
        // The results are saved under the training id "carbons", which the predictor then looks up
        // through trainingid.
        trainer.saveResults("general", "carbons");
        PredictorPlugin plugin = new PredictorPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("trainingid", "carbons"));
        plugin.setMolecule(MolImporter.importMol("CCCCCCO"));
        assertTrue(plugin.run());
        // The predictor's first result type is read; hexanol has 6 carbons, which must be
        // predicted within 0.01.
        assertEquals(6, ((Double) plugin.getResult(plugin.getResultTypes()[0], 0)).doubleValue(), 0.01);
        plugin.setParameters(params("trainingid", "nosuchtraining"));
        // An unknown training id makes run return false instead of throwing.
        assertFalse(plugin.run());
    }

    @Test
    public void alignmentOfTwoFragments() throws Exception {
        AlignmentPlugin plugin = new AlignmentPlugin();
        plugin.setLicenseEnvironment(VIEWER);
        plugin.setParameters(params("confcount", "3", "mode", "0"));
        // Two fragments, benzyl alcohol and benzylamine, are aligned.
        plugin.setMolecule(MolImporter.importMol("c1ccccc1CO.c1ccccc1CN"));
        assertTrue(plugin.run());
        assertEquals(2, plugin.getResultMolecule().getFragCount());
        assertEquals(3, plugin.getResultMolecule().getDim());
        // The volume Tanimoto must be above 0.5 and at most 1.
        assertTrue(plugin.getVolumeTanimoto() > 0.5 && plugin.getVolumeTanimoto() <= 1);
    }

    /** The command line's search: the first conformation is kept, comparing the next needs 3D Alignment. */
    @Test
    public void conformationSearchNeedsTheAlignmentLicense() throws Exception {
        org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        beldetia.struc.Molecule m = MolImporter.importMol("CCCCO");
        // Hydrogens are added and 3D coordinates made before the search.
        m.hydrogenize(true);
        m.clean(3, null);
        ConformationPlugin finder = new ConformationPlugin();
        finder.setInputMolecule(m);
        finder.setFf(new beldetia.marvin.modelling.mm.mmff94.MMFF94());
        beldetia.marvin.modelling.newmd.MD md = new beldetia.marvin.modelling.newmd.MD(
            new beldetia.marvin.modelling.newmd.MDSettings(), m);
        // The molecular dynamics run supplies the structures the search compares.
        finder.setStructureStream(md);
        try {
            finder.run();
            fail("conformations compared without a 3D Alignment license");
        } catch (LicenseException e) {
            // Only the start of the message is checked.
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for 3D Alignment"));
        } finally {
            // The finally block stops the dynamics and removes the named file whether or not the
            // run threw.
            md.exit();
            new java.io.File("debugTrajctory.sdf").delete();
        }
    }

    /** A cancel during the search stops it before the next conformation is compared (which needs 3D Alignment). */
    @Test
    public void conformationSearchStopsOnAnExternalCancel() throws Exception {
        final beldetia.struc.Molecule m = MolImporter.importMol("CCCCO");
        m.hydrogenize(true);
        m.clean(3, null);
        final beldetia.marvin.modelling.util.CancellerImpl cancel = new beldetia.marvin.modelling.util.CancellerImpl(false);
        ConformationPlugin finder = new ConformationPlugin();
        finder.setInputMolecule(m);
        finder.setFf(new beldetia.marvin.modelling.mm.mmff94.MMFF94());
        finder.setCanceller(cancel);
        // The stream yields two clones of the molecule, and its next sets the canceller before
        // returning each one, so the cancel is raised when the first conformation is taken.
        finder.setStructureStream(new beldetia.marvin.modelling.struc.ConformationStream(
                java.util.Arrays.asList(m.cloneMolecule(), m.cloneMolecule()).iterator()) {
            public beldetia.struc.Molecule next() {
                cancel.set();
                return super.next();
            }
        });
        try {
            // run returns false without throwing a LicenseException, so it stops before any
            // comparison.
            assertFalse(finder.run());
        } finally {
            new java.io.File("debugTrajctory.sdf").delete();
        }
    }

    @Test
    public void dynamicsFramesAndNames() throws Exception {
        MolecularDynamicsPlugin md = new MolecularDynamicsPlugin();
        md.setLicenseEnvironment(VIEWER);
        // 200 steps with a sampling interval of 2.
        md.setParameters(params("stepno", "200", "samplinginterval", "2"));
        md.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(md.run());
        assertTrue(md.getStructureCount() > 1);
        // getStructures holds exactly as many frames as getStructureCount reports.
        assertEquals(md.getStructureCount(), md.getStructures().length);
        // Each frame is three-dimensional.
        assertEquals(3, md.getStructure(1).getDim());
        IUPACNamingPlugin naming = new IUPACNamingPlugin();
        // The naming plugin is given the sketch panel's license environment instead of the
        // viewer's.
        naming.setLicenseEnvironment("beldetia.marvin.sketch.swing.SketchPanel");
        naming.setParameters(params("type", "preferred"));
        naming.setMolecule(MolImporter.importMol("CCCO"));
        assertTrue(naming.run());
        assertEquals("propan-1-ol", naming.getPreferredIUPACName());
    }

    /** With a sampling start, the frames after the first are still one interval (20 steps) apart. */
    @Test
    public void dynamicsFramesAfterASamplingStart() throws Exception {
        MolecularDynamicsPlugin md = new MolecularDynamicsPlugin();
        md.setLicenseEnvironment(VIEWER);
        // savestart 5 is added to the same 200 steps and interval of 2.
        md.setParameters(params("stepno", "200", "samplinginterval", "2", "savestart", "5"));
        md.setMolecule(MolImporter.importMol("CCO"));
        assertTrue(md.run());
        double[] steps = new double[3];
        for (int i = 0; i < steps.length; i++) {
            // Each frame's comment reads "MD Step" and a number; the prefix is removed and the
            // rest parsed.
            steps[i] = Double.parseDouble(md.getStructure(i).getComment().replace("MD Step", "").trim());
        }
        // A delta of 0 requires exactly 20 steps between consecutive frames.
        assertEquals(20, steps[1] - steps[0], 0);
        assertEquals(20, steps[2] - steps[1], 0);
    }

    @Test
    public void licensedPluginRefusesOutsideTheViewer() throws Exception {
        // No license environment is set, so nothing grants this licensed plugin its license.
        StructuralFrameworksPlugin plugin = new StructuralFrameworksPlugin();
        plugin.setParameters(params("type", "bmf"));
        plugin.setMolecule(MolImporter.importMol("c1ccccc1CC"));
        try {
            plugin.run();
            fail("Structural Frameworks Plugin ran without a license");
        } catch (LicenseException e) {
            // The message must name the plugin whose license is missing.
            assertTrue(e.getMessage(), e.getMessage().startsWith("No valid license found for Structural Frameworks Plugin"));
        }
    }
}
