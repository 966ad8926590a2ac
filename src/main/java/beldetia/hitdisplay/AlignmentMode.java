package beldetia.hitdisplay;

/**
 * How a displayed hit is aligned to the query: not at all, by rotating the target onto the
 * query, or by laying out the hit part of the target as the query is laid out.
 */
public enum AlignmentMode {
    /**
     * No alignment: the hit keeps the target's own coordinates.
     */
    OFF,
    ROTATE,
    PARTIAL_CLEAN
}
