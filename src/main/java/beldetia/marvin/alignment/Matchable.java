package beldetia.marvin.alignment;

/**
 * A constraint that can tell whether its two points are matched.
 */
interface Matchable {

    /**
     * Whether the two points count as matched at their current positions.
     */
    boolean isMatch();
}
