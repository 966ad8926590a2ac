/*
 * Checks IntRange parsing, walking, union, intersection and validation, then BackTrack's walk over
 * index combinations and IntArray growth.
 */
package beldetia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The ranges of repetitions, sizes and counts that Markush expansion and homology properties
 * read, and the walk over index combinations.
 */
public class IntRangeTest {

    private static List<Integer> walk(IntRange r) {
        List<Integer> l = new ArrayList<Integer>();
        while (r.hasNext()) {
            l.add(r.next());
        }
        return l;
    }

    @Test
    public void rangesParseCombineAndWalk() {
        IntRange r = new IntRange("2,4,7-9");
        assertEquals(List.of(2, 4, 7, 8, 9), walk(r));
        assertEquals(5, r.size());
        assertEquals("2,4,7-9", r.toString());

        IntRange open = new IntRange("n");
        assertEquals(IntRange.INFINITE, open.max());
        open.setMaxCount(3);
        // The open range "n" walks from 1 and stops at the cap set by setMaxCount.
        assertEquals(List.of(1, 2, 3), walk(open));

        IntRange size = new IntRange("1-6");
        size.unionWith(new IntRange("11-"));
        assertEquals("1-6,11-", size.toString());
        size.intersectionWith(new IntRange(">4"));
        // ">4" is strict, so 1-6 is cut to 5-6 while the open 11- stays.
        assertEquals("5-6,11-", size.toString());
        assertTrue(size.contains(12));
        assertFalse(size.contains(8));
        assertEquals(5, size.min());

        assertFalse(IntRange.isValidRangeString("3-1"));
        assertFalse(IntRange.isValidRangeString("a"));
        // A reversed range and a letter are invalid; a range with only an upper bound is valid.
        assertTrue(IntRange.isValidRangeString("-10"));
    }

    @Test
    public void backTrackWalksEveryCombination() {
        BackTrack bt = new BackTrack(new int[][] {{5, 6}, {7, 8, 9}});
        List<String> l = new ArrayList<String>();
        while (bt.hasMoreElements()) {
            int[] c = bt.nextElement();
            l.add(c[0] + "" + c[1]);
        }
        // BackTrack returns indexes into each row, not values; the last position runs fastest, 2 ×
        // 3 = 6 combinations.
        assertEquals(List.of("00", "01", "02", "10", "11", "12"), l);
        // An empty row leaves no combination at all.
        assertFalse(new BackTrack(new int[][] {{1}, {}}).hasMoreElements());

        IntArray a = new IntArray();
        a.setWithExpansion(40, 3);
        assertArrayEquals(new int[] {0, 3}, new int[] {a.get(39), a.get(40)});
        // Setting index 40 grows the array to 41 entries, with 0 in the skipped slots.
        assertEquals(41, a.toArray().length);
    }
}
