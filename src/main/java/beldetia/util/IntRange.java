package beldetia.util;

import java.util.ArrayList;

/**
 * A set of non-negative integers given by a range string: comma separated values and
 * intervals, e.g. "1-6", "11-" (11 and up), "-10" (up to 10), "2,4,7-9", "&gt;0", "&lt;5";
 * "n" or an empty string means 1 and up. The values can be walked in ascending order with
 * {@link #hasNext()} and {@link #next()}, optionally limited to a number of values.
 */
public class IntRange {

    /** Upper limit of an unbounded interval. */
    public static final int INFINITE = Integer.MAX_VALUE;

    /** Disjoint intervals in ascending order, each {low, high}. */
    private ArrayList<int[]> intervals = new ArrayList<int[]>();

    /**
     * A negative value means no limit.
     */
    private int maxCount = -1;
    /**
     * given counts the values next has handed out. iterValue is the next value, or -1 when the
     * walk is over.
     */
    private int given = 0;
    private int iterInterval = 0;
    private int iterValue = -1;

    /**
     * Creates a range from its string form.
     * @param range the range string
     * @throws IllegalArgumentException if the string is not a range
     */
    public IntRange(String range) {
        // Whitespace is dropped everywhere, so " 2 , 4 " reads as "2,4", and null counts as empty.
        String r = range == null ? "" : range.replaceAll("\\s+", "");
        if (r.length() == 0 || r.equalsIgnoreCase("n")) {
            r = "1-";
        }
        // A limit of -1 keeps empty parts, so "2,,4" or a trailing comma fails on the empty part
        // instead of being skipped.
        for (String part : r.split(",", -1)) {
            add(parse(part, range));
        }
        reset();
    }

    private static int[] parse(String part, String range) {
        try {
            if (part.startsWith(">")) {
                // ">5" means 6 and up.
                return new int[] {Integer.parseInt(part.substring(1)) + 1, INFINITE};
            }
            if (part.startsWith("<")) {
                // "<5" gives 0-4, while "<0" holds nothing and is rejected.
                int high = Integer.parseInt(part.substring(1)) - 1;
                if (high < 0) {
                    throw new IllegalArgumentException("Empty range: " + range);
                }
                return new int[] {0, high};
            }
            // A leading dash means "from 0", so "-3" reads as 0 to 3 and never as the value -3.
            int dash = part.indexOf('-');
            if (dash < 0) {
                int v = Integer.parseInt(part);
                return new int[] {v, v};
            }
            String a = part.substring(0, dash);
            String b = part.substring(dash + 1);
            int low = a.length() == 0 ? 0 : Integer.parseInt(a);
            int high = b.length() == 0 ? INFINITE : Integer.parseInt(b);
            if (low > high || low < 0) {
                throw new IllegalArgumentException("Invalid range: " + range);
            }
            return new int[] {low, high};
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid range: " + range);
        }
    }

    /**
     * Checks whether a string is a valid range string.
     * @param range the string
     * @return true if {@link #IntRange(String)} accepts it
     */
    public static boolean isValidRangeString(String range) {
        try {
            new IntRange(range);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * This merges iv into the sorted, disjoint list. Intervals ending more than one below low stay
     * before it, those starting more than one above high go after it, and any that overlap or
     * touch are folded in: {1,3} and {4,6} become {1,6}.
     */
    private void add(int[] iv) {
        ArrayList<int[]> result = new ArrayList<int[]>();
        int low = iv[0], high = iv[1];
        boolean placed = false;
        for (int[] cur : intervals) {
            // The INFINITE check keeps cur[1] + 1 from overflowing; high is checked the same way
            // below.
            if (cur[1] != INFINITE && cur[1] + 1 < low) {
                result.add(cur);
            } else if (high != INFINITE && high + 1 < cur[0]) {
                if (!placed) {
                    result.add(new int[] {low, high});
                    placed = true;
                }
                result.add(cur);
            } else {
                low = Math.min(low, cur[0]);
                high = Math.max(high, cur[1]);
            }
        }
        // The merged interval goes last when no interval starts after it.
        if (!placed) {
            result.add(new int[] {low, high});
        }
        intervals = result;
    }

    /**
     * Keeps only the values that the other range holds too.
     * @param other the other range
     */
    public void intersectionWith(IntRange other) {
        // Both lists are sorted and disjoint, so the pairwise overlaps come out sorted and
        // disjoint too. The count limit is kept.
        ArrayList<int[]> result = new ArrayList<int[]>();
        for (int[] a : intervals) {
            for (int[] b : other.intervals) {
                int low = Math.max(a[0], b[0]);
                int high = Math.min(a[1], b[1]);
                if (low <= high) {
                    result.add(new int[] {low, high});
                }
            }
        }
        intervals = result;
        // The walk restarts because the intervals it pointed into are replaced.
        reset();
    }

    /**
     * Adds the values of another range.
     * @param other the other range
     */
    public void unionWith(IntRange other) {
        for (int[] b : other.intervals) {
            // Copying means the other range's arrays are not shared.
            add(new int[] {b[0], b[1]});
        }
        reset();
    }

    /**
     * @return the smallest value, or -1 if the range is empty
     */
    public int min() {
        return intervals.isEmpty() ? -1 : intervals.get(0)[0];
    }

    /**
     * @return the largest value, {@link #INFINITE} if unbounded, or -1 if the range is empty
     */
    public int max() {
        return intervals.isEmpty() ? -1 : intervals.get(intervals.size() - 1)[1];
    }

    /**
     * @param value a value
     * @return true if the range holds it
     */
    public boolean contains(int value) {
        for (int[] iv : intervals) {
            if (value >= iv[0] && value <= iv[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Limits the number of values that {@link #next()} gives, and restarts the walk.
     * @param count the most values, or a negative number for no limit
     */
    public void setMaxCount(int count) {
        maxCount = count;
        reset();
    }

    /**
     * @return the number of values that a walk gives (with the limit set), or
     *         {@link #INFINITE} for an unbounded range without a limit
     */
    public int size() {
        long n = 0;
        for (int[] iv : intervals) {
            // An unbounded interval counts as INFINITE. The long sum can't overflow, and any total
            // above INFINITE is capped: "1-6,11-" gives INFINITE, or 10 with a limit of 10.
            n += iv[1] == INFINITE ? INFINITE : (long) iv[1] - iv[0] + 1;
        }
        if (maxCount >= 0 && n > maxCount) {
            n = maxCount;
        }
        return n > INFINITE ? INFINITE : (int) n;
    }

    /**
     * Restarts the walk over the values.
     */
    public void reset() {
        given = 0;
        iterInterval = 0;
        iterValue = intervals.isEmpty() ? -1 : intervals.get(0)[0];
    }

    /**
     * @return true if the walk has more values
     */
    public boolean hasNext() {
        // The limit counts values from the start of the walk, not from the last reset of the
        // intervals alone.
        return iterInterval < intervals.size() && (maxCount < 0 || given < maxCount);
    }

    /**
     * @return the next value of the walk, in ascending order
     */
    public int next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        int v = iterValue;
        given++;
        int[] iv = intervals.get(iterInterval);
        // At an interval's end the walk jumps to the start of the next one, or to -1 after the
        // last.
        if (v >= iv[1]) {
            iterInterval++;
            iterValue = iterInterval < intervals.size() ? intervals.get(iterInterval)[0] : -1;
        } else {
            iterValue = v + 1;
        }
        return v;
    }

    /**
     * @return the range string, e.g. "1-6", "11-" or "2,4"
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int[] iv : intervals) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            if (iv[0] == iv[1]) {
                sb.append(iv[0]);
            } else {
                sb.append(iv[0]).append('-');
                // An unbounded end is written as a trailing dash, e.g. "11-", which the
                // constructor reads back the same. "<5" is written as "0-4".
                if (iv[1] != INFINITE) {
                    sb.append(iv[1]);
                }
            }
        }
        return sb.toString();
    }
}
