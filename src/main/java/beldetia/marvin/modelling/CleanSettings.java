package beldetia.marvin.modelling;

import beldetia.marvin.modelling.debug.StdErrVerbosePrinter;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.mm.MMDiagnosticObserver;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * The settings of one 3D cleaning run, read from its option string, with the progress monitor
 * and the time limit of the run.
 * <p>
 * Options are single letters, possibly followed by digits (<code>c3</code>, <code>S4</code>),
 * or names in brackets (<code>[ca]</code>); either may be followed by arguments in braces
 * (<code>S{fine}</code>, <code>[ca]{100}{10}</code>); spaces separate words. These settings take
 * <code>c</code>N (builder: 0 fragment fuse, 1 Minkowski, 2 none, 3 force-field), <code>E</code>
 * (store the energy), <code>L</code>{N} (final optimization limit 0 very loose .. 3 very strict),
 * <code>O</code>{0|1} (final optimization off/on), <code>[ca]</code>{generated}{reported}
 * (conformers), <code>[timelimit]</code>{s}, <code>[diversity]</code>{RMSD},
 * <code>[prehydrogenize]</code>, <code>[hyperfine]</code> (the strictest final optimization),
 * <code>[cleanforce]</code>{0|1},
 * <code>[verbose]</code>, <code>[debug]</code>{level}, <code>[trace]</code>; the rest
 * goes back to the caller from {@link #tokenizeOptions(String)}.
 */
public class CleanSettings {

    /**
     * The gradient root mean square limits of the optimization levels, in optimizer units: 1,
     * 0.1, 0.01 and 0.001 kcal/mol/Angstrom times the optimizer's scale (hartree per kcal/mol).
     */
    private static final double[] OPT_LIMITS = {1.5936e-3, 1.5936e-4, 1.5936e-5, 1.5936e-6};

    private final Molecule mol;
    private final MProgressMonitor mpm;
    /**
     * The time limit counts from when these settings are made, not from when building starts.
     */
    private final long startTime = System.currentTimeMillis();

    private int cleanerToUse = 0;
    private int cleanForce = 0;
    private boolean energy = false;
    private boolean prehydrogenize = false;
    private boolean hyperfine = false;
    private boolean optimizeResults = true;
    private int optLevel = 1;
    private boolean conformers = false;
    private int generatedConformers = 1;
    private int reportedConformers = 1;
    private double diversity = 0.1;
    /**
     * 0, and also any negative value, means there is no time limit (see isTimeOver).
     */
    private long timeLimitMillis = 0;
    /**
     * Once this is set, setProgress does nothing, so a late step cannot move the progress back.
     */
    private boolean progressClosed = false;

    private StdErrVerbosePrinter printer = null;
    private Instrumentation inst = null;
    private int status = 0;

    /**
     * @param m the molecule that is cleaned, or null
     * @param mpm the progress monitor, or null
     */
    public CleanSettings(Molecule m, MProgressMonitor mpm) {
        this.mol = m;
        this.mpm = mpm;
    }

    /**
     * Splits the option string into commands with their arguments, takes the options of these
     * settings and returns the others.
     * @param option the option string, or null
     * @return the remaining commands, each its name followed by its arguments
     */
    public String[][] tokenizeOptions(String option) {
        // A null option string is treated like an empty one: nothing is taken and an empty array
        // is returned.
        List<String[]> all = split(option == null ? "" : option);
        List<String[]> rest = new ArrayList<String[]>();
        for (String[] o : all) {
            // Commands not taken keep their order from the option string.
            if (!take(o)) {
                rest.add(o);
            }
        }
        return rest.toArray(new String[rest.size()][]);
    }

    /**
     * Splits an option string: a name in brackets, an upper case letter or a lower case word,
     * digits right after a one-letter name as its first argument, then arguments in braces.
     */
    private static List<String[]> split(String s) {
        List<String[]> res = new ArrayList<String[]>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Whitespace is skipped. A brace with no command before it is skipped together with
            // its contents, up to the closing brace.
            if (Character.isWhitespace(c) || c == '{' && res.isEmpty()) {
                // close returns length + 1 when the brace is never closed, which ends the loop.
                i = c == '{' ? close(s, i, '}') : i + 1;
                continue;
            }
            List<String> cur = new ArrayList<String>();
            // res is never empty here, because a brace that comes before any command was skipped
            // above.
            if (c == '{') {
                // an argument after spaces belongs to the command before
                cur.addAll(java.util.Arrays.asList(res.remove(res.size() - 1)));
            } else if (c == '[') {
                int e = close(s, i, ']');
                // With no ']' e is length + 1, so the name runs to the end of the string. The name
                // is trimmed, so "[ ca ]" gives "ca".
                cur.add(s.substring(i + 1, e - 1).trim());
                i = e;
            } else if (Character.isUpperCase(c) || !Character.isLetter(c)) {
                cur.add(String.valueOf(c));
                i++;
            } else {
                // A run of lower case letters is one name. "c3" gives "c", but "ca3" gives "ca",
                // because only one-character names take the digits that follow.
                int e = i;
                while (e < s.length() && Character.isLowerCase(s.charAt(e))) {
                    e++;
                }
                cur.add(s.substring(i, e));
                i = e;
            }
            int e = i;
            // Digits and dots right after a one-character name become its first argument: "L2"
            // gives {"L","2"} and "c3" gives {"c","3"}.
            while (cur.size() == 1 && cur.get(0).length() == 1 && e < s.length()
                   && (Character.isDigit(s.charAt(e)) || s.charAt(e) == '.')) {
                e++;
            }
            if (e > i) {
                cur.add(s.substring(i, e));
                i = e;
            }
            // Braced arguments must follow directly, with no space in between: "[ca]{100}{10}"
            // gives {"ca","100","10"}. An unclosed brace takes the rest of the string.
            while (i < s.length() && s.charAt(i) == '{') {
                e = close(s, i, '}');
                cur.add(s.substring(i + 1, e - 1).trim());
                i = e;
            }
            res.add(cur.toArray(new String[cur.size()]));
        }
        return res;
    }

    /** @return the index after the closing character from i, or the length */
    private static int close(String s, int i, char closing) {
        int e = s.indexOf(closing, i);
        return e < 0 ? s.length() + 1 : e + 1;
    }

    /**
     * Returns false for commands these settings don't know; those go back to the caller. A
     * non-numeric argument, such as "c{x}", makes parseInt or parseDouble throw
     * NumberFormatException.
     */
    private boolean take(String[] o) {
        String c = o[0];
        String a1 = o.length > 1 ? o[1] : null;
        // One-letter names are case-sensitive, while bracketed names are not: "C" is not taken
        // here.
        if (c.equals("c")) {
            cleanerToUse = a1 == null ? 0 : Integer.parseInt(a1);
        } else if (c.equals("E")) {
            energy = true;
        } else if (c.equals("L")) {
            // The level is clamped to 0..3: "L7" gives 3, and "L" alone gives 1. Level 1 selects
            // 1.5936e-4, that is 0.1 kcal/mol/Angstrom times 1.5936e-3.
            optLevel = Math.max(0, Math.min(OPT_LIMITS.length - 1, a1 == null ? 1 : Integer.parseInt(a1)));
        } else if (c.equals("O")) {
            // Only an argument of exactly "0" turns the final optimization off. "O", "O1" and
            // "O{2}" all turn it on.
            optimizeResults = a1 == null || !a1.equals("0");
        } else if (c.equalsIgnoreCase("ca")) {
            conformers = true;
            if (a1 != null) {
                // Counts below 1 become 1.
                generatedConformers = Math.max(1, Integer.parseInt(a1));
            }
            // Without a second argument, the reported count is the generated count: "[ca]{100}"
            // reports 100, while "[ca]{100}{10}" generates 100 and reports 10.
            reportedConformers = o.length > 2 ? Math.max(1, Integer.parseInt(o[2])) : generatedConformers;
        } else if (c.equalsIgnoreCase("timelimit")) {
            // Seconds are turned into truncated milliseconds: "{1.5}" gives 1500.
            timeLimitMillis = a1 == null ? 0 : (long) (Double.parseDouble(a1) * 1000);
        } else if (c.equalsIgnoreCase("diversity")) {
            // This option needs an argument. Without one, parseDouble(null) throws
            // NullPointerException.
            diversity = Double.parseDouble(a1);
        } else if (c.equalsIgnoreCase("prehydrogenize")) {
            prehydrogenize = true;
        } else if (c.equalsIgnoreCase("hyperfine")) {
            hyperfine = true;
        } else if (c.equalsIgnoreCase("cleanforce")) {
            cleanForce = a1 == null ? 0 : Integer.parseInt(a1);
        } else if (c.equalsIgnoreCase("verbose")) {
            // This is a global switch. It stays on for later runs until CleanArgs.reset() is
            // called. The Instrumentation record is printed by storeProperties.
            CleanArgs.setVerbose(true);
            inst = new Instrumentation();
        } else if (c.equalsIgnoreCase("debug")) {
            debugPrintout d = new debugPrintout("clean3d");
            // Without an argument the debug level is 5.
            d.setDebugLevel(a1 == null ? 5 : Integer.parseInt(a1));
            d.init();
            CleanArgs.setDebug(d);
        } else if (c.equalsIgnoreCase("trace")) {
            // The tracer takes the debug printer as it is at this point. Commands are taken in
            // string order, so "[debug]" must come before "[trace]" for the tracer to get it.
            CleanArgs.cltracer = new Tracer(false, CleanArgs.getDebug(), a1 != null && !a1.equals("0"));
        } else if (c.equalsIgnoreCase("help")) {
            // printed by CleanArgs.checkToPrintHelpMessage
        } else {
            return false;
        }
        return true;
    }

    /**
     * @param title the title of the step
     * @return a printer of the step's progress, or null when verbose output is off
     */
    public VerbosePrinter getVerbosePrinter(String title) {
        return getVerbosePrinter(title, false);
    }

    /**
     * @param title the title of the step
     * @param suppressDebug whether the step stays out of the debug output
     * @return a printer of the step's progress, or null when verbose output is off
     */
    public VerbosePrinter getVerbosePrinter(String title, boolean suppressDebug) {
        // Callers must handle the null returned when verbose output is off.
        if (!CleanArgs.doVerbose()) {
            return null;
        }
        // under the innermost printer still open: opening beside it would close it
        while (printer != null && printer.isClosed()) {
            printer = printer.getParent();
        }
        if (printer == null) {
            // When no printer is open, a new root printer is made.
            printer = new StdErrVerbosePrinter(CleanArgs.getDebug());
        }
        // Each call opens a printer one detail level deeper and makes it the current one. Once it
        // is closed, the loop above climbs back to its parent.
        printer = (StdErrVerbosePrinter) printer.incDetail(title, suppressDebug);
        return printer;
    }

    /** @return the builder: 0 fragment fuse, 1 Minkowski, 2 none, 3 force-field */
    public int getOptionCleanerToUse() {
        return cleanerToUse;
    }

    /** Sets the builder (see {@link #getOptionCleanerToUse()}). */
    public void setCleanerToUse(int cleaner) {
        cleanerToUse = cleaner;
    }

    /** @return 0 to build every structure, 1 to build only those without sound 3D coordinates */
    public int getOptionCleanForce() {
        return cleanForce;
    }

    /** @return whether the energy is stored on the molecule */
    public boolean isOptionEgiven() {
        return energy;
    }

    /** @return whether hydrogens are made explicit before building */
    public boolean isOptionPrehydrogenizeGiven() {
        return prehydrogenize;
    }

    /** @return whether conformers are asked for */
    public boolean isOptionCAGiven() {
        return conformers;
    }

    /** @return how many conformers are generated */
    public int getGeneratedConformerCount() {
        // The generated count is at least the reported count: "[ca]{5}{20}" generates 20. Without
        // [ca], both counts are 1.
        return conformers ? Math.max(generatedConformers, reportedConformers) : 1;
    }

    /** @return how many conformers are given back at most */
    public int getReportedConformerCount() {
        return conformers ? reportedConformers : 1;
    }

    /** Asks for the lowest energy conformer only. */
    public void setSingleReportedConformer() {
        reportedConformers = 1;
    }

    /** @return the smallest root mean square deviation (Angstrom) between two kept conformers */
    public double getDiversity() {
        return diversity;
    }

    /** @return whether built structures are optimized to the final limit */
    public boolean isOptimizeResultsRequired() {
        return optimizeResults;
    }

    /**
     * @return the gradient root mean square limit of the final optimization, in optimizer units:
     *         the strictest with <code>[hyperfine]</code>
     */
    public double getOptLimitFinaloptValue() {
        // [hyperfine] overrides L and always gives the last limit, 1.5936e-6.
        return OPT_LIMITS[hyperfine ? OPT_LIMITS.length - 1 : optLevel];
    }

    /**
     * @return the canceller of the run: true once the time limit is over or the user cancels the
     *         progress monitor
     */
    public SimpleCanceller getCanceller() {
        // Each call makes a new canceller, but all of them read the same start time and monitor
        // live at every check.
        return new SimpleCanceller() {
            public boolean isCancelled() {
                return isTimeOver() || (mpm != null && mpm.isCanceled());
            }
        };
    }

    /** @return whether the time limit of the run is over */
    public boolean isTimeOver() {
        // For example, with a limit of 1500 ms, the run is over once more than 1500 ms have passed
        // since construction.
        return timeLimitMillis > 0 && System.currentTimeMillis() - startTime > timeLimitMillis;
    }

    /**
     * Shows the progress of the run.
     * @param done steps done
     * @param all all steps
     */
    public void setProgress(int done, int all) {
        if (mpm != null && !progressClosed) {
            // The maximum is set only when it changes: setProgress(3, 10) followed by
            // setProgress(4, 10) sets it once.
            if (mpm.getMaximum() != all) {
                mpm.setMaximum(all);
            }
            mpm.setProgressValue(done);
        }
    }

    /** Sets the progress to its end. */
    public void closeProgress() {
        if (mpm != null && !progressClosed) {
            mpm.setProgressValue(mpm.getMaximum());
        }
        // The flag is set even without a monitor, so later progress calls stay no-ops.
        progressClosed = true;
    }

    /** @return the record of the run's events, kept when verbose output is on, or null */
    public Instrumentation getInst() {
        return inst;
    }

    /**
     * Records the outcome of the run: 1 success, 2 failed, 3 aborted. With verbose output it is
     * printed with the events recorded.
     */
    public void storeProperties(int status) {
        this.status = status;
        if (inst != null) {
            // Any status other than 1 or 2, including 0, is printed as ABORTED.
            inst.addFlag("status " + (status == 1 ? "OK" : status == 2 ? "FAILED" : "ABORTED"));
            System.err.println("Clean3D of " + (mol == null ? "?" : mol.getFormula()) + ": " + inst);
        }
    }

    /** @return the outcome stored by {@link #storeProperties(int)}, 0 before */
    public int getStatus() {
        return status;
    }

    /** @return the observer of the force field's diagnostics, or null */
    public MMDiagnosticObserver getMMDiagnosticObserver() {
        return null;
    }

    /** @return the angle term of non-linear centers: 1 harmonic, 2 cosine harmonic, 3 1 - cos */
    public int getForcefieldNonLinAngleMethod() {
        return 2;
    }

    /** @return the angle term of linear centers: 1 the 1 + cos form, else as non-linear ones */
    public int getForcefieldLinAngleMethod() {
        return 1;
    }

    /** @return the tolerance above the reference angle, in degrees */
    public double getForceFieldAngleDf() {
        return 0;
    }

    /** @return the tolerance below the reference angle, in degrees */
    public double getForceFieldAngleLowerInterval() {
        return 0;
    }

    /**
     * @return how dihedral terms are damped near linear angles: 1 not at all, 2 from
     *         {@link #getForceFieldDihedralDSAngle()}, other the force field's default
     */
    public int getForceFieldDihedralDSMethod() {
        // 0 is neither 1 nor 2, so the force field's default damping applies.
        return 0;
    }

    /** @return the angle (degrees) above which dihedral terms are damped */
    public double getForceFieldDihedralDSAngle() {
        return 150;
    }

    /** @return the inversion term: 2 the full form, other the harmonic one */
    public int getForceFieldInversionMethod() {
        // 1 is not 2, so the harmonic inversion term is used.
        return 1;
    }

    /** @return how inversion terms are damped: 1 not at all, 2 from the angle, other default */
    public int getForceFieldInversionDSMethod() {
        return 0;
    }

    /** @return the angle (degrees) above which inversion terms are damped */
    public double getForceFieldInversionDSAngle() {
        return 150;
    }

    /** @return the kinds of force field terms left out, or null for none */
    public BitSet getForceFieldDisableComponent() {
        return null;
    }
}
