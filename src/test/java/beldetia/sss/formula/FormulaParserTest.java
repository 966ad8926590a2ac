/*
 * Checks parsed formula queries, where each component's atoms map holds a min and max count pair
 * per key, and checks that malformed input throws IllegalArgumentException.
 */
package beldetia.sss.formula;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * Formula queries: count ranges, multiplied parentheses, components, and the syntax errors.
 */
public class FormulaParserTest {

    @Test
    public void parsesRangesAndMultipliers() {
        // The dot splits the input into two components; 2-4 gives the range {2, 4}, and (CH2)3
        // multiplies each count inside the parentheses by three, so 1 becomes 3 and 2 becomes 6.
        FormulaDescriptor fd = new FormulaParser().parseQuery("C2-4H6O.(CH2)3");
        assertEquals(2, fd.getComponentCount());
        assertArrayEquals(new int[] {2, 4}, fd.getComponent(0).atoms.get(6000));
        assertArrayEquals(new int[] {6, 6}, fd.getComponent(0).atoms.get(1000));
        assertArrayEquals(new int[] {1, 1}, fd.getComponent(0).atoms.get(8000));
        assertArrayEquals(new int[] {3, 3}, fd.getComponent(1).atoms.get(6000));
        assertArrayEquals(new int[] {6, 6}, fd.getComponent(1).atoms.get(1000));
    }

    @Test
    public void refusesBadSyntax() {
        // A trailing dot, doubled parentheses and an unknown character must each throw; fail
        // raises an AssertionError, which the catch does not take, so a parse that succeeds fails
        // the test.
        for (String s : new String[] {"C2.", "C((H))2", "C$"}) {
            try {
                new FormulaParser().parseQuery(s);
                fail(s);
            } catch (IllegalArgumentException e) {
                // expected
            }
        }
    }
}
