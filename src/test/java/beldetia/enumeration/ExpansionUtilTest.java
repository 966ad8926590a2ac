/*
 * Copies an R-group molfile from the test resources into a temporary folder and uses it to test
 * ExpansionUtil's main and the ExpansionCounter. main runs with System.out and System.err
 * captured. With "f" it writes the R-group structure as MRV without the unused R2, and for a file
 * without R-groups it prints only an error. The counter tests count expansions for all or for
 * selected atoms, reject an undefined or circular R-group, and count homology group members only
 * when homology enumeration is on.
 */
package beldetia.enumeration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ExpansionUtil start on an R-group file, and the counting of Markush structures that the
 * enumerators rest on.
 */
public class ExpansionUtilTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Toluene with R1 (methyl, chloro, ethyl) on the ring; R2 (hydroxy) is defined, not used. */
    static File rgroupFile() throws Exception {
        File f = new File(tmp.getRoot(), "rgroup.mol");
        // The copy is made once and reused by every test, since the folder lives for the whole
        // class.
        if (!f.exists()) {
            Files.copy(ExpansionUtilTest.class.getResourceAsStream("rgroup.mol"), f.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return f;
    }

    private static String[] run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream o = System.out, e = System.err;
        // Both streams are swapped for autoflushing PrintStreams and put back in finally, so a
        // failing main still restores them.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        try {
            ExpansionUtil.main(args);
        } finally {
            System.setOut(o);
            System.setErr(e);
        }
        // Index 0 holds what main wrote to standard output, and index 1 what it wrote to standard
        // error.
        return new String[] {out.toString(), err.toString()};
    }

    @Test
    public void mainFixesRgroupDefinitions() throws Exception {
        String[] r = run("f", rgroupFile().getPath());
        assertTrue(r[0], r[0].contains("rgroupRef=\"1\""));
        assertTrue(r[0], r[0].contains("<Rgroup rgroupID=\"1\">"));
        assertFalse("unused R2 kept: " + r[0], r[0].contains("rgroupID=\"2\""));
        // the MRV reads back as the trimmed R-group structure
        RgMolecule back = (RgMolecule) MolImporter.importMol(r[0].trim());
        assertEquals(1, back.getRgroupCount());
        // R1 comes back with all three of its members.
        assertEquals(3, back.getRgroupMemberCount(0));

        File plain = tmp.newFile("plain.smi");
        Files.write(plain.toPath(), "CCO\n".getBytes("US-ASCII"));
        r = run(plain.getPath());
        // A plain SMILES file gives nothing on standard output and the error message on standard
        // error.
        assertEquals("", r[0]);
        assertTrue(r[1], r[1].contains("A molecule containing Rgroups should be the input."));
    }

    @Test
    public void countsMembersOfMarkedRatomsOnly() throws Exception {
        RgMolecule rg = (RgMolecule) new MolImporter(rgroupFile().getPath()).read();
        ExpansionCounter ec = new ExpansionCounter();
        ec.setMolecule(rg);
        assertEquals(3, ec.countExpansions());
        // With only index 0 in the array the count drops to 1, so R1's three members no longer
        // count.
        ec.setMolecule(rg, new int[] {0});
        assertEquals(1, ec.countExpansions());
        assertTrue(ExpansionUtil.isMarkushMolecule(rg));

        // an R-group file written and read back keeps its members and attachment points
        RgMolecule back = (RgMolecule) MolImporter.importMol(
                beldetia.formats.MolExporter.exportToFormat(rg, "mol"));
        // The read-back structure's graph union has as many atoms as the original's.
        assertEquals(rg.getGraphUnion().getAtomCount(), back.getGraphUnion().getAtomCount());
        ec.setMolecule(back);
        assertEquals(3, ec.countExpansions());
    }

    @Test
    public void missingOrCircularRgroupIsAnError() throws Exception {
        RgMolecule rg = (RgMolecule) new MolImporter(rgroupFile().getPath()).read();
        // Atom 6 is the R atom; pointing it at R5, which the file doesn't define, must give the
        // missing-definition message.
        rg.getAtom(6).setRgroup(5);
        assertTrue(ExpansionCounter.getMarkushErrorMessage(rg), ExpansionCounter
                .getMarkushErrorMessage(rg).contains("No definition of R-group R5"));
        rg.getAtom(6).setRgroup(2);
        Molecule member = rg.getRgroupMember(rg.findRgroupIndex(2), 0);
        // Turning the first atom of R2's first member into an R2 atom makes R2 contain itself.
        member.getAtom(0).setAtno(MolAtom.RGROUP);
        member.getAtom(0).setRgroup(2);
        try {
            ExpansionCounter.checkMarkushStructure(rg);
            fail("circular R-group accepted");
        } catch (ExpansionException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Circular"));
        }
    }

    @Test
    public void homologyGroupCountsItsMembers() throws Exception {
        Molecule mol = MolImporter.importMol("CC*");
        MolAtom hg = mol.getAtom(2);
        hg.setAtno(MolAtom.PSEUDO);
        hg.setAliasstr("Halogen");
        assertTrue(HomologyConstants.containsHomology(mol));
        ExpansionCounter ec = new ExpansionCounter();
        ec.setMolecule(mol);
        assertEquals(1, ec.countExpansions());
        ec.setEnumerateHomology(true);
        // After the flag changes, and later after the alias changes, the molecule is set again
        // before counting.
        ec.setMolecule(mol);
        // Halogen counts as four members once homology enumeration is on, against one without it.
        assertEquals(4, ec.countExpansions());

        hg.setAliasstr("ALK");
        // ALK with SIZE LO must give eight members, as the assertion message lists them.
        hg.putProperty("SIZE", "LO");
        ec.setMolecule(mol);
        assertEquals("methyl to hexyl, isopropyl, tert-butyl", 8, ec.countExpansions());
    }
}
