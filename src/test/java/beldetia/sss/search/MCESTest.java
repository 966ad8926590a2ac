package beldetia.sss.search;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * The MCES command line: -h prints its usage; a query against a target asks for the MCES
 * licence, which no built-in usage grants, so the run reports the refusal.
 */
public class MCESTest {

    @Test
    public void printsUsageAndRefusesWithoutLicence() throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(o, true, "UTF-8")); // before MCES takes System.out
            System.setErr(new PrintStream(e, true, "UTF-8"));
            MCES.main(new String[] {"-h"});
            // The refusal is printed to System.err, not thrown; a thrown exception would end the
            // test here.
            MCES.main(new String[] {"-q", "c1ccccc1C(=O)O", "-t", "CC(=O)Oc1ccccc1C(O)=O"});
        } finally {
            // Both streams are restored even if a call throws.
            System.setOut(out);
            System.setErr(err);
        }
        // -h writes the usage to System.out.
        assertTrue(o.toString("UTF-8").contains("Usage: mcs [options]"));
        assertTrue(e.toString("UTF-8").contains("No valid license found for MCES"));
    }
}
