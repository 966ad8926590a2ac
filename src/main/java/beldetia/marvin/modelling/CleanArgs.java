package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.StdErrVerbosePrinter;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;

import java.text.DecimalFormat;

/**
 * The global options and debug state of 3D cleaning: the options that the Clean3D option
 * string sets, the verbose printer, the debug printer and the tracer of a run.
 */
public class CleanArgs {

    /** Fragment sequence of the builder: 1 balanced, 2 unbalanced. */
    public static int OPT_FRAGSEQUENCE = 1;
    /** Optimizer: 1 the IS optimizer, 2 the gradient optimizer. */
    public static int OPT_OPTIMIZERTOUSE = 2;
    /** Whether the cleaner was invoked again on its own result. */
    public static boolean CLEANER_REINVOKED = false;
    /** Whether the original coordinates are used as a starting point (debugging). */
    public static boolean OPT_DEBUG_USEORIGCOORDINATES = false;
    /** Whether the fragment database lookup is skipped. */
    public static boolean OPT_CLEAN_SKIPDBLOOKUP = false;

    /** The tracer of the run, or null when none is running. */
    public static Tracer cltracer = null;

    /**
     * This state is static and shared by every run in the JVM. reset() brings it back to the
     * defaults before a run.
     */
    private static debugPrintout debug = null;
    private static VerbosePrinter vp = null;
    private static boolean verbose = false;
    /**
     * The clock starts when the class loads. Until reset() is called, the elapsed time counts from
     * then.
     */
    private static long startTime = System.currentTimeMillis();

    private static final String HELP_MESSAGE =
            "Clean 3D options (separated by spaces):\n"
            + "  fragsequence N  fragment sequence: 1 balanced, 2 unbalanced\n"
            + "  optimizer N     0 the IS optimizer, 1 the gradient optimizer\n"
            + "  reinvoked       the cleaner runs on its own result\n"
            + "  skipdblookup    no fragment database lookup\n"
            + "  verbose         progress on standard error\n"
            + "  help            this message\n";

    /**
     * Sets every option back to its default and starts the clock of a new run.
     */
    public static void reset() {
        OPT_FRAGSEQUENCE = 1;
        OPT_OPTIMIZERTOUSE = 2;
        OPT_DEBUG_USEORIGCOORDINATES = false;
        OPT_CLEAN_SKIPDBLOOKUP = false;
        verbose = false;
        vp = null;
        debug = null;
        startTime = System.currentTimeMillis();
        // reset clears the reinvoke state through the same method that callers use to clear only
        // that part.
        resetReinvokeDependents();
    }

    /**
     * Clears the state that depends on whether the cleaner was invoked again.
     */
    public static void resetReinvokeDependents() {
        CLEANER_REINVOKED = false;
    }

    /** @return whether verbose output is on */
    public static boolean doVerbose() {
        return verbose;
    }

    /** Turns verbose output on or off. */
    public static void setVerbose(boolean on) {
        verbose = on;
    }

    /** Prints the message through the current verbose printer. */
    public static void verbose(String message) {
        // A missing or closed printer is replaced by a new standard error printer tied to the
        // current debug printer, so a message is never dropped.
        if (vp == null || vp.isClosed()) {
            vp = new StdErrVerbosePrinter(debug);
        }
        vp.print(message);
    }

    /** Prints the message and its detail through the current verbose printer. */
    public static void verbose(String message, String detail) {
        if (vp == null || vp.isClosed()) {
            vp = new StdErrVerbosePrinter(debug);
        }
        vp.print(message, detail);
    }

    /** Sets the current verbose printer. */
    public static void setVP(VerbosePrinter printer) {
        vp = printer;
    }

    /** @return the debug printer of the run, or null when debugging is off */
    public static debugPrintout getDebug() {
        return debug;
    }

    /** Sets the debug printer of the run, or null to turn debugging off. */
    public static void setDebug(debugPrintout printer) {
        debug = printer;
    }

    /** @return the tracer of the run, or null */
    public static Tracer getTracer() {
        return cltracer;
    }

    /** @return the time since the run started, in seconds with three decimals */
    public static String getFormattedElapsedTime() {
        // For example, 1234 ms gives "1.234 s".
        return new DecimalFormat("0.000").format((System.currentTimeMillis() - startTime) / 1000.0)
                + " s";
    }

    /** @return the text that describes the options */
    public static String getDefaultHelpMessage() {
        return HELP_MESSAGE;
    }

    /**
     * Prints the help message if the option string asks for it.
     */
    public static void checkToPrintHelpMessage(String options) {
        // The spaces added at both ends let the word match at the start or end. The \s on both
        // sides keeps "helpful" or "-hx" from matching. Lower-casing lets "HELP" and "-H" match
        // too.
        if (options != null && (" " + options.toLowerCase() + " ").matches(".*\\s(help|-h|\\?)\\s.*")) {
            System.err.print(HELP_MESSAGE);
        }
    }
}
