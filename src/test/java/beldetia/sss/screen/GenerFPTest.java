/*
 * Runs the generfp command line in process, with standard input and output replaced by byte
 * buffers. It then checks its output lines: fingerprint bits, decimal against hexadecimal fields,
 * statistics, and empty input. Each test sends SMILES text, one molecule per line, and reads back
 * one output line per line of input.
 */
package beldetia.sss.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * Fingerprints of a SMILES file through the generfp command line, and the rule that screening
 * rests on: a substructure sets no bit that its superstructure does not set.
 */
public class GenerFPTest {

    /**
     * Swaps System.in and System.out for buffers and puts the real streams back in finally, even
     * if main throws. The output is split on any line break, so a platform line separator does not
     * matter.
     */
    private static String[] run(String input, String... args) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes("UTF-8")));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            GenerFP.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buf.toString("UTF-8").split("\\R");
    }

    @Test
    public void substructureBitsAreInTheSuperstructure() throws Exception {
        // Phenol is a substructure of paracetamol, so each bit of the first line must also be set
        // in the second; with "-fl 16" each line is 128 characters.
        String[] lines = run("c1ccccc1O\nCC(=O)Nc1ccc(O)cc1\n", "-fl", "16", "-f1", "-s", "n");
        assertEquals(2, lines.length);
        assertEquals(128, lines[0].length());
        for (int i = 0; i < 128; i++) {
            assertTrue("bit " + i, lines[0].charAt(i) == '0' || lines[1].charAt(i) == '1');
        }
        assertEquals("0", lines[0].substring(127)); // 127 is the largest prime below 128 bits
    }

    @Test
    public void hexadecimalOutputSeparatesWholeBytes() throws Exception {
        // The same molecule is printed twice, once in the decimal form and once in the hexadecimal
        // form. Each comma-separated field must hold the same number in both, and 8 fields are
        // expected.
        String[] dec = run("CCO\n", "-fl", "8", "-fd")[0].split(",");
        String[] hex = run("CCO\n", "-fl", "8", "-fh")[0].split(",");
        assertEquals(8, hex.length);
        for (int i = 0; i < 8; i++) {
            assertEquals(Integer.parseInt(dec[i]), Integer.parseInt(hex[i], 16));
        }
    }

    @Test
    public void statisticsCountTheMolecules() throws Exception {
        String[] lines = run("CCO\nCCN\nc1ccccc1\n", "-stat", "-fl", "8", "-pl", "3", "-bc", "1");
        assertEquals("Number of molecules = 3", lines[0]);
        // The table header sits a fixed number of lines before the end, after the per-bit rows the
        // options ask for.
        assertEquals(" bit    occ.   %", lines[lines.length - 62]);
    }

    @Test
    public void emptyInputHasNoMolecules() throws Exception {
        // Even with no input lines, the count line is still printed, with zero.
        assertEquals("Number of molecules = 0", run("", "-stat")[0]);
    }
}
