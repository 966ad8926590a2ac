/*
 * Checks two assemblers. `MolWeightAssembler` gives a molecule's lightest and heaviest mass as a
 * two-element interval, and `EnumerationCountAssembler` gives the library size as a `BigInteger`.
 * Both run on an R-group structure read from a test resource and on small built molecules. The
 * count is compared with `ExpansionCounter`, multiplied by any-type bonds, checked past the range
 * of `long`, and extended by a link node's repetitions. An R-group attached by bonds of two
 * different types must be rejected with a message naming it.
 */
package beldetia.markush.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.enumeration.ExpansionCounter;
import beldetia.formats.MolImporter;
import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mass interval start of MolWeightAssembler, and the properties of a Markush library over
 * its expansion graph.
 */
public class MolWeightAssemblerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads a fresh molecule on each call, because tests change bonds and atoms of the root and
     * must not see each other's edits.
     */
    private RgMolecule read() throws Exception {
        MolImporter mi = new MolImporter(
                getClass().getResourceAsStream("/beldetia/enumeration/rgroup.mol"));
        return (RgMolecule) mi.read();
    }

    @Test
    public void mainPrintsMassIntervalOfEachStructure() throws Exception {
        File f = tmp.newFile("in.mol");
        // `main` takes a file path, so the resource is copied to disk. `REPLACE_EXISTING` is
        // needed because `newFile` has already created the empty file, and a plain copy would fail
        // on it.
        Files.copy(getClass().getResourceAsStream("/beldetia/enumeration/rgroup.mol"), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is captured and restored in `finally`, so a failure in `main` cannot
        // leave later tests printing into the buffer.
        PrintStream o = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            MolWeightAssembler.main(new String[] {f.getPath()});
        } finally {
            System.setOut(o);
        }
        // toluene to chlorobenzene: methyl, ethyl and chloro on the ring
        assertEquals("weight = [92.062600256, 112.00797784]", out.toString().trim());
    }

    @Test
    public void libraryCountAgreesWithCounter() throws Exception {
        RgMolecule rg = read();
        // The resource has three members. The assembler's count must equal the counter's, which
        // returns a `long` and is widened for the comparison.
        BigInteger n = new EnumerationCountAssembler().calculate(rg);
        ExpansionCounter ec = new ExpansionCounter();
        ec.setMolecule(rg);
        assertEquals(BigInteger.valueOf(ec.countExpansions()), n);
        assertEquals(BigInteger.valueOf(3), n);

        // an any-type bond in the root gives three bond types for each member
        Molecule root = rg.getRoot();
        // Bond 1 becomes an any-type bond: 3 members × 3 bond types = 9.
        root.getBond(1).setType(MolBond.ANY);
        assertEquals(BigInteger.valueOf(9), new EnumerationCountAssembler().calculate(rg));
    }

    @Test
    public void countOfManyAnyBondsDoesNotOverflow() throws Exception {
        // Builds 42 carbons joined by 41 `~` (any) bonds. The count 3^41 ≈ 3.6e19 exceeds
        // `Long.MAX_VALUE` ≈ 9.2e18, so only an exact `BigInteger` result matches.
        StringBuilder smarts = new StringBuilder("C");
        for (int i = 0; i < 41; i++) {
            smarts.append("~C");
        }
        assertEquals(BigInteger.valueOf(3).pow(41),
                new EnumerationCountAssembler().calculate(MolImporter.importMol(smarts.toString())));
    }

    @Test
    public void linkNodeRepeatsItsAtom() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        MolAtom link = mol.getAtom(1);
        // The middle carbon repeats one to three times, which gives three members. The upper mass
        // is 46.0419 + 2 × 14.0157 (CH2) = 74.0732.
        link.setMinRepetitions(1);
        link.setMaxRepetitions(3);
        link.setLinkNodeOuterAtom(0, 0);
        link.setLinkNodeOuterAtom(1, 1);
        double[] w = new MolWeightAssembler().calculate(mol);
        // ethanol to butanol: one to three CH2 units
        assertEquals(46.0419, w[0], 1e-3);
        assertEquals(74.0732, w[1], 1e-3);
        assertEquals(BigInteger.valueOf(3), new EnumerationCountAssembler().calculate(mol));
    }

    @Test
    public void rgroupsOfDifferentBondTypesAreRejected() throws Exception {
        RgMolecule rg = read();
        Molecule root = rg.getRoot();
        // Adds a second R1 atom bonded to atom 0 with bond order 2. The message must name R1 so
        // the user can tell which group is at fault.
        MolAtom r2 = new MolAtom(MolAtom.RGROUP);
        r2.setRgroup(1);
        root.add(r2);
        root.add(new MolBond(root.getAtom(0), r2, 2));
        try {
            new MolWeightAssembler().calculate(rg);
            fail("accepted R1 with a single and a double bond");
        } catch (UnsupportedMarkushException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("R1"));
        }
    }
}
