package beldetia.marvin.modelling.debug;

/**
 * Prints arrays with a title to standard error.
 */
public class ErrPrint {

    /**
     * Prints the title and the values on one line.
     */
    public static void errPrint(String title, double[] values) {
        StringBuffer sb = new StringBuffer(title);
        if (values == null) {
            sb.append(" null");
        } else {
            for (int i = 0; i < values.length; i++) {
                sb.append(' ').append(values[i]);
            }
        }
        System.err.println(sb);
    }

    /**
     * Prints the title and the values on one line.
     */
    public static void errPrint(String title, int[] values) {
        StringBuffer sb = new StringBuffer(title);
        if (values == null) {
            sb.append(" null");
        } else {
            for (int i = 0; i < values.length; i++) {
                sb.append(' ').append(values[i]);
            }
        }
        System.err.println(sb);
    }
}
