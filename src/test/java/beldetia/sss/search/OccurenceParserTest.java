/*
 * Checks that OccurenceParser matches integers against a comma-separated list of single values,
 * inclusive ranges and strict open bounds, and that a bound without its number raises
 * IllegalArgumentException from test, not from setOccurenceString.
 */
package beldetia.sss.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Occurrence conditions: single values, inclusive ranges and open bounds, and the conditions
 * that are refused.
 */
public class OccurenceParserTest {

    @Test
    public void testsTheConditionsOfTheDemo() {
        OccurenceParser op = new OccurenceParser();
        op.setOccurenceString("3, 6-8 ,>18, <2");
        StringBuilder hits = new StringBuilder();
        for (int x = 0; x < 21; x++) {
            if (op.test(x)) {
                hits.append(x).append(' ');
            }
        }
        // Over 0 to 20, <2 gives 0 and 1, 3 gives 3, 6-8 gives 6, 7 and 8, and >18 gives 19 and
        // 20; the spaces around the commas are ignored.
        assertEquals("0 1 3 6 7 8 19 20 ", hits.toString());
    }

    @Test
    public void refusesMissingBounds() {
        for (String s : new String[] {"4-", ">"}) {
            OccurenceParser op = new OccurenceParser();
            op.setOccurenceString(s);
            try {
                op.test(1);
                fail(s);
            } catch (IllegalArgumentException e) {
                // expected; NumberFormatException is one too
            }
        }
    }
}
