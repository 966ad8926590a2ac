/*
 * Exercises the dictionary tools: BuildBlacklist run as a program on a word file, and
 * MoleculeComparator with and without its ignore options. The blacklist test reads what the tool
 * prints to standard output. The comparator tests also check that comparing does not change the
 * molecules passed in.
 */
package beldetia.marvin.io.formats.name.dictionaries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.NamingTestHome;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The dictionary tools: the blacklist builder lists the traditional names of a word list that are
 * not common words; the molecule comparator tells structures apart, ignoring what it is told to.
 */
public class DictionaryToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void home() throws Exception {
        NamingTestHome.init();
    }

    @Test
    public void buildBlacklistListsTraditionalNames() throws Exception {
        File words = tmp.newFile("words.txt");
        try (FileWriter w = new FileWriter(words)) {
            w.write("ethanol\naspirin\nwater\nlead\ncaffeine\n");
        }
        File blacklist = new File("blacklist.txt");
        // blacklist.txt lands in the working directory; it is deleted afterwards only if it did
        // not exist before, so an existing file is kept.
        boolean existed = blacklist.exists();
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped for an auto-flushing buffer and restored in finally even if main
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            BuildBlacklist.main(new String[] {words.getPath()});
        } finally {
            System.setOut(saved);
            if (!existed) {
                blacklist.delete();
            }
        }
        // Of the five words only aspirin and caffeine are expected; carriage returns are stripped
        // so Windows line endings still match.
        assertEquals("aspirin\ncaffeine\n", out.toString().replace("\r", ""));
    }

    @Test
    public void moleculeComparator() throws Exception {
        MoleculeComparator cmp = new MoleculeComparator();
        assertTrue(cmp.eq(MolImporter.importMol("OCC"), MolImporter.importMol("CCO")));
        assertFalse(cmp.eq(MolImporter.importMol("CCO"), MolImporter.importMol("COC")));
        // The default comparator tells enantiomers apart; ignoreStereo makes them equal.
        assertFalse(cmp.eq(MolImporter.importMol("C[C@H](N)O"), MolImporter.importMol("C[C@@H](N)O")));
        assertTrue(new MoleculeComparator().ignoreStereo().eq(MolImporter.importMol("C[C@H](N)O"),
                MolImporter.importMol("C[C@@H](N)O")));
        // tautomers, which only the InChI check finds equal
        Molecule twice = MolImporter.importMol("C[C@H](N)C(O)=N.C[C@H](N)C(O)=N");
        Molecule once = MolImporter.importMol("C[C@H](N)C(N)=O");
        // Both molecules get the absolute stereo flag; ignoreDuplicateFragments lets the two
        // identical fragments of twice count as one.
        twice.setAbsStereo(true);
        once.setAbsStereo(true);
        assertTrue(new MoleculeComparator().ignoreDuplicateFragments().eq(twice, once));
    }

    @Test
    public void moleculeComparatorComparesSmiles() throws Exception {
        // eqSmiles compares by SMILES; input atom order does not matter and ignoreStereo applies
        // to it as well.
        assertTrue(new MoleculeComparator().eqSmiles(MolImporter.importMol("OCC"), MolImporter.importMol("CCO")));
        assertTrue(new MoleculeComparator().ignoreStereo().eqSmiles(MolImporter.importMol("C[C@H](N)O"),
                MolImporter.importMol("C[C@@H](N)O")));
    }

    @Test
    public void moleculeComparatorLeavesTheGivenMoleculesUnchanged() throws Exception {
        Molecule trans = MolImporter.importMol("C/C=C/C");
        Molecule cis = MolImporter.importMol("C/C=C\\C");
        trans.setAbsStereo(true);
        // SMILES and flag are captured before comparing; ignoring cis/trans and relative stereo
        // must not strip the double-bond stereo or the absolute flag from the caller's molecule.
        String smiles = trans.toFormat("smiles");
        assertTrue(new MoleculeComparator().ignoreCisTrans().ignoreRelativeStereoDifferences().eq(trans, cis));
        assertEquals(smiles, trans.toFormat("smiles"));
        assertTrue(trans.isAbsStereo());
    }
}
