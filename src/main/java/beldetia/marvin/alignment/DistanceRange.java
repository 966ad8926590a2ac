package beldetia.marvin.alignment;

/**
 * The range [min, max] that the distance of two nodes can take over the conformers of a
 * molecule.
 */
class DistanceRange {

    private double min;
    private double max;
    private Node node1;
    private Node node2;
    private final NodeColor color;

    DistanceRange(double min, double max, Node node1, Node node2, NodeColor color) {
        this.min = min;
        this.max = max;
        this.node1 = node1;
        this.node2 = node2;
        this.color = color;
    }

    /** An empty range, to be filled by {@link #section}. */
    DistanceRange(NodeColor color) {
        // Minimum 0 above maximum -1 makes the range empty until section() fills it; tanimoto()
        // gives 0 for such a range.
        this(0, -1, null, null, color);
    }

    double getMin() {
        return min;
    }

    double getMax() {
        return max;
    }

    /**
     * @return the length of the common part of the two ranges over the length of their union;
     *         0 when they do not overlap
     */
    double tanimoto(DistanceRange other) {
        // Example: [1, 3] and [2, 5] share 1 of a union of 4, giving 0.25.
        double common = Math.min(max, other.max) - Math.max(min, other.min);
        if (common <= 0) {
            return 0;
        }
        double union = Math.max(max, other.max) - Math.min(min, other.min);
        return union > 0 ? common / union : 1;
    }

    /**
     * Puts the common part of the two ranges into out.
     * @return whether they overlap
     */
    static boolean section(DistanceRange r1, DistanceRange r2, DistanceRange out) {
        out.min = Math.max(r1.min, r2.min);
        out.max = Math.min(r1.max, r2.max);
        // Ranges that only touch, one's maximum equal to the other's minimum, count as not
        // overlapping.
        return out.min < out.max;
    }

    /**
     * @return whether three distances taken from the ranges (sides of a triangle) can satisfy
     *         the triangle inequality: no side's minimum exceeds the sum of the other two maxima
     */
    static boolean fulfillsTriangleInequality(DistanceRange a, DistanceRange b, DistanceRange c) {
        // Example: a in [5, 6] with b and c at most 2 each fails, since 5 exceeds 2 + 2.
        return a.min <= b.max + c.max && b.min <= a.max + c.max && c.min <= a.max + b.max;
    }

    @Override
    public String toString() {
        return "DistanceRange " + min + " - " + max
                + (node1 != null ? " between " + node1 + " and " + node2 : "");
    }
}
