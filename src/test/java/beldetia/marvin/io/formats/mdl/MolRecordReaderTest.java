package beldetia.marvin.io.formats.mdl;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The MDL record reader splits a stream into the text of its records.
 */
public class MolRecordReaderTest {

    private static final String WATER = "water\n  -ISIS-  01010100003D\n\n"
            + "  1  0  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "M  END\n";

    @Test
    public void blankCountFieldIsPassedOver() throws Exception {
        // no reactants (a blank field), one product
        String rxn = "$RXN\n\n  -ISIS-\n\n     1\n$MOL\n" + WATER;
        MolRecordReader reader = new MolRecordReader(
                new ByteArrayInputStream(rxn.getBytes("US-ASCII")), "rxn");
        String record = reader.nextRecord().getString();
        assertTrue(record, record.contains("$MOL\nwater\n") && record.contains("M  END"));
    }
}
