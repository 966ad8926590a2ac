package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.util.U;

/**
 * Prints arrays with a title to standard error.
 */
public class ErrPrint {

    /**
     * Prints the title and the values on one line.
     */
    public static void errPrint(String title, double[] values) {
        // Goes to standard error, not to the HTML debug page.
        System.err.println(title + " " + U.sel(values));
    }

    /**
     * Prints the title and the values on one line.
     */
    public static void errPrint(String title, int[] values) {
        System.err.println(title + " " + U.sel(values));
    }
}
