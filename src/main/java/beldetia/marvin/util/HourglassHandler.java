package beldetia.marvin.util;

/**
 * A component that shows a busy (hourglass) cursor while a long task runs.
 * Calls nest: the cursor returns to normal after as many ends as begins.
 */
public interface HourglassHandler {
    /**
     * Shows the busy cursor.
     */
    void beginHourglass();

    /**
     * Ends one begin; the normal cursor returns after the last one.
     */
    void endHourglass();
}
