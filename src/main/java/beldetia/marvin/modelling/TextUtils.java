package beldetia.marvin.modelling;

import java.text.DecimalFormat;

/**
 * Number formatting of the debug tables of 3D cleaning.
 */
public class TextUtils {

    private static final DecimalFormat FORMAT = new DecimalFormat("0.0000");

    /**
     * Formats a number with four decimals.
     * @param d the number
     * @return the text
     */
    public static String formatNumber(double d) {
        // DecimalFormat is not thread-safe. The shared instance is locked so that concurrent calls
        // don't mix their output.
        synchronized (FORMAT) {
            return FORMAT.format(d);
        }
    }
}
