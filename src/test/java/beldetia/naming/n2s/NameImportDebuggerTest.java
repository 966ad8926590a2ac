/*
 * Runs the debugger's main on cyclohexanol with System.out redirected to a buffer, then checks the
 * printed text: a token row for the ending ol, the token lists of the first parse pass, a header
 * for the second pass, the SMILES OC1CCCCC1 at the end, and no != anywhere in the output.
 */
package beldetia.naming.n2s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The name import debugger prints a name's tokens and parses it through both parser entry points,
 * which agree.
 */
public class NameImportDebuggerTest {

    @BeforeClass
    public static void home() throws Exception {
        NamingTestHome.init();
    }

    @Test
    public void tokensAndBothParses() throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An auto-flushing UTF-8 stream captures the output; the finally block restores System.out
        // even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            NameImportDebugger.main(new String[] {"cyclohexanol"});
        } finally {
            System.setOut(saved);
        }
        // Removing carriage returns lets the newline-based expectations hold on either line
        // ending.
        String text = out.toString("UTF-8").replace("\r", "");
        assertTrue(text, text.contains("\nol\t\tEndingToken\tO\t\tNOT_SET\t\t\n"));
        assertTrue(text, text.contains("\nREVOLUTION\n[cyclo, hex [], an, ol]\n[cycle(6) [], an, ol] <- Cyclo\n"));
        assertTrue(text, text.contains("\nREVOLUTION 2\n"));
        assertTrue(text, text.endsWith("\ncycle(6) []  an   ol O\n\nOC1CCCCC1\n"));
        assertFalse(text, text.contains("!="));
    }
}
