/*
 * Runs the structure-based calculators on small molecules, made from SMILES or from atoms placed
 * by hand, and compares their results with hand-checked numbers or with each other. Most tests
 * give a molecule to a calculator with setMolecule, call its calc method, and only then read the
 * matching getters. The licensed calculators must first throw LicenseException and work only after
 * setLicenseEnvironment is given the alignment class name. Atom indices in the assertions follow
 * the atom order of the SMILES strings.
 */
package beldetia.calculations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.ClassRule;
import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.license.EmptyUserHome;
import beldetia.license.LicenseException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * The calculations that stand on the molecule core alone: elemental analysis, stereo
 * recognition and wedge correction, the licensed stereochemistry, valence check and polar groups.
 */
public class CalculationsTest {

    /**
     * As a class rule it is set up once around the whole class, so every test, the license checks
     * included, runs inside it.
     */
    @ClassRule
    public static EmptyUserHome tmp = new EmptyUserHome();

    /**
     * Imports a SMILES string and cleans it in two dimensions, so stereo recognition and the other
     * calculators get coordinates; Geometry later reports 2 as the input dimension of such a
     * molecule.
     */
    private static Molecule mol(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.clean(2, null);
        return m;
    }

    @Test
    public void elementalAnalysis() throws Exception {
        ElementalAnalyser ea = new ElementalAnalyser();
        ea.setMolecule(mol("C[C@H](N)C(O)=O"));
        // For alanine, C3H7NO2 is in Hill order, carbon's share is 3 × 12.011 / 89.0932 ≈ 40.44%,
        // and atomCount(1) counts its 7 hydrogens.
        assertEquals("C3H7NO2", ea.formula());
        assertEquals(89.0932, ea.mass(), 1e-4);
        assertEquals(89.047678, ea.exactMass(), 1e-6);
        assertEquals("C (40.44%), H (7.92%), N (15.72%), O (35.92%)", ea.composition(2));
        assertEquals(7, ea.atomCount(1));
    }

    @Test
    public void formulaStringRepeatingAnElementIsMergedInHillOrder() throws Exception {
        ElementalAnalyser ea = new ElementalAnalyser();
        // The condensed formula names carbon and hydrogen twice; the counts are summed to C2 and
        // H5 and written with carbon first, then hydrogen, then chlorine.
        ea.setMolecule("CH3CH2Cl");
        assertEquals("C2H5Cl", ea.formula());
        assertEquals("C2H5Cl", ea.isotopeFormula());
    }

    @Test
    public void stereoRecognition() throws Exception {
        StereoRecognizer sr = new StereoRecognizer();
        // Alanine's one stereocenter is atom 1. Trans-but-2-ene gives its two double-bond carbons,
        // and propan-2-ol gives none, because its central carbon carries two methyls.
        assertTrue(sr.calculateStereoAtoms(mol("C[C@H](N)C(O)=O")));
        assertEquals("{1}", sr.getActiveAtoms().toString());
        sr = new StereoRecognizer();
        sr.calculateStereoAtoms(mol("C/C=C/C"));
        assertEquals("{1, 2}", sr.getActiveAtoms().toString());
        sr = new StereoRecognizer();
        sr.calculateStereoAtoms(mol("CC(C)O"));
        assertTrue(sr.getActiveAtoms().isEmpty());
    }

    @Test
    public void stereoAxisThroughARingReachesTheFacingAtom() throws Exception {
        // 1-ethylidene-4-chloro-4-methylcyclohexane, the chlorine wedged at ring atom 5
        Molecule m = mol("CC=C1CCC(C)(Cl)CC1");
        // Atoms 1 and 2 hold the exocyclic double bond, 5 is the quaternary ring carbon, 6 its
        // methyl and 7 its chlorine. The wedge must start at atom 5, so the bond's first atom is
        // checked before the bond is flagged UP.
        MolBond wedge = m.getAtom(5).getBondTo(m.getAtom(7));
        assertTrue(wedge.getAtom1() == m.getAtom(5));
        wedge.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        StereoRecognizer sr = new StereoRecognizer();
        sr.calculateStereoAtoms(m);
        // Atoms 1 and 5, at opposite ends of the ring, are found together as the first stereo
        // definition, and its kind is axial.
        assertEquals("{1, 5}", sr.getActiveAtoms().toString());
        assertEquals(StereoRecognizer.AXIAL, sr.getStereoDefinitions()[0][0]);
    }

    @Test
    public void biarylAxisWedgedOnTheFirstRingBondOfTheSecondAtom() throws Exception {
        // axis 6-7; ring atom 8 comes before ring atom 13 in atom 7's bonds
        Molecule m = mol("Cc1ccccc1-c1c(C)cccc1Cl");
        MolBond wedge = m.getAtom(7).getBondTo(m.getAtom(8));
        // The swap makes atom 7 the bond's first atom, so the wedge starts at the second atom of
        // the 6-7 axis.
        if (wedge.getAtom1() != m.getAtom(7)) {
            wedge.swap();
        }
        wedge.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        StereoRecognizer sr = new StereoRecognizer();
        sr.calculateStereoAtoms(m);
        assertEquals("{6, 7}", sr.getActiveAtoms().toString());
        assertEquals(StereoRecognizer.AXIAL, sr.getStereoDefinitions()[0][0]);
    }

    @Test
    public void wedgeOnAnAtomThatIsNoStereoCenterIsRemoved() throws Exception {
        // Bond 0 joins methyl atom 0 to atom 1, which carries two methyls and is no stereocenter.
        // The first removal clears the flag and returns true; the second finds nothing to remove
        // and returns false.
        Molecule m = mol("CC(C)O");
        MolBond b = m.getBond(0);
        b.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        assertTrue(StereoCorrector.removeInvalidWedges(m));
        assertEquals(0, b.getFlags() & MolBond.STEREO1_MASK);
        assertFalse(StereoCorrector.removeInvalidWedges(m));
    }

    @Test
    public void stereochemistryIsLicensed() throws Exception {
        Molecule m = mol("C[C@H](N)C(O)=O");
        Stereochemistry st = new Stereochemistry();
        try {
            // With no license environment set, setMolecule throws, and the message must begin with
            // the name of the licensed group.
            st.setMolecule(m);
            fail("stereochemistry ran without a license");
        } catch (LicenseException e) {
            assertTrue(e.getMessage().startsWith("No valid license found for Geometry Plugin Group."));
        }
        // the usage that the license converter grants to the alignment's Gaussian overlay
        st.setLicenseEnvironment("beldetia.marvin.alignment.GaussianSum");
        // Once the environment is set the same call works. Atom 1 is the one asymmetric atom, with
        // descriptor S, and the E double bond of but-2-ene is asked for by its two atom indices.
        st.setMolecule(m);
        assertArrayEquals(new int[] {1}, st.asymmetricAtoms());
        assertEquals("S", st.stereo(1));
        assertTrue(st.isChiral());
        assertEquals(1, st.chiralCenterCount());
        assertEquals(0, st.stereoDoubleBondCount());
        st.setMolecule(mol("C/C=C/C"));
        assertEquals(1, st.stereoDoubleBondCount());
        assertEquals("E", st.stereo(1, 2));
    }

    @Test
    public void valenceCheckFlagsPentavalentCarbon() throws Exception {
        Molecule m = MolImporter.importMol("CC(C)(C)(C)C");
        // Atom 1 has five carbon neighbours and is flagged with a valence error; terminal methyl
        // atom 0, checked the same way, is not.
        ValenceCheck.check(m.getAtom(1));
        assertTrue(m.getAtom(1).hasValenceError());
        ValenceCheck.check(m.getAtom(0));
        assertFalse(m.getAtom(0).hasValenceError());
    }

    @Test
    public void hydrogenBondOfSalicylicAcidJoinsItsOxygens() throws Exception {
        Molecule m = MolImporter.importMol("OC(=O)c1ccccc1O");
        // Cleaning in three dimensions gives the geometry the hydrogen bond search needs. With
        // conformers switched off it works on that one geometry, so the conformer count is 1.
        m.clean(3, null);
        HBondViewer v = new HBondViewer();
        v.setTakeConformers(false);
        v.setMolecule(m);
        v.calcDACouples();
        assertEquals(1, v.getConformerCount());
        assertEquals(1, v.getHBondCountOfConformer(0));
        int[] ad = v.getADCoupleOfConformer(0, 0);
        // The single couple's first atom is an oxygen and its second a hydrogen.
        assertEquals("O", v.getSymbol(ad[0]));
        assertEquals("H", v.getSymbol(ad[1]));
    }

    @Test
    public void polarGroupsFindCarboxyls() throws Exception {
        // In malonic acid, atoms 0 to 2 form the first carboxyl and share a group index, while the
        // CH2 at atom 3 gets -1 for no group. Carboxyl carbon 4 has a different index but the same
        // group type.
        PolarGroups pg = new PolarGroups(mol("OC(=O)CC(O)=O"));
        pg.setGroups();
        int[] index = pg.getGroupIndex();
        assertEquals(index[0], index[1]);
        assertEquals(index[1], index[2]);
        assertEquals(-1, index[3]);
        assertTrue(index[4] >= 0 && index[4] != index[0]);
        assertEquals(pg.getGroupType(0), pg.getGroupType(4));
    }
    @Test
    public void topologyOfRingsAndIndices() throws Exception {
        TopologyAnalyser t = new TopologyAnalyser();
        try {
            t.setMolecule(mol("CCCC"));
            fail("topology analysis ran without a license");
        } catch (LicenseException e) {
            // expected
        }
        t.setLicenseEnvironment("beldetia.marvin.alignment.GaussianSum");
        t.setMolecule(mol("CCCC"));
        // Butane's four carbons have pair distances 1, 1, 1, 2, 2 and 3, which sum to the Wiener
        // index 10; half of the sum of that 10 and the squared distances' 20 gives the
        // hyper-Wiener index 15.
        assertEquals(10, t.wienerIndex());
        assertEquals(15, t.hyperWienerIndex());
        // On the chain, the Szeged index sums, for each bond, the product of the atom counts on
        // its two sides: 1·3 + 2·2 + 3·1 = 10. The Platt index sums each bond's neighbouring
        // bonds: 1 + 2 + 1 = 4. The Randic index is 2/√2 + 1/√4 = 1.9142.
        assertEquals(10, t.szegedIndex());
        assertEquals(4, t.plattIndex());
        assertEquals(1.9747, t.balabanIndex(), 1e-4);
        assertEquals(1.9142, t.randicIndex(), 1e-4);
        assertEquals(1, t.rotatableBondCount());
        // 14 is C4H10 with its ten hydrogens counted along with the four carbons.
        assertEquals(14, t.atomCount());
        t.setMolecule(mol("c1ccc2ccccc2c1"));
        assertEquals(109, t.wienerIndex());
        assertEquals(2, t.fusedAromaticRingCount());
        assertEquals(10, t.aromaticAtomCount());
        // In this spiro compound the six- and five-membered rings share one atom and no bond, so
        // no ring is fused and both form one ring system; with 11 bonds on 10 atoms the cyclomatic
        // number is 11 − 10 + 1 = 2.
        t.setMolecule(mol("C1CCC2(CC1)CCNC2"));
        assertEquals(2, t.aliphaticRingCount());
        assertEquals(1, t.heteroRingCount());
        assertEquals(0, t.fusedRingCount());
        assertEquals(1, t.ringSystemCount());
        assertEquals(2, t.largestRingSystemSize());
        assertEquals(2, t.cyclomaticNumber());
        t.setMolecule(mol("CC.O"));
        assertEquals(2, t.fragmentCount());
        assertFalse(t.isConnected(0, 2));
        // Atoms 0 and 2 lie in the separate ethane and water fragments, so no path joins them and
        // the shortest path is Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, t.shortestPath(0, 2));
    }
    @Test
    public void polarSurfaceArea() throws Exception {
        TPSA t = new TPSA();
        t.setMolecule(mol("CC(=O)Nc1ccc(O)cc1"));
        t.calcTPSA();
        // Paracetamol's amide nitrogen, carbonyl oxygen and hydroxyl oxygen together give 49.33
        // square angstroms.
        assertEquals(49.33, t.getTPSA(), 1e-9);
        t.setMolecule(mol("c1ccsc1"));
        t.calcTPSA();
        assertEquals(0, t.getTPSA(), 0);
        // Thiophene scores 0 while sulfur is left out; after excludeSulfur(false) the next
        // calculation counts the sulfur and gives 28.24.
        t.excludeSulfur(false);
        t.calcTPSA();
        assertEquals(28.24, t.getTPSA(), 1e-9);
        assertFalse(t.getCriticalErrorFlag());
        // The pentavalent carbon sets the critical error flag.
        t.setMolecule(MolImporter.importMol("CC(C)(C)(C)C"));
        t.calcTPSA();
        assertTrue(t.getCriticalErrorFlag());
    }
    @Test
    public void huckelEnergiesAndReactivity() throws Exception {
        HuckelAnalysis h = new HuckelAnalysis(false);
        h.setMolecule(mol("c1ccc2ccccc2c1"));
        h.calcHMOPiEnergy();
        assertEquals(13.6832, h.getTotalPiEnergy(), 1e-4);
        h.calcAtomicElectrophility();
        // Atom 2, next to the fusion carbon, has a lower electrophilic localization energy than
        // atom 1. Fusion carbon 3 has no hydrogen and gets -1 in the electrophilic order.
        assertEquals(2.2986, h.getElecLocEnergy()[2], 1e-4);
        assertEquals(2.4797, h.getElecLocEnergy()[1], 1e-4);
        assertEquals(-1, h.getElectrophilicOrder()[3]);
        // pyridine: electrophiles go to C3, nucleophiles to C2
        HuckelAnalysis hmo = new HuckelAnalysis(true);
        hmo.setMolecule(mol("c1ccncc1"));
        hmo.calcAtomicElectrophility();
        hmo.calcAtomicNucleophility();
        // In pyridine's SMILES order, atom 3 is the nitrogen, atom 1 is C3 and atom 2 is C2. After
        // the charge density calculation the nitrogen's total is negative.
        assertEquals(1, hmo.getElectrophilicOrder()[1]);
        assertEquals(1, hmo.getNucleophilicOrder()[2]);
        hmo.calcHMOChargeDensity();
        assertTrue(hmo.getTotCDens()[3] < 0);
        hmo.setMolecule(mol("CCO"));
        hmo.calcHMOPiEnergy();
        // Ethanol has no pi system, so no result is available after the calculation.
        assertFalse(hmo.isResultAvailable());
    }
    @Test
    public void huckelEnergyOfANitrile() throws Exception {
        // acetonitrile's C#N pi bond: N with h = 0.5 and k = 1.0 gives x = (0.5 + sqrt(17)) / 4
        HuckelAnalysis h = new HuckelAnalysis(true);
        h.setMolecule(mol("CC#N"));
        h.calcHMOPiEnergy();
        // With h = 0.5 on the nitrogen's diagonal and k = 1.0 on the bond, the matrix [[0, 1], [1,
        // 0.5]] has eigenvalues (0.5 ± √4.25) / 2. The larger one is 1.2808, and its two electrons
        // give the total of 2.5616.
        assertEquals(1.2808, h.getRealEigenValue()[0], 1e-4);
        assertEquals(2.5616, h.getTotalPiEnergy(), 1e-4);
    }
    /** 2-methylnorbornane in 3D, the methyl toward the one-atom bridge (high) or away (low). */
    private static final double[][] METHYL_HIGH = {{4.0689, 1.6154, -0.1378}, {2.6509, 2.0889, 0.2326},
        {2.6610, 2.6026, 1.6979}, {1.7829, 1.6275, 2.5545}, {0.3019, 1.8673, 2.0126},
        {0.2792, 1.3204, 0.5450}, {1.7414, 0.7321, 0.2890}, {2.1510, 0.2240, 1.8041}};
    private static final double[][] METHYL_LOW = {{2.5049, -0.1858, -0.2372}, {1.7995, -0.1523, 1.0893},
        {2.7557, -0.1201, 2.3145}, {2.2053, 1.0201, 3.2626}, {2.5985, 2.3797, 2.5239},
        {1.7653, 2.3954, 1.1733}, {0.8355, 1.0814, 1.2363}, {0.6000, 0.9924, 2.8862}};

    @Test
    public void bicycloStereoOfNorbornaneSubstituent() throws Exception {
        String[] found = new String[2];
        double[][][] coords = {METHYL_HIGH, METHYL_LOW};
        for (int k = 0; k < 2; k++) {
            Molecule m = MolImporter.importMol("CC1CC2CCC1C2");
            // Row i of the table gives the x, y and z of atom i, and setDim(3) then marks the
            // coordinates as three-dimensional.
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setX(coords[k][i][0]);
                m.getAtom(i).setY(coords[k][i][1]);
                m.getAtom(i).setZ(coords[k][i][2]);
            }
            m.setDim(3);
            BicycloStereoRecognizer b = new BicycloStereoRecognizer();
            b.calculateDescriptors(m);
            // The descriptor map has the single key 0. Its array is turned into text so the two
            // geometries can be compared after the loop.
            assertEquals("[0]", b.getDescriptors().keySet().toString());
            found[k] = java.util.Arrays.toString(b.getDescriptors().get(0));
        }
        assertEquals("[[1, THB, [4 5 ], [7 ]]]", found[0]);
        assertEquals("[[1, TLB, [4 5 ], [7 ]]]", found[1]);
    }
    @Test
    public void bicycloStereoWithTheBridgeheadMidpointAtTheOrigin() throws Exception {
        // norbornane with its bridgeheads at (+-1.13, 0, 0); the methyl exo (toward C7) or endo
        double[][] ring = {null, {0.78, 1.30, -0.55}, {-0.78, 1.30, -0.55}, {-1.13, 0, 0},
            {-0.78, -1.30, -0.55}, {0.78, -1.30, -0.55}, {1.13, 0, 0}, {0, 0, 1.05}};
        double[][] methyl = {{1.32, 2.45, 0.30}, {1.24, 1.76, -1.93}};
        String[] found = new String[2];
        for (int k = 0; k < 2; k++) {
            Molecule m = MolImporter.importMol("CC1CC2CCC1C2");
            // Slot 0 of the shared table is replaced by this round's methyl before the coordinates
            // are copied, so only the methyl moves while the ring atoms stay in place.
            ring[0] = methyl[k];
            for (int i = 0; i < m.getAtomCount(); i++) {
                m.getAtom(i).setX(ring[i][0]);
                m.getAtom(i).setY(ring[i][1]);
                m.getAtom(i).setZ(ring[i][2]);
            }
            m.setDim(3);
            BicycloStereoRecognizer b = new BicycloStereoRecognizer();
            b.calculateDescriptors(m);
            found[k] = java.util.Arrays.toString(b.getDescriptors().get(0));
        }
        // The descriptors expected are the same as for the two tables above, here with the
        // bridgehead midpoint at the origin.
        assertEquals("[[1, THB, [4 5 ], [7 ]]]", found[0]);
        assertEquals("[[1, TLB, [4 5 ], [7 ]]]", found[1]);
    }
    @Test
    public void partialChargesAndResonance() throws Exception {
        Charge c = new Charge();
        c.setMolecule(mol("CCO"));
        c.calcCharges();
        assertFalse(c.getCriticalErrorFlag());
        // Ethanol's oxygen, atom 2, is clearly negative and its implicit hydrogen positive; in
        // acetate both oxygens, atoms 2 and 3, come out equal.
        assertTrue(c.getTotalCharge(2) < -0.3);
        assertTrue(c.getResultantImplicitHCharge(2) > 0.1);
        c.setMolecule(mol("CC(=O)[O-]"));
        c.calcCharges();
        assertEquals(c.getTotalCharge(2), c.getTotalCharge(3), 1e-9);
        // the allyl anion: its two contributors make the end carbons equal
        c.setMolecule(mol("[CH2-]C=C"));
        c.calcCharges();
        // calcCharges on the form as written leaves end carbon 0 more negative than end carbon 2
        // by over 0.02.
        assertTrue(c.getTotalCharge(0) < c.getTotalCharge(2) - 0.02);
        c.setMolecule(mol("[CH2-]C=C"));
        c.calcMajorResonanceCharge();
        assertEquals(c.getTotalCharge(0), c.getTotalCharge(2), 1e-9);
        Tautomerization t = new Tautomerization();
        t.setMolecule(mol("[CH2-]c1ccccc1"));
        t.setSymmetryFiltering(true);
        t.setResonantCalc(true);
        // With resonant calculation and symmetry filtering both on, the benzyl anion gives three
        // tautomers.
        t.createDACouples();
        assertEquals(3, t.getTCount());
    }
    @Test
    public void tautomersTheirDistributionAndCanonicalForm() throws Exception {
        Tautomerization t = new Tautomerization();
        t.setMolecule(MolImporter.importMol("OC1=NC=CC=C1"));
        t.calcDominantTautomerDistribution();
        // 2-hydroxypyridine and 2-pyridone; the enol forms of the ring carbons would lose aromaticity
        assertEquals(2, t.getTCount());
        assertEquals("O=C1NC=CC=C1", beldetia.formats.MolExporter.exportToFormat(t.getTMolecule(0), "smiles"));
        // The distribution is in percent, so the two shares add up to 100.
        assertEquals(100, t.getTauDistribution(0) + t.getTauDistribution(1), 1e-9);
        t.setMolecule(MolImporter.importMol("CC(C)=O"));
        t.setTakeDominantTautomers(true);
        // With only dominant tautomers taken, acetone keeps just its keto form.
        t.calcDominantTautomerDistribution();
        assertEquals(1, t.getTCount());
        assertEquals("CC(C)=O", beldetia.formats.MolExporter.exportToFormat(t.getTMolecule(0), "smiles"));
        // the 5-methyl and 4-methyl imidazoles give one canonical and one generic tautomer
        String[] canonical = new String[2];
        String[] generic = new String[2];
        String[] inputs = {"Cc1c[nH]cn1", "Cc1cnc[nH]1"};
        for (int i = 0; i < 2; i++) {
            t = new Tautomerization();
            t.setMolecule(MolImporter.importMol(inputs[i]));
            canonical[i] = beldetia.formats.MolExporter.exportToFormat(t.createCanonicTautomer(), "smiles");
            // The generic tautomers are written as molfiles and compared from the 81st character
            // on.
            generic[i] = beldetia.formats.MolExporter.exportToFormat(t.createGenericTautomer(), "mol").substring(80);
        }
        assertEquals(canonical[0], canonical[1]);
        assertEquals(generic[0], generic[1]);
        assertTrue(generic[0].contains("BEC"));
    }

    @Test
    public void tautomerDistributionBesideASulfonylGroup() throws Exception {
        Tautomerization t = new Tautomerization();
        t.setMolecule(MolImporter.importMol("OC1=NC=CC=C1S(C)(=O)=O"));
        // With the sulfonyl group on the ring the two tautomers are still found, and their shares
        // still sum to 100 percent.
        t.calcDominantTautomerDistribution();
        assertEquals(2, t.getTCount());
        assertEquals(100, t.getTauDistribution(0) + t.getTauDistribution(1), 1e-9);
    }

    @Test
    public void aromaticAtomBesideAVinylGroupIsNotCrossConjugated() throws Exception {
        // styrene: the ring carbon bearing the vinyl group has two aromatic bonds and a single one,
        // so it adds 1.0 to the island of the vinyl group like its two carbons
        CanonicTautomer ct = new CanonicTautomer();
        ct.calcTautomerScore(MolImporter.importMol("C=Cc1ccccc1"));
        assertEquals(3.0, ct.delocScore[0], 1e-9);
    }

    @Test
    public void logPFromAtomicIncrementsAndLogDOverPH() throws Exception {
        beldetia.calculations.training.logp.LogPPredictorImpl p = new beldetia.calculations.training.logp.LogPPredictorImpl();
        // Viswanadhan-Ghose increments (ALOGP): benzene 1.83 (measured 2.13), acetone -0.24 (-0.24)
        assertEquals(1.83, p.predict(MolImporter.importMol("c1ccccc1")), 0.01);
        assertEquals(-0.24, p.predict(MolImporter.importMol("CC(C)=O")), 0.01);
        // glycine as the zwitterion it is (measured -3.21)
        assertEquals(-3.08, p.predict(MolImporter.importMol("NCC(O)=O")), 0.01);
        // For acetic acid there are 15 logD values, one per pH point. Index 0 is pH 0 and index 7
        // is pH 7, where the value must lie more than 2 units below the one at index 3.
        logD d = new logD(MolImporter.importMol("CC(O)=O"));
        d.calclogD();
        double[] pH = d.getpH(), values = d.getlogD();
        assertEquals(15, values.length);
        assertEquals(-0.23, values[0], 0.01);
        assertTrue(values[7] < values[3] - 2 && pH[7] == 7.0);
    }

    @Test
    public void logDOverPHAfterALogDAtOnePH() throws Exception {
        logD d = new logD(MolImporter.importMol("CC(O)=O"));
        d.calclogDatFixpH(7.4);
        // A calculation at the single pH 7.4 comes first; the full calculation after it must still
        // start its scale at pH 0 with the same first value.
        d.calclogD();
        assertEquals(0.0, d.getpH()[0], 0);
        assertEquals(-0.23, d.getlogD()[0], 0.01);
    }

    @Test
    public void logPAtomicIncrementsOfAMoleculeWithExplicitHydrogens() throws Exception {
        beldetia.calculations.training.logp.LogPPredictorImpl p = new beldetia.calculations.training.logp.LogPPredictorImpl();
        Molecule ethanol = MolImporter.importMol("CCO");
        double[] increments = p.predictAtomicIncrements(ethanol);
        ethanol.hydrogenize(true);
        // one increment a heavy atom, the hydrogens' shares included
        assertArrayEquals(increments, p.predictAtomicIncrements(ethanol), 1e-9);
    }

    @Test
    public void logPAtomicIncrementsOfAZwitterion() throws Exception {
        beldetia.calculations.training.logp.LogPPredictorImpl p = new beldetia.calculations.training.logp.LogPPredictorImpl();
        double[] glycine = p.predictAtomicIncrements(MolImporter.importMol("NCC(O)=O"));
        // every atom gets its own, not only the first: the CH2 and the carboxyl carbon
        assertEquals(-0.20, glycine[1], 0.01);
        assertEquals(-0.10, glycine[2], 0.01);
    }

    @Test
    public void logPAtomicIncrementsAtThePIOfAMoleculeThatIsNoZwitterion() throws Exception {
        beldetia.calculations.training.logp.LogPPredictorImpl p = new beldetia.calculations.training.logp.LogPPredictorImpl();
        // With the AMPHOTER method, ethanol gets NaN both as its logP and for every atomic
        // increment.
        p.setLogPMethod(beldetia.calculations.training.logp.LogPPredictor.MethodType.AMPHOTER);
        Molecule ethanol = MolImporter.importMol("CCO");
        // no value, as its logD at pI has none
        assertTrue(Double.isNaN(p.predict(ethanol)));
        for (double increment : p.predictAtomicIncrements(ethanol)) {
            assertTrue(Double.isNaN(increment));
        }
    }

    @Test
    public void logPOfNitroGroupsAndNOxidesWrittenChargeSeparated() throws Exception {
        beldetia.calculations.training.logp.LogPPredictorImpl p = new beldetia.calculations.training.logp.LogPPredictorImpl();
        String[][] forms = {{"O=[N+]([O-])c1ccccc1", "O=N(=O)c1ccccc1"}, {"C[N+](=O)[O-]", "CN(=O)=O"},
                {"[O-][N+](=O)c1ccc(O)cc1", "O=N(=O)c1ccc(O)cc1"}, {"[O-][n+]1ccccc1", "O=n1ccccc1"}};
        for (String[] f : forms) {
            // Each pair writes the same nitro group or N-oxide once charge-separated and once with
            // pentavalent nitrogen. Both forms must predict within 0.01, and the charge-separated
            // SMILES is the failure message.
            assertEquals(f[0], p.predict(MolImporter.importMol(f[1])), p.predict(MolImporter.importMol(f[0])), 0.01);
        }
        // nitrobenzene 1.72 (measured 1.85), not ionized at pH 7.4
        assertEquals(1.72, new beldetia.calculations.training.logp.LogDPredictor()
                .predict(MolImporter.importMol("O=[N+]([O-])c1ccccc1"), 7.4), 0.01);
    }

    @Test
    public void geometryOfTheLowestEnergyConformer() throws Exception {
        Geometry g = new Geometry();
        try {
            g.setMolecule(mol("CCCO"));
            fail("geometry ran without a license");
        } catch (LicenseException e) {
            // expected
        }
        g.setLicenseEnvironment("beldetia.marvin.alignment.GaussianSum");
        g.setMolecule(mol("CCCO"));
        // The helper cleaned the molecule in two dimensions, so the input dimension is 2; the 3D
        // conformer of C3H8O has 12 atoms, its hydrogens included.
        assertEquals(2, g.getInputMolDim());
        assertTrue(g.calculateLowestEnergyConformer());
        assertEquals(12, g.get3DMolecule().getAtomCount());
        assertEquals(1.53, g.distance(0, 1), 0.05);
        // The C–C distance must be near 1.53 angstroms and the C–C–C–O dihedral near 180 degrees,
        // the anti form; the dihedral's sign is ignored.
        assertEquals(180, Math.abs(g.dihedral(0, 1, 2, 3)), 10);
        assertTrue(g.calculateMMFF94Energy(true));
        assertTrue(g.getMMFF94Energy() < 10);
        g.calculateMoleculeProjection();
        assertTrue(g.getMinimalArea() < g.getMaximalArea());
        g.volume();
        // 1-propanol: 70 cubic angstroms of van der Waals volume
        assertEquals(70, g.getVolume(), 5);
    }

    @Test
    public void hydrogenBondDonorsAndAcceptors() throws Exception {
        Interaction in = new Interaction();
        in.setMolecule(MolImporter.importMol("CC(=O)Nc1ccc(O)cc1"));
        in.calcAcceptorDonorCount();
        // paracetamol: NH and OH give, the carbonyl and the hydroxyl oxygens take
        assertEquals(2, in.getDonorAtomCountOfMicrospecies());
        assertEquals(2, in.getAcceptorAtomCountOfMicrospecies());
        in = new Interaction();
        in.setMolecule(MolImporter.importMol("c1ccncc1"));
        in.calcAcceptorDonorCount(7.4);
        // pyridine (pKa 5.2) is hardly protonated at pH 7.4
        assertEquals(1, in.getAcceptorSiteCountOfMacroState(), 0.01);
        assertEquals(0, in.getDonorSiteCountOfMacroState(), 0.01);
    }

    @Test
    public void hydrogenBondCountAtAPHAfterTheCountOfTheMicrospecies() throws Exception {
        Interaction in = new Interaction();
        in.setMolecule(MolImporter.importMol("c1ccncc1"));
        in.calcAcceptorDonorCount();
        // The microspecies count comes first; the pH-dependent call after it must still give the
        // pyridine counts of the previous test.
        in.calcAcceptorDonorCount(7.4);
        assertEquals(1, in.getAcceptorSiteCountOfMacroState(), 0.01);
        assertEquals(0, in.getDonorSiteCountOfMacroState(), 0.01);
    }

    @Test
    public void hydrogenBondDonorsPerAtomOfSeveralMicrospecies() throws Exception {
        Interaction in = new Interaction();
        in.setMolecule(MolImporter.importMol("NCC(O)=O"));
        in.calcAcceptorDonorCount(7.4);
        // glycine at pH 7.4 is the zwitterion: its NH3+ gives the three donor sites
        assertEquals(3, in.getDonorSiteCountListOfMacroState()[0], 0.05);
        // The first entry of the per-atom list, nitrogen atom 0, holds the macrostate's whole
        // donor count.
        assertEquals(in.getDonorSiteCountOfMacroState(), in.getDonorSiteCountListOfMacroState()[0], 0.05);
    }

    @Test
    public void canonicalResonantStructureClosesCharges() throws Exception {
        CanonicResonant cr = new CanonicResonant();
        cr.setMolecule(MolImporter.importMol("[O-]C=CC=[N+](C)C"));
        // The form with separated charges is closed to the neutral one; ethanol has no charges to
        // move and comes back as written.
        cr.calcCanonicalResonant();
        assertFalse(cr.getCriticalErrorFlag());
        assertEquals("O=CC=CN(C)C", beldetia.formats.MolExporter.exportToFormat(cr.getCanonicResonant(), "smiles"));
        cr.setMolecule(MolImporter.importMol("CCO"));
        cr.calcCanonicalResonant();
        assertEquals("CCO", beldetia.formats.MolExporter.exportToFormat(cr.getCanonicResonant(), "smiles"));
    }
    @Test
    public void surfaceAreasOfWater() throws Exception {
        Molecule w = new Molecule();
        beldetia.struc.MolAtom o = new beldetia.struc.MolAtom(8, 0, 0, 0);
        w.add(o);
        // Oxygen sits at the origin and each hydrogen 0.9572 angstroms away, at half of 104.5
        // degrees to either side of the y axis, which puts it at x = ±0.7569 and y = 0.5860.
        double half = Math.toRadians(104.5 / 2);
        for (int side = -1; side <= 1; side += 2) {
            beldetia.struc.MolAtom h = new beldetia.struc.MolAtom(1, side * 0.9572 * Math.sin(half),
                    0.9572 * Math.cos(half), 0);
            w.add(h);
            w.add(new MolBond(o, h, 1));
        }
        w.setDim(3);
        MolSurfaceArea msa = new MolSurfaceArea();
        msa.setMolecule(w);
        msa.calcVDWSA();
        assertEquals(36.87, msa.getVDWSA(), 0.2);
        msa.calcSASA();
        // The solvent-accessible area splits into positive and negative parts. The negative part
        // equals oxygen atom 0's own area, and all of the area counts as polar.
        assertEquals(msa.getSASA(), msa.getASAPlus() + msa.getASANegative(), 1e-9);
        assertEquals(msa.getAtomicSA(0), msa.getASANegative(), 1e-9);
        assertEquals(msa.getSASA(), msa.getASAPolar(), 1e-9);
        msa.setMolecule(MolImporter.importMol("CCO"));
        assertFalse(msa.getCriticalErrorFlag());
        // After a SMILES molecule is set, the calculator reports no error and its molecule is
        // three-dimensional.
        assertEquals(3, msa.getMolecule().getDim());
    }
    @Test
    public void polarizabilityTensorOfBenzene() throws Exception {
        Molecule m = new Molecule();
        beldetia.struc.MolAtom[] c = new beldetia.struc.MolAtom[6];
        for (int i = 0; i < 6; i++) {
            // Carbons sit every 60 degrees on a circle of radius 1.39, with double and single
            // bonds alternating. Each hydrogen lies on its carbon's ray at 2.47, which is 1.08
            // beyond the carbon.
            double t = Math.PI / 3 * i;
            c[i] = new beldetia.struc.MolAtom(6, 1.39 * Math.cos(t), 1.39 * Math.sin(t), 0);
            m.add(c[i]);
        }
        for (int i = 0; i < 6; i++) {
            double t = Math.PI / 3 * i;
            m.add(new MolBond(c[i], c[(i + 1) % 6], i % 2 == 0 ? 2 : 1));
            beldetia.struc.MolAtom h = new beldetia.struc.MolAtom(1, 2.47 * Math.cos(t), 2.47 * Math.sin(t), 0);
            m.add(h);
            m.add(new MolBond(c[i], h, 1));
        }
        m.setDim(3);
        TholePolarizability tp = new TholePolarizability();
        tp.setMolecule(m);
        tp.calcPolTensor();
        double[] p = tp.getPrincipalPolComp();
        // flat: the two in-plane components are equal and about twice the out-of-plane one
        assertEquals(p[1], p[2], 1e-9);
        assertTrue(p[2] > 2 * p[0]);
        assertEquals((p[0] + p[1] + p[2]) / 3, tp.getAveragePolComp(), 1e-12);
    }
    @Test
    public void molarRefractivity() throws Exception {
        Refractivity r = new Refractivity();
        r.setMolecule(mol("c1ccccc1"));
        r.calcAtomicRefrac();
        // experimental 26.2 cm3/mol
        assertEquals(26.2, r.getRefractivity(), 0.6);
        // Benzene's six carbons are alike, so the total is six times atom 0's increment, and the
        // first entry of that increment is the sum of the other two.
        double[] inc = r.getAtomRefracIncrement(0);
        assertEquals(inc[0], inc[1] + inc[2], 1e-12);
        assertEquals(r.getRefractivity(), 6 * inc[0], 1e-9);
        r.setMolecule(mol("ClC(Cl)Cl"));
        r.calcAtomicRefrac();
        assertEquals(21.4, r.getRefractivity(), 0.5);
    }
    @Test
    public void regressionAndVolume() throws Exception {
        LinearFitting fit = new LinearFitting();
        fit.setMultyXYSize(4, 2);
        int[][] x = {{1, 0}, {0, 1}, {1, 1}, {2, 1}};
        double[] y = {1.5, -0.5, 1.0, 2.6};
        // normal equations [[6, 3], [3, 3]] p = [7.7, 3.1]
        for (int i = 0; i < 4; i++) {
            fit.setMultyXValue(i, x[i]);
            fit.setYValue(i, y[i]);
        }
        // The determinant of the normal equations is 9, so p0 = (3·7.7 − 3·3.1)/9 = 13.8/9 = 4.6/3
        // and p1 = (6·3.1 − 3·7.7)/9 = −0.5.
        fit.runMultyRegression();
        assertEquals(4.6 / 3, fit.getFittedParameters()[0], 1e-9);
        assertEquals(-0.5, fit.getFittedParameters()[1], 1e-9);
        assertTrue(fit.getCovij(0, 0) > 0);
        VanDerWaalsVolume v = new VanDerWaalsVolume();
        Molecule atom = new Molecule();
        atom.add(new beldetia.struc.MolAtom(6, 0, 0, 0));
        atom.add(new beldetia.struc.MolAtom(6, 1.54, 0, 0));
        v.setMolecule(atom);
        // The two carbons lie 1.54 apart with radius 1.7, so their spheres overlap. Each sphere is
        // about 20.58 and the lens about 7.55, so the expected volume is about 33.61.
        v.run();
        // two spheres of 1.7 less their lens: 2 (4 pi / 3) 1.7^3 - pi (4 1.7 + 1.54) (2 1.7 - 1.54)^2 / 12
        double lens = Math.PI * (4 * 1.7 + 1.54) * Math.pow(2 * 1.7 - 1.54, 2) / 12;
        assertEquals(2 * 4 * Math.PI / 3 * Math.pow(1.7, 3) - lens, v.getVolume(), 0.2);
    }
}
