/*
 * Builds an SD file of three named molecules in a temporary folder, runs CountTokens.main on its
 * path with System.out sent to a buffer, and checks the printed lines of count, tab and token.
 * System.out is restored in a finally block, so a failing run does not leave later tests writing
 * into the buffer.
 */
package beldetia.marvin.io.formats.name.util;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Counts the lexer's tokens in the names of a structure file, the most frequent first; an unknown
 * word counts as one token.
 */
public class CountTokensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countsTokensOfNames() throws Exception {
        File sdf = tmp.newFile("names.sdf");
        MolExporter ex = new MolExporter(sdf.getPath(), "sdf");
        // The second name holds two names separated by "; ". The tokens come to eth, an, ol; prop,
        // an, ol; meth, yl, prop, ane; and foobarium, which gives 8 distinct tokens, with an, ol
        // and prop counted twice.
        String[][] entries = {{"CCO", "ethanol"}, {"CCCO", "propan-1-ol; 2-methylpropane"}, {"C", "foobarium"}};
        for (String[] e : entries) {
            Molecule m = MolImporter.importMol(e[0], "smiles");
            m.setName(e[1]);
            ex.write(m);
        }
        ex.close();
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure each printed line reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            CountTokens.main(new String[] {sdf.getPath()});
        } finally {
            System.setOut(saved);
        }
        // Stripping "\r" lets the split work with either line-end convention.
        String[] lines = out.toString().replace("\r", "").split("\n");
        assertEquals(8, lines.length);
        // The first line must have count 2, which checks that the most frequent tokens come first.
        assertEquals("2\t", lines[0].substring(0, 2));
        // A TreeSet sorts the lines as strings, so the order among tokens with equal counts does
        // not matter.
        assertEquals("[1\tane, 1\teth, 1\tfoobarium, 1\tmeth, 1\tyl, 2\tan, 2\tol, 2\tprop]",
                new java.util.TreeSet<String>(java.util.Arrays.asList(lines)).toString());
    }
}
