/*
 * Tests Markush enumeration through EnumeratorFactory, MolEnumerator, ExpansionCounter and the
 * property assemblers, mostly on small molecules built in code or read from the rgroup.mol
 * resource. Enumerated products and expected SMILES are both written in the smiles:u format before
 * comparison, so they are compared as plain strings. Every test that enumerates sets ENV on the
 * factory before creating an enumerator; the last test leaves it unset and expects a
 * LicenseException. Counts from ExpansionCounter and EnumerationCountAssembler are checked against
 * the number of products actually enumerated.
 */
package beldetia.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.markush.properties.EnumerationCountAssembler;
import beldetia.markush.properties.MolWeightAssembler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Enumeration of Markush structures through the API: all structures, a random selection, their
 * count and properties, behind the license check.
 */
public class CombinationEnumeratorTest {

    /** The environment that licensing grants Markush enumeration to. */
    private static final String ENV = "FreeMarkushEnumerationForInternalUseLicenseEnvironment";

    /**
     * Each call opens the resource again and reads a new Molecule, so a test may change the result
     * without affecting other tests.
     */
    private static Molecule markush() throws Exception {
        return new MolImporter(CombinationEnumeratorTest.class.getResourceAsStream("rgroup.mol"))
                .read();
    }

    /**
     * Drains the enumerator and keeps product order, so comparing lists also checks order; the
     * enumerator is exhausted afterwards, which is why tests create a new one for a second pass.
     */
    private static List<String> all(MolEnumerator e) throws Exception {
        List<String> list = new ArrayList<String>();
        while (e.hasMoreElements()) {
            list.add(MolExporter.exportToFormat((Molecule) e.nextElement(), "smiles:u"));
        }
        return list;
    }

    /** The molecule as a user's molfile gives it: written, a blank line after it, read back. */
    private static Molecule molfile(Molecule m) throws Exception {
        // Round-tripping through molfile text means the SRU and multicenter features below are
        // checked as the importer reads them, not only as they were built in memory.
        return MolImporter.importMol(MolExporter.exportToFormat(m, "mol") + "\n");
    }

    /**
     * Puts an expected SMILES literal into the same format that all() writes, so expected and
     * enumerated strings can be compared directly.
     */
    private static String u(String smiles) throws Exception {
        return MolExporter.exportToFormat(MolImporter.importMol(smiles), "smiles:u");
    }

    @Test
    public void enumeratesCountsAndWeighsTheLibrary() throws Exception {
        Molecule mol = markush();
        EnumeratorFactory factory = new EnumeratorFactory();
        factory.setLicenseEnvironment(ENV);
        List<String> products = all(factory.createEnumerator(mol));
        // The assertion fixes both the three products and the order the enumerator yields them in.
        assertEquals(List.of(u("CC1=CC=CC=C1"), u("ClC1=CC=CC=C1"), u("CCC1=CC=CC=C1")), products);
        // an older file, whose members have their attachment points as atom flags only
        String file = new String(CombinationEnumeratorTest.class.getResourceAsStream("rgroup.mol")
                .readAllBytes(), "US-ASCII");
        // Only that header token differs between the two inputs, so both readings of the
        // attachment points must give the same products in the same order.
        assertEquals(products, all(factory.createEnumerator(
                MolImporter.importMol(file.replace("Mrv0541", "Mrv0503")))));

        ExpansionCounter counter = new ExpansionCounter();
        counter.setMolecule(mol);
        // The counter must agree with the real enumeration, here three.
        assertEquals(products.size(), counter.countExpansions());
        // The two values match the exact masses of toluene and chlorobenzene, the lightest and
        // heaviest of the three products.
        double[] w = new MolWeightAssembler().calculate(mol);
        assertEquals(92.0626, w[0], 1e-3);
        assertEquals(112.0080, w[1], 1e-3);

        factory.setRandom(true);
        MolEnumerator random = factory.createEnumerator(mol);
        // Six draws from a three-member library, so a random enumerator must keep giving elements
        // and may repeat; each draw need only be one of the full list.
        random.setNumberOfRandomEnumeratesToGenerate(6);
        for (int i = 0; i < 6; i++) {
            assertTrue(random.hasMoreElements());
            String p = MolExporter.exportToFormat((Molecule) random.nextElement(), "smiles:u");
            assertTrue(p, products.contains(p));
        }
    }

    @Test
    public void atomListAndHomologyGroupExpandTogether() throws Exception {
        // Atom 0 is O, atom 1 C, atom 2 the wildcard; atom 0 becomes an O-or-N list and atom 2 a
        // Halogen pseudo atom.
        Molecule mol = MolImporter.importMol("OC*");
        MolAtom list = mol.getAtom(0);
        list.setAtno(MolAtom.LIST);
        list.setList(new int[] {8, 7});
        mol.getAtom(2).setAtno(MolAtom.PSEUDO);
        mol.getAtom(2).setAliasstr("Halogen");
        EnumeratorFactory factory = new EnumeratorFactory();
        factory.setLicenseEnvironment(ENV);
        // Homology enumeration is switched on both here and on the counter below, so the two see
        // the Halogen group the same way.
        factory.setEnumerateHomology(true);
        List<String> products = all(factory.createEnumerator(mol));
        // Two list choices times four halogens (the count the selection test confirms) gives 2 × 4
        // = 8, and the set check proves all eight differ.
        assertEquals(8, products.size());
        assertEquals(8, new HashSet<String>(products).size());
        assertTrue(products.toString(), products.contains(u("NCBr")));
        ExpansionCounter counter = new ExpansionCounter();
        counter.setEnumerateHomology(true);
        counter.setMolecule(mol);
        assertEquals(8, counter.countExpansions());

        // a group that stands for no listable structures cannot be enumerated
        mol.getAtom(2).setAliasstr("Unknown");
        // The try covers both creation and the first draw, so the error may come from either.
        try {
            factory.createEnumerator(mol).nextElement();
            fail("an unknown group was enumerated");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Some homology atoms could not be"));
        }
    }

    @Test
    public void aSelectionWithHomologyGivesTheSameCountEachTime() throws Exception {
        Molecule mol = MolImporter.importMol("OC*");
        mol.getAtom(2).setAtno(MolAtom.PSEUDO);
        mol.getAtom(2).setAliasstr("Halogen");
        ExpansionCounter counter = new ExpansionCounter();
        counter.setEnumerateHomology(true);
        // The array limits counting to atom 2, so only the four Halogen expansions count; counting
        // twice checks that the first call leaves nothing behind that changes the second.
        counter.setMolecule(mol, new int[] {2});
        assertEquals(4, counter.countExpansions());
        assertEquals(4, counter.countExpansions());
    }

    @Test
    public void aFilteredEnumeratorGivenAnotherMoleculeEnumeratesOnlyThatOne() throws Exception {
        EnumeratorFactory factory = new EnumeratorFactory();
        factory.setLicenseEnvironment(ENV);
        // A filter that accepts everything; after setMol the enumerator must yield only the new
        // molecule's two products and none from rgroup.mol, even though it already had elements.
        factory.setFilter(m -> true);
        MolEnumerator e = factory.createEnumerator(markush());
        assertTrue(e.hasMoreElements());
        Molecule mol = MolImporter.importMol("OCC");
        mol.getAtom(0).setAtno(MolAtom.LIST);
        mol.getAtom(0).setList(new int[] {8, 7});
        e.setMol(mol);
        assertEquals(List.of(u("OCC"), u("NCC")), all(e));
    }

    /** Each kind of variable feature (some read from molfiles): counted, assembled and enumerated alike. */
    @Test
    public void everyFeatureCountsAsItEnumerates() throws Exception {
        List<Molecule> mols = new ArrayList<Molecule>();
        Molecule m = MolImporter.importMol("CCO");
        MolAtom link = m.getAtom(1);
        // A link node on the middle carbon, repeated one to three times, gives three chain
        // lengths.
        link.setMinRepetitions(1);
        link.setMaxRepetitions(3);
        link.setLinkNodeOuterAtom(0, 0);
        link.setLinkNodeOuterAtom(1, 1);
        mols.add(m);
        m = MolImporter.importMol("CCO");
        m.getBond(0).setType(0);
        mols.add(m);
        m = MolImporter.importMol("CCO");
        // An SRU over atom 1 only, with its subscript set after it is added to the molecule; three
        // repeats give CCCCO, which the last assertion checks.
        RepeatingUnitSgroup sru = new RepeatingUnitSgroup(m, 2);
        sru.add(m.getAtom(1));
        m.addSgroup(sru, true);
        sru.setSubscript("1-3");
        mols.add(molfile(m));
        // chlorine ortho, meta or para to the methyl
        m = MolImporter.importMol("C1=CC=CC=C1C");
        MulticenterSgroup mc = new MulticenterSgroup(m);
        for (int i = 0; i < 3; i++) {
            mc.add(m.getAtom(i));
        }
        m.addSgroup(mc, true);
        // Chlorine is bonded to the multicenter group's central atom, so it may attach to any of
        // atoms 0 to 2.
        MolAtom cl = new MolAtom(17);
        m.add(cl);
        m.add(new MolBond(mc.addCentralAtom(), cl, 1));
        mols.add(molfile(m));
        EnumeratorFactory factory = new EnumeratorFactory();
        factory.setLicenseEnvironment(ENV);
        for (Molecule mol : mols) {
            List<String> products = all(factory.createEnumerator(mol));
            // The set counts distinct products, so the enumeration must give three different
            // structures, and the counter and assembler must both report three.
            assertEquals(3, new HashSet<String>(products).size());
            ExpansionCounter counter = new ExpansionCounter();
            counter.setMolecule(mol);
            assertEquals(3, counter.countExpansions());
            assertEquals(BigInteger.valueOf(3), new EnumerationCountAssembler().calculate(mol));
        }
        // Index 2 is the SRU molecule after its molfile round trip.
        assertTrue(all(factory.createEnumerator(mols.get(2))).contains(u("CCCCO")));
    }

    /** A clone walks the variants on its own: neither it nor the original skips any. */
    @Test
    public void aClonedMultiBondEnumeratorGivesEveryVariantToo() throws Exception {
        Molecule m = MolImporter.importMol("C1=CC=CC=C1C");
        MulticenterSgroup mc = new MulticenterSgroup(m);
        for (int i = 0; i < 3; i++) {
            mc.add(m.getAtom(i));
        }
        m.addSgroup(mc, true);
        MolAtom cl = new MolAtom(17);
        m.add(cl);
        m.add(new MolBond(mc.addCentralAtom(), cl, 1));
        // The molecule is passed to the static unmarkUnionAtoms before the enumerator is built
        // directly, with no factory and no license environment.
        MolEnumerator.unmarkUnionAtoms(m);
        MultiBondEnumerator e = new MultiBondEnumerator(m);
        // The clone is taken before any element is drawn; the original is drained first and the
        // clone must still give the same list in the same order.
        MolEnumerator c = (MolEnumerator) e.clone();
        List<String> products = all(e);
        assertEquals(3, new HashSet<String>(products).size());
        assertEquals(products, all(c));
    }

    @Test
    public void refusesAnUndefinedRgroupAsTheCounterDoes() throws Exception {
        Molecule mol = markush();
        // The ring atom becomes R3, which rgroup.mol does not define; the exception is expected
        // from createEnumerator itself, with that exact message.
        mol.getAtom(2).setAtno(MolAtom.RGROUP);
        mol.getAtom(2).setRgroup(3); // a ring atom R3, which has no definition
        EnumeratorFactory factory = new EnumeratorFactory();
        factory.setLicenseEnvironment(ENV);
        try {
            factory.createEnumerator(mol);
            fail("an undefined R-group was enumerated");
        } catch (IllegalArgumentException e) {
            assertEquals("No definition of R-group R3", e.getMessage());
        }
    }

    @Test
    public void refusesWithoutLicense() throws Exception {
        // No license environment is set: creating the enumerator succeeds, and the refusal only
        // comes at the first nextElement.
        MolEnumerator e = new EnumeratorFactory().createEnumerator(markush());
        assertFalse(e.isLicensed());
        try {
            e.nextElement();
            fail("enumerated without a license");
        } catch (LicenseException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Markush Enumeration Plugin"));
        }
    }
}
