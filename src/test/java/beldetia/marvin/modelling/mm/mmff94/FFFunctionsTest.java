package beldetia.marvin.modelling.mm.mmff94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The FFFunctions start: the MMFF94 angle-bending energies from 0 to pi.
 */
public class FFFunctionsTest {

    @Test
    public void mainPrintsAngleBendingCurveWithItsMinimumAtTheta0() {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The curve is printed to System.err, which is captured here and restored in the finally
        // block.
        System.setErr(new PrintStream(out));
        try {
            FFFunctions.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        String[] lines = out.toString().trim().split("\\s+");
        assertEquals(1000, lines.length);
        int min = 0;
        for (int i = 0; i < lines.length; i++) {
            // Strict less-than keeps the first of equal minima.
            if (Double.parseDouble(lines[i]) < Double.parseDouble(lines[min])) {
                min = i;
            }
        }
        // theta0 = 1.895 rad lies at point 603 of 1000 between 0 and pi
        assertEquals(603, min);
        // The bending energy is zero at the reference angle.
        assertEquals(0.0, Double.parseDouble(lines[min]), 1e-3);
        // the cubic term makes bending to smaller angles cost more than to larger ones
        assertTrue(Double.parseDouble(lines[0]) > Double.parseDouble(lines[999]));
    }
}
