/*
 * Runs the pre-lexer's main on a name with System.out captured, and returns the text that follows
 * the Preparsed name: prefix on the first line that has it, or null if no line does.
 */
package beldetia.naming.n2s.lex;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The pre-lexer rewrites CAS index names into name order and mends common spellings.
 */
public class PreLexerTest {

    private static String run(String name) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            PreLexer.main(new String[] {name});
        } finally {
            System.setOut(saved);
        }
        for (String line : out.toString("UTF-8").split("\n")) {
            if (line.startsWith("Preparsed name: ")) {
                return line.substring("Preparsed name: ".length());
            }
        }
        return null;
    }

    @Test
    public void casNamesAndSpellings() throws Exception {
        // The inverted index name comes back with the substituent first, joined to the parent by a
        // zero-width space.
        assertEquals("4-hydroxy-\u200bBenzoic acid", run("Benzoic acid, 4-hydroxy-"));
        // t-butyl is expanded to tert-butyl and sulphide becomes sulfide.
        assertEquals("tert-butyl sulfide", run("t-butyl sulphide"));
    }
}
