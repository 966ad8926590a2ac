/*
 * Generates 3D coordinates for a molecule, can optimize them and compute an energy, and reports a
 * status code. modfunc unpacks the call arguments, shields multicenter structures and calls
 * runClean. runClean turns the option string into a list of fuse-builder parameter sets, which
 * setCleanStrategy extends, and then picks a coordinate builder. It runs the optimization and
 * energy steps and stores conformers and a status back on the molecule. Much of the configuration
 * lives in static fields and in CleanArgs, so it is shared by every instance, and reset clears
 * only part of it. The nested FragmentOptimizer exposes one fragment's connectivity and
 * coordinates using fragment-local atom numbering.
 */
package beldetia.marvin.modules;

import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.build.fafuse.FragmentStore;
import beldetia.marvin.modelling.build.fafuse.FuseBuilder;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.diag.Instrumentation;
import beldetia.marvin.modelling.interfacing.CalculationAbortedException;
import beldetia.marvin.modelling.interfacing.CalculationFailedException;
import beldetia.marvin.modelling.interfacing.CxnMoleculeAdapter;
import beldetia.marvin.modelling.interfacing.CxnMoleculeInput;
import beldetia.marvin.modelling.interfacing.InvokeCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFAFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeFFFBuildCalculation;
import beldetia.marvin.modelling.interfacing.InvokeMinkowskiCalculation;
import beldetia.marvin.modelling.interfacing.MultipleConformerResult;
import beldetia.marvin.modelling.interfacing.OptimizerCalculation;
import beldetia.marvin.modelling.interfacing.RandomCoordinatesCalculation;
import beldetia.marvin.modelling.linalg.multiDim;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.struc.Molecule;

/**
 * Works as a module through modfunc and answers named requests through callback. The static
 * options below persist between calls, because reset clears only the counter, noCleanReinvoke and
 * CleanArgs. Values set by options such as CPminmet, CPeps, CPonet or skipbuild therefore carry
 * over to later molecules.
 */
public class Clean3D extends MarvinModule implements CallbackIface {
    /**
     * Threshold used by FragmentOptimizer.askLocalCoordinates: an axis whose dotUsingMetric value
     * has a magnitude at or below this is left unscaled.
     */
    public static final double EPS = 1e-4;
    public static int OPT_counter_dreidingvdwcount = 0;
    //GENERAL
    public static boolean OPT_killflags = true;

    public static double OPT_CP_MINMET = 2.;
    public static double OPT_CP_MINORTHOCANDIDATE = 0.2;
    public static double OPT_CP_EPS = 1e-4;
    public static boolean OPT_CP_ONETORSION = true;
    public static boolean OPT_CP_SKIP_NONPLACED_WISHES = true;

    public static boolean OPT_CP_OPTIMIZEONLYTHELASTRINGCLOSE = false;
    static double OPT_CP_RICT_MAX_DRMSD0 = 20.; //RICT optimization
    static double OPT_CP_RICT_MAX_DRMSD1 = 100.;
    static double OPT_CP_OPTIM_MAX_DDENERGY = 10000.; //MinKtreeOptimizer optimization

    public static boolean OPT_CP_NOTORSIONIFDETERMINED = true;
    public static boolean OPT_CP_RICTENABLED = true;
    public static boolean OPT_DEBUG_SKIPBUILD = false; // Skip 3D building (keep existing 3D)

    /**
     * Set by the "skiponelicensecheck" callback. reset never clears these, so that request takes
     * effect only on the first such callback in the process.
     */
    protected static boolean skipOneLicenseCheck = false;
    protected static boolean skipOneLicenseCheckRequested = false;

    boolean MERGETOBUILDMOL = false;

    /**
     * Set by runClean while debug printing is active. While it is true, modfunc throws at entry,
     * which blocks a nested Clean3D call made during the clean. Both runClean and the finally
     * block in modfunc clear it again.
     */
    public static boolean noCleanReinvoke = false;

    private boolean restrictConformerCount = true;

 //----------------------------------------------------------<STATIC>-------
    public static void reset() {
        OPT_counter_dreidingvdwcount = 0;
        noCleanReinvoke = false;
        CleanArgs.reset();
    }

    /**
     * Clears only the values tied to a fresh run; modfunc skips this when the option string marks
     * the call as reinvoked.
     */
    public static void resetReinvokeDependents() {
        CleanArgs.resetReinvokeDependents();
    }

    /**
     * Always throws after printing, so a handler stops at the first error it reports and never
     * reaches its later checks.
     */
    private void reportOptionError(String error) {
        System.err.println("ERROR IN OPTIONS: " + error);
        throw new UnsupportedOperationException(error);
    }

    /**
     * fragsequence needs exactly one argument, "1" or "2", which is stored in
     * CleanArgs.OPT_FRAGSEQUENCE. With no arguments the count error is thrown before the value is
     * looked at.
     */
    private void processOptionFragsequence(int noOfArguments,
                                           debugPrintout deb, String argument1) {
        if (noOfArguments == 0) {
            reportOptionError(
                "No argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
        }
        if (noOfArguments > 1) {
            reportOptionError(
                "Too many argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
        }
        if (argument1.equalsIgnoreCase("1")) {
            CleanArgs.OPT_FRAGSEQUENCE = 1;
        }
        else if (argument1.equalsIgnoreCase("2")) {
            CleanArgs.OPT_FRAGSEQUENCE = 2;
        }
        else {
            reportOptionError(
                "Invalid argument given for option [fragsequence]. Use 1 for balanced or 2 for unbalanced");
            return;
        }
    }

    /**
     * Flag-only option: any argument is rejected, otherwise CleanArgs.CLEANER_REINVOKED is set.
     */
    private void processOptionReinvoked(int noOfArguments,
                                        debugPrintout deb, String argument1) {
        if (noOfArguments > 0) {
            reportOptionError("An argument passed for option [reinvoked].");
        }
        CleanArgs.CLEANER_REINVOKED = true;
    }

    /**
     * Maps user values to internal codes: "0" becomes OPT_OPTIMIZERTOUSE 1 with a warning, and "1"
     * becomes 2. The value is checked before the argument count. For "optimizer 1 x", the 2 is
     * therefore already stored when the too-many-arguments error is thrown.
     */
    private void processOptionOptimizer(int noOfArguments,
                                        debugPrintout deb, String argument) {
        if (noOfArguments == 0) {
            reportOptionError(
                "No optimizer selection argument given for option [optimizer]. Use 0 or 1");
        }

        if (argument.equalsIgnoreCase("0")) {
            CleanArgs.OPT_OPTIMIZERTOUSE = 1;
            System.err.println("Warning! Using IS optimizer not recommended.");
        }
        else if (argument.equalsIgnoreCase("1")) {
            CleanArgs.OPT_OPTIMIZERTOUSE = 2;
        }
        else {
            reportOptionError("Missing or invalid optimizer selection in option [optimizer]. Use 0 or 1");
        }

        if (noOfArguments > 1) {
            reportOptionError("More than 1 argument given for option [optimizer].");
        }
    }

    /**
     *  Process single option
     * @param options String[]
     * @param deb debugPrintout
     * @return boolean - true if the option was handled here
     */
    private boolean processOption(String [] options, debugPrintout deb) {
        // Splits one tokenized option row: element 0 is the command and the rest are arguments.
        // Missing arguments read as empty strings, so a command without arguments reaches its
        // handler with argument1 "".
        String command = options.length > 0 ? options[0] : "";
        int noOfArguments = options.length -1;
        String argument1 = noOfArguments >= 1 ? options[1] : "";
        String argument2 = noOfArguments >= 2 ? options[2] : "";
        String argument3 = noOfArguments >= 3 ? options[3] : "";
        String argument4 = noOfArguments >= 4 ? options[4] : "";
        String argument5 = noOfArguments >= 5 ? options[5] : "";

        // Only optimizer and fragsequence are handled here, with commands matched ignoring case.
        // Returning false hands the row on to the command chain in runClean.
        if (command.equalsIgnoreCase("optimizer")) {
            processOptionOptimizer(noOfArguments, deb, argument1);
            return true;
        }
        else if (command.equalsIgnoreCase("fragsequence")) {
            processOptionFragsequence(noOfArguments, deb, argument1);
            return true;
        }

        return false;
    }

    /**
     * arg is an Object[] with the Molecule at index 0, an optional option String at index 1 and an
     * optional MProgressMonitor at index 2. An entry that is null or absent keeps its default.
     * Returns Integer 0 on success and Integer 1 when cleaning failed or was aborted.
     */
    public Object modfunc(Object obj) {
        if (noCleanReinvoke)
            throw new UnsupportedOperationException("Clean3D reentry disabled");

        Object[] arg = (Object[]) obj;
        Molecule m = (Molecule) arg[0];
        String option = "";
        if (arg.length > 1) {
            if (arg[1] != null) {
                option = (String) arg[1];
            }
        }
        // A null or atomless molecule counts as success with no option parsing. A non-null empty
        // molecule is only marked three-dimensional.
        if (m == null || m.getAtomCount() == 0) {
            if (m != null) {
                m.setDim(3);
            }
            return new Integer(0); //for empty molecule successful error code 0
        }

        reset();
        CleanArgs.CLEANER_REINVOKED = false;
        // Reinvocation is detected by a plain substring search, so "[reinvoked]" anywhere in the
        // option string counts. Reinvoke-dependent values are cleared only on a fresh call.
        if (option.indexOf("[reinvoked]") >= 0) {
            CleanArgs.CLEANER_REINVOKED = true;
        }
        if (!CleanArgs.CLEANER_REINVOKED) {
            resetReinvokeDependents();
        }

        MProgressMonitor mpm = null;
        if (arg.length > 2) {
            if (arg[2] != null) {
                mpm = (MProgressMonitor) arg[2];
            }
        }

        // keeping multicentre info
        MulticenterTransform mctr = new MulticenterTransform();
        // The multicenter representation is transformed before cleaning and restored in the
        // finally block. The molecule therefore gets its multicenters back and reentry is
        // unblocked even when runClean throws.
        mctr.transformMulticenters(m);

        Object result;
        try {
            result = runClean(m, option, mpm);
        } finally {
            mctr.restoreMulticenters(m);
            noCleanReinvoke = false;
        }
        return result;
    }

    private Object runClean(Molecule m, String option, MProgressMonitor mpm) {

        // CleanSettings binds the molecule and the progress monitor. Its tokenizer turns the
        // option string into rows of command plus arguments, which the loop below handles in
        // order.
        CleanSettings cs = new CleanSettings(m, mpm); // create CleanSettings
        String[][] options = cs.tokenizeOptions(option);

         //VERBOSE
        VerbosePrinter vp = cs.getVerbosePrinter("C3Dstart");
        CleanArgs.checkToPrintHelpMessage(option);

        //DEBUG
        debugPrintout deb = CleanArgs.getDebug();
        // While debug output is being printed, a nested modfunc call during this run throws
        // instead of starting a second clean.
        if (deb != null && deb.getWillPrint()) {
            System.err.println("WARNING: Clean reentry disabled");
            noCleanReinvoke = true;
        }
        //---- STRATEGY ------------------------------------------------------
        boolean cleanStrategyHasBeenSet = false;
        // paramList holds successive fuse-builder parameter sets and starts with one default set.
        // cp always refers to the last element, which is the one the options below modify.
        FuseBuilder.CleanParams cp = new FuseBuilder.CleanParams();
        myList paramList = new myList(10);
        paramList.add(cp);
        //PROCESS OPTIONS for fuse builder

        if (vp != null) {
            vp.print("Process remaining options");
        }
        if (deb != null) {
            deb.incLevel("Process options");
        }
        for (int i = 0; i < options.length; i++) {
            String command = options[i].length > 0 ? options[i][0] : "";
            int noOfArguments = options[i].length - 1;
            String argument1 = noOfArguments >= 1 ? options[i][1] : "";
            String argument2 = noOfArguments >= 2 ? options[i][2] : "";
            String argument3 = noOfArguments >= 3 ? options[i][3] : "";
            String argument4 = noOfArguments >= 4 ? options[i][4] : "";
            String argument5 = noOfArguments >= 5 ? options[i][5] : "";
            // Each row is tried against processOption first; the remaining commands are matched in
            // this chain. Some matches are case-sensitive (S, CPminmet, CPeps, CPonet,
            // CPfragmulti) and others ignore case. Unknown commands are reported and skipped
            // rather than failing the run.
            if (processOption(options[i], deb)) {
            }
            else if (command.equals("S")) {
                // S selects a strategy by number or alias: 0, 1/fast, 2/nofaulty, 3/fine or 5. An
                // unrecognized value only prints a warning and leaves cleanStrategyHasBeenSet
                // unchanged, so the default strategy can still be applied after the loop.
                if (argument1.equals("0")) {
                    cleanStrategyHasBeenSet = true;
                    setCleanStrategy(0, paramList,
                                 deb,
                                 cs
                    );
                }
                else if (argument1.equals("1") || argument1.equals("fast")) {
                    setCleanStrategy(1, paramList,
                                 deb,
                                 cs
                    );
                    cleanStrategyHasBeenSet = true;
                }
                else if (argument1.equals("2") || argument1.equals("nofaulty")) {
                    cleanStrategyHasBeenSet = true;
                    setCleanStrategy(2, paramList,
                                 deb,
                                 cs);
                }
                else if (argument1.equals("3") || argument1.equals("fine")) {
                    setCleanStrategy(3, paramList,
                                 deb, cs);
                    cleanStrategyHasBeenSet = true;
                }
                else if (argument1.equals("5")) {
                    cleanStrategyHasBeenSet = true;
                    setCleanStrategy(5, paramList,
                                 deb,
                                 cs);
                }
                else {
                    System.err.println("Invalid clean strategy: " + argument1);
                    System.err.println("Default strategy will be used");
                }
                // setCleanStrategy may append sets, so cp is moved to the new last element. Later
                // options such as acceptfault or fm then act only on that final set.
                cp = (FuseBuilder.CleanParams) paramList.get(paramList.size() -
                    1);
            }
            else if (command.equalsIgnoreCase("nolookup")) {
                CleanArgs.OPT_CLEAN_SKIPDBLOOKUP = true;
            }
            else if (command.equalsIgnoreCase("debug") ||
                     command.equalsIgnoreCase("trace")) {
                //handled elsewhere
            }
            else if (command.equalsIgnoreCase("skipbuild")) {
                OPT_DEBUG_SKIPBUILD = true;
                if (deb != null) {
                    deb.println("[skipbuild] Skip build steps.");
                }
            }
            else if (command.equals("CPminmet")) {
                // A parse failure keeps the previous static value. Because these statics are not
                // reset, that can be a value left by an earlier call.
                try {
                    OPT_CP_MINMET = Double.parseDouble(argument1);
                    if (deb != null) {
                        deb.println("[CPminmet] OPT_CP_MINMET=" + OPT_CP_MINMET);
                    }
                }
                catch (Exception e) {
                    if (deb != null) {
                        deb.println("[CPminmet] parse error.");
                    }
                    System.err.println("Bad [CPminmet] argumantum.");
                }
            }
            else if (command.equals("CPeps")) {
                try {
                    OPT_CP_EPS = Double.parseDouble(argument1);
                    if (deb != null) {
                        deb.println("[CPeps] OPT_CP_EPS=" + OPT_CP_EPS);
                    }
                }
                catch (Exception e) {
                    if (deb != null) {
                        deb.println("[CPeps] parse error.");
                    }
                    System.err.println("Bad [CPeps] argumantum.");
                }
            }
            else if (command.equals("CPonet")) {
                // Boolean.valueOf yields true only for "true", ignoring case. Any other argument,
                // including a missing one, sets false.
                OPT_CP_ONETORSION = Boolean.valueOf(argument1).booleanValue();
                if (deb != null) {
                    deb.println("[CPonet] OPT_CP_ONETORSION=" +
                                OPT_CP_ONETORSION);
                }
            }
            else if (command.equalsIgnoreCase("nextparamset") ||
                     command.equalsIgnoreCase("np")
                ) {
                // Each np clones the current last set, so earlier settings carry into the new set.
                // For example, "fm 9 np fm 27" yields two sets, with multipliers 9 and 27.
                cp = (FuseBuilder.CleanParams) cp.clone();
                paramList.add(cp);
                if (deb != null) {
                    deb.println("[nextparamset] Parameter list new item");
                }
            }
            else if (command.equalsIgnoreCase("acceptfault")) {
                // Only the current last set accepts faulty stereo results; earlier sets keep their
                // own setting.
                cp.ACCEPT_STEREO_NOK = true;
                if (deb != null) {
                    deb.println("[acceptfault] Accept any structure generated");
                }
            }
            else if (command.equals("CPfragmulti") ||
                     command.equalsIgnoreCase("fm")
                ) {
                // Arguments go from general to specific. The first sets chain, ring and
                // ring-before-close, the second overrides ring and ring-before-close, and the
                // third overrides only ring-before-close. "fm 3 9" gives chain 3, ring 9,
                // ring-before-close 9 and max 9. A non-integer argument throws
                // NumberFormatException out of runClean, since these parses are not caught.
                if (noOfArguments >= 1) {
                    int val = Integer.parseInt(options[i][1]);
                    cp.OPT_CP_FRAGMULTI_CHAIN = val;
                    cp.OPT_CP_FRAGMULTI_RING = val;
                    cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = val;
                }
                if (noOfArguments >= 2) {
                    int val = Integer.parseInt(options[i][2]);
                    cp.OPT_CP_FRAGMULTI_RING = val;
                    cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = val;
                }
                if (noOfArguments >= 3) {
                    cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = Integer.parseInt(
                            options[i][3]);
                }
                cp.OPT_CP_FRAGMULTI_MAX = Math.max(Math.max(cp.
                        OPT_CP_FRAGMULTI_CHAIN, cp.OPT_CP_FRAGMULTI_RING), cp.
                        OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
                if (deb != null) {
                    deb.println("[CPfragmulti]");
                    deb.println("    OPT_CP_FRAGMULTI_CHAIN=" +
                                cp.OPT_CP_FRAGMULTI_CHAIN);
                    deb.println("    OPT_CP_FRAGMULTI_RING=" +
                                cp.OPT_CP_FRAGMULTI_RING);
                    deb.println("    OPT_CP_FRAGMULTI_RINGBEFORECLOSE=" +
                                cp.
                                OPT_CP_FRAGMULTI_RINGBEFORECLOSE);
                }
            }
            else {
                System.err.println("Unknown Clean3D option: " + command);
            }
        }
        if (deb != null) {
            deb.decLevel();
        }
        //DEFAULTING
        //If no other cleaning strategy is set, set the default one
        if ( (cleanStrategyHasBeenSet == false) &&
            (cs.getOptionCleanerToUse() == 0)) {
            if (vp != null) {
                vp.print("Clean strat not set, set.");
                }
            setCleanStrategy(1, paramList,
                             deb,
                             cs
                );
        }

         //END PROCESS OPTIONS
        //---------
        Object ret = null;
        InvokeCalculation opt = null; //Optimizer
        InvokeCalculation dreid = null; //Energy evaluator
        int clean_err = 0;
        boolean clean_aborted = false;
        boolean cleaned = false;
        InvokeCalculation cleaner = null; // generate 3D coords
        Molecule cleanOriginal = null;
        int numberOfAddedHydrogens = 0;
        // For prehydrogenize, the unmodified molecule is kept for the failure printout. The change
        // in atom count records how many hydrogens were added, so they can be removed if cleaning
        // fails.
        if (cs.isOptionPrehydrogenizeGiven()) { // hydrogenize
            if (vp != null) {
                vp.print("Hydrogenize input structure");
            }
            cleanOriginal = m.cloneMolecule();
            int delta = -m.getAtomCount();
            m.hydrogenize(true);
            delta += m.getAtomCount();
            numberOfAddedHydrogens = delta;
            if (vp != null) {
                vp.print("Added " + delta + " explicit H atoms.");
            }
        }
        // cm wraps the possibly hydrogenized molecule and serves as both the input and the storage
        // target for every calculation below.
        CxnMoleculeInput cm = new CxnMoleculeInput(m);


        cleaned = false; // tag to indicate if structure processing necessary
        // cleaned decides whether a builder runs. Cleaner code 2 never builds; otherwise force 0
        // always builds and force 1 builds only when the input is not already 3D. Any other force
        // value leaves cleaned false, so only the optimization and energy steps can apply.
        if (cs.getOptionCleanerToUse() == 2) {
            if (vp != null) {
                vp.print("No clean3D will be invoked");
            }
        } else {
            switch (cs.getOptionCleanForce()) {
            case 1:
                cleaned = !cm.isMolecule3D();
                if (vp != null) {
                    vp.print("Clean only non 3D structures. Clean reqquired: " +
                             cleaned);
                }
                break;
            case 0:
                cleaned = true;
                if (vp != null) {
                    vp.print("Clean3D will be invoked");
                }
                break;
            }

        }

        //---- Main clean --------------------------------------
        MultipleConformerResult mcr = null;
        clean_err = 0;
        boolean clean_failed = false;
        // Switching the tracer to task 2 can change the debug printer, so deb is read again.
        if (CleanArgs.getTracer() != null) {
            CleanArgs.getTracer().changeTaskID(2);
            deb = CleanArgs.getDebug();
        }
        boolean conformer_plugin_licensed =
                LicenseHandler.getInstance().isLicensed(
                        "Conformation Plugin Group");
        // A multiple-conformer request (CA option with a reported count other than 1) is cut to a
        // single conformer, with a warning. This happens only when no progress monitor was passed
        // and the conformer plugin group is not licensed.
        if (mpm == null && !conformer_plugin_licensed &&
            cs.getReportedConformerCount() != 1 && cs.isOptionCAGiven()) {
            System.err.println("Error! License not set for Conformers Plugin");
            System.err.
                    println(
                            "Only the lowest energy found conformer will be given back.");

            cs.setSingleReportedConformer();
        }

        try {
            if (cleaned == true) {
                if (cleaner == null) {
                    if (vp != null) {
                        vp.print("Construct builder");
                    }

                    InvokeCalculation cDef = null;
                    // Code 0 is the fuse builder and is the only one that receives paramList.
                    // Codes 1 and 3 take only the settings, and every other code falls back to
                    // random coordinates. Each builder is wrapped in CxnMoleculeAdapter so invoke
                    // can accept cm.
                    switch (cs.getOptionCleanerToUse()) {
                    case 0: {
                        if (vp != null) {
                            vp.print("Construct fuse builder");
                        }
                        InvokeFAFBuildCalculation cln = new
                                InvokeFAFBuildCalculation();
                        cln.setParams(paramList);
                        cln.setSettings(cs);
                        cDef = cln;
                        break;
                    }
                    case 1: {
                        if (vp != null) {
                            vp.print("Construct Minkowski builder");
                        }
                        System.err.println(
                            "WARNING! Using old coordinate generator is not supported.");
                        InvokeMinkowskiCalculation cln = new
                                InvokeMinkowskiCalculation();
                        cln.setSettings(cs);
                        cDef = cln;
                        break;
                    }
                    case 3: {
                        if (vp != null) {
                            vp.print("Construct FFF builder");
                        }
                        InvokeFFFBuildCalculation cln = new
                                InvokeFFFBuildCalculation();
                        cln.setSettings(cs);
                        cDef = cln;
                        break;
                    }
                    default:
                        cDef = new RandomCoordinatesCalculation();
                        System.err.println(
                            "WARNING! Using random coordinate calculations");
                    }
                    if (vp != null) {
                        vp.print("Construct molecule adapter");
                    }
                    cleaner = new CxnMoleculeAdapter(cDef);

                }
                if (vp != null) { vp.print("Invoke actual building process"); }
                mcr = (MultipleConformerResult) cleaner.invoke(cm);
                if (vp != null) { vp.print("Building process returned"); }
            }

            boolean optim_required = false;
            // Optimization runs when it is required and either nothing was built or the build
            // reports a limit that is negative or above the final limit. With a final limit of
            // 0.01, a result reporting 0.1 is optimized again, while one reporting 0.005 is kept.
            if (cs.isOptimizeResultsRequired() == true) {
                optim_required = false;
                if (vp != null) { vp.print("Check for optimization"); }
                if (mcr == null) {
                    optim_required = true;
                }
                else {
                    if (mcr.getOptLimit() < 0 ||
                        (mcr.getOptLimit() > cs.getOptLimitFinaloptValue())) {
                        optim_required = true;
                    }
                }
                if (optim_required == true) {
                    //optimizer has to be run
                    if (vp != null) { vp.print("Optimization required");  }
                    if (opt == null) {
                        if (vp != null) { vp.print("Construct optimizer"); }
                        OptimizerCalculation ncalc = new OptimizerCalculation(OptimizerCalculation.OPTIMIZE);
                        ncalc.setOptLimit(cs.getOptLimitFinaloptValue());
                        ncalc.setCleanSettings(cs);
                        opt = new CxnMoleculeAdapter(ncalc);
                    }
                    // Without a build result, the optimizer starts from the input molecule;
                    // otherwise it refines the generated structures. Either way, its result
                    // replaces mcr.
                    if (mcr == null) { //no cleaning has been invoked
                        if (vp != null) { vp.print("Optimize input structure"); }
                        mcr = (MultipleConformerResult) opt.invoke(cm, false);
                    }
                    else { //cleaning has been invoked, optimize generated structure
                        if (vp != null) { vp.print("Optimize (further) generated structure"); }
                        mcr = (MultipleConformerResult) opt.invoke(mcr, false);
                    }
                }
            }

            // With the E option, the energy of the first conformer is reused when the result
            // carries one. Otherwise a separate energy calculation runs on the latest result, or
            // on the input molecule if there is no result.
            if (cs.isOptionEgiven() == true) {
                if (vp != null) { vp.print("Check for additional energy calculation"); }
                if (mcr != null && mcr.isEnergyAvailable()) {
                    if (vp != null) { vp.print("Energy already calculated"); }
                    cm.storeEnergy(mcr.getEnergy(0));
                }
                else { //dreidingvdw calculation has to be performed
                    if (vp != null) { vp.print("Energy calculation required"); }
                    if (dreid == null) {
                        if (vp != null) { vp.print("Construct force field"); }
                        OptimizerCalculation ncalc = new OptimizerCalculation(OptimizerCalculation.ENERGY);
                        ncalc.setCleanSettings(cs);
                        dreid = new CxnMoleculeAdapter(ncalc);
                    }

                    if (mcr == null) { //no structure generated, evaluate input structure
                        if (vp != null) { vp.print("Invoke energy calculation on input structure"); }
                        cm.storeEnergy(((MultipleConformerResult) dreid.invoke(cm)).getEnergy(0));
                    }
                    else {
                        if (vp != null) { vp.print("Invoke energy calculation on generated/optimized structure"); }
                        cm.storeEnergy(((MultipleConformerResult) dreid.invoke(mcr)).getEnergy(0));
                    }
                }

            }
            // Coordinates are written back only when some calculation produced a result; the CA
            // option selects storing multiple conformers.
            if (mcr != null) {
                if (vp != null) { vp.print("Store generated 3D coordinates"); }
                cm.storeConformer(mcr, cs.isOptionCAGiven()); //multiple conformer store
            }

        }
            //ENDTRYBLOCK
        catch (CalculationFailedException exf) {
            if (vp != null) { vp.print("Clean failed."); }
            clean_err = 1;
            clean_failed = true;
            if (CleanArgs.getTracer() != null) {
                CleanArgs.getTracer().reportException(exf);
            }
        }
        catch (CalculationAbortedException exa) {
            if (vp != null) { vp.print("Clean aborted."); }
            clean_err = 1;
            clean_aborted = true;
            if (CleanArgs.getTracer() != null) {
                CleanArgs.getTracer().reportException(exa);
            }
            System.err.println(
                "Timelimit exceeded. Try to increase timelimit with option [timelimit]");
        }
        catch (Exception ex) {
            clean_err = 1;
            clean_failed = true;
            if (cs.getInst() != null) {
                cs.getInst().addFlag(new Instrumentation.ExceptionReported(ex));
            }
            System.err.print("Exception in Clean3D. Failed structure:");
            System.err.println(m.toFormat(
                    "smiles:-H"));
            ex.printStackTrace();
            if (CleanArgs.getTracer() != null) {
                CleanArgs.getTracer().reportException(ex);
            }
        }
        // On failure, the structure is printed as it was before hydrogenation when prehydrogenize
        // was used. An exception from that printout is recorded and reported instead of
        // propagating.
        if (clean_failed == true) {
            if (cs.isOptionEgiven() == true) {
                cm.storeEnergyFailed();
            }
            System.err.println("Clean failed.");
            if ("smiles" != null) {
                try {
                    Molecule out = cleanOriginal == null ? m : cleanOriginal;
                    System.err.println(out.toFormat("smiles"));
                }
                catch (Exception e) {
                    if (cs.getInst() != null) {
                        cs.getInst().addFlag(new Instrumentation.
                                             ExceptionReported(e));
                    }
                    System.err.println("Structure print failed.");
                    if (e.getMessage() != null) {
                        System.err.println("Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        if (clean_aborted == true && cs.isOptionEgiven() == true) {
            cm.storeEnergyAborted();
        }
        //remove the added hydrogens if clean did not succeed
        if (clean_err != 0 && numberOfAddedHydrogens > 0) {
            for (int i = 0; i < numberOfAddedHydrogens; i++) {
                m.removeAtom(m.getAtomCount() - 1);
            }
        }

        // Status stored in the properties: 3 for aborted, 2 for failed, 1 for success.
        cs.storeProperties(
                clean_aborted ? 3 :
                (clean_failed ? 2 : 1));

        cs.closeProgress();

        // Clears the reentry block and closes the tracer before returning 1 on any error and 0
        // otherwise.
        noCleanReinvoke = false;
        if (CleanArgs.cltracer != null) {
            CleanArgs.cltracer.close();
        }
        return clean_err != 0 ? new Integer(1) : new Integer(0);

    }

    /**
     * Sets the cleaning strategy, adds steps to the parameter list of fuse builder
     * @param cleanStrategy int - Cleaning strategy
     * @param paramList myList - List of fuse builder params steps
     * @param deb debugPrintout - debugger
     * @param cs CleanSettings - clean settings
     */
    public void setCleanStrategy(int cleanStrategy,
                                 myList paramList,
                                 debugPrintout deb,
                                 CleanSettings cs) {
        if (deb != null) {
            deb.println("Set clean strategy to " + cleanStrategy);
        }
        // Every strategy starts by overwriting the current last set and may then append clones.
        // Strategy 1 leaves sets 1, 3, 9, 27, 81, 243 and a final 243 copy. Strategy 2 leaves 3,
        // 9, 27, 81, 243, and strategy 3 leaves 27, 81, 243. Only strategy 1 also switches the
        // settings to builder code 0.
        FuseBuilder.CleanParams cp = (FuseBuilder.CleanParams) paramList.get(
                paramList.size() - 1);
        switch (cleanStrategy) {

        case 0:
            if (deb != null) {
                deb.println("0: No strategy.");
            }
            // Strategy 0 changes no sets, yet runClean still counts it as set, so the default
            // strategy is not applied afterwards.
            break;

        case 1:

            if (deb != null) {
                deb.println("1 (fast): default strategy");
            }
            cs.setCleanerToUse(0);

            // multipliers 1..243, each followed by a copy; the last copy accepts faulty structures
            for (int i = 1; i <= 3 * 81; i *= 3) {
                cp.OPT_CP_FRAGMULTI_CHAIN = i;
                cp.OPT_CP_FRAGMULTI_RING = i;
                cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
                cp.OPT_CP_FRAGMULTI_MAX = i;
                cp.ACCEPT_STEREO_NOK = false;
                // i takes the values 1, 3, 9, 27, 81 and 243 and stops before 729, so this test
                // always passes. A clone therefore follows 243 too, and that trailing clone is the
                // set marked below as accepting faulty structures.
                if (i != 729) {
                    cp = (FuseBuilder.CleanParams) cp.clone();
                    paramList.add(cp);
                }
            }
            cp.ACCEPT_STEREO_NOK = true;

            break;
        case 2:
            if (deb != null) {
                deb.println(
                        "2 (nofaulty): default strategy with no acceptance of faulty structures");
            }
            // Starts at multiplier 3 and stops cloning after 243, so no trailing set is added and
            // no set accepts faulty structures.
            for (int i = 3; i <= 3 * 81; i *= 3) {
                cp.OPT_CP_FRAGMULTI_CHAIN = i;
                cp.OPT_CP_FRAGMULTI_RING = i;
                cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
                cp.OPT_CP_FRAGMULTI_MAX = i;
                cp.ACCEPT_STEREO_NOK = false;
                if (i != 243) {
                    cp = (FuseBuilder.CleanParams) cp.clone();
                    paramList.add(cp);
                }
            }
            break;
        case 3:
            if (deb != null) {
                deb.println("3 (fine): fine search: ifnd low energy conformer");
            }
            // Only three sets, 27, 81 and 243, all rejecting faulty structures.
            for (int i = 27; i <= 243; i *= 3) {
                cp.OPT_CP_FRAGMULTI_CHAIN = i;
                cp.OPT_CP_FRAGMULTI_RING = i;
                cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = i;
                cp.OPT_CP_FRAGMULTI_MAX = i;
                cp.ACCEPT_STEREO_NOK = false;
                if (i != 243) {
                    cp = (FuseBuilder.CleanParams) cp.clone();
                    paramList.add(cp);
                }
            }
            break;
        case 4:
            // Strategy 4 always throws UnsupportedOperationException.
            throw new UnsupportedOperationException();

        case 5:
            if (deb != null) {
                deb.println("5: Fast only generation with no acceptance of faulty structures");
            }
            // Rewrites only the current last set to multiplier 1 and appends nothing.
            cp.OPT_CP_FRAGMULTI_CHAIN = 1;
            cp.OPT_CP_FRAGMULTI_RING = 1;
            cp.OPT_CP_FRAGMULTI_RINGBEFORECLOSE = 1;
            cp.OPT_CP_FRAGMULTI_MAX = 1;
            cp.ACCEPT_STEREO_NOK = false;
            break;



        default:
        }


    }

    public Object callback(String label, Object arg) {
        // Dispatches on the label. calcConformers, checkStructure, checkDescriptorPresence and
        // retrieveConformers cast arg to Molecule. The two check labels return Boolean true or
        // null, never false. Unknown labels print a message and return null.
        if (label.equals("calcConformers")) {
            return ConformersDescriptor.getConformers(
                    (Molecule) arg, false);
        }
        else if (label.equals("gethelpstring")) {
            return CleanArgs.getDefaultHelpMessage();
        }
        else if (label.equals("checkStructure")) {
            boolean ret = ConformersDescriptor.
                          checkConformersDescriptor((Molecule) arg, false);
            if (ret) {
                return new Boolean(true);
            } else {
                return null;
            }
        }
        else if (label.equals("checkDescriptorPresence")) {
            boolean ret = ConformersDescriptor.
                          checkDescriptorPresence((Molecule) arg, false);
            if (ret) {
                return new Boolean(true);
            } else {
                return null;
            }
        }
        else if (label.equals("retrieveConformers")) {
            return ConformersDescriptor.constructConformers((Molecule) arg);
        }
        else if (label.equals("skiponelicensecheck")) {
            // Honored once per process: skipOneLicenseCheckRequested stays true and reset does not
            // clear it, so later requests change nothing.
            if (!skipOneLicenseCheckRequested) {
                skipOneLicenseCheckRequested = true;
                skipOneLicenseCheck = true;
            }
        }
        else {
            System.err.println("Clean3D callback method not found: " + label);
        }
        return null;
    }

    /**
     *
     * @param m Molecule to be processed by Clean
     * @return CONFORMER array
     */
    public static Molecule[] calcConformers(Molecule m) {
        // Same conformer retrieval as the calcConformers callback label, available without an
        // instance.
        return ConformersDescriptor.getConformers(m, false);
    }

    // --------------------------------------------------------<STATIC/>
    public static class FragmentOptimizer implements Opt3D.MolCT {

        /**
         * Arrays use fragment-local indices: fragment atom i is structure atom fragAtoms[i].
         * atomToFragAtom gives the reverse map, with -1 for atoms outside the fragment. Kept bonds
         * are numbered in the order they appear in the molecule, and coordinates come from a
         * multiDim attached through setStoreMultiDim.
         */
        FragmentStore frags = null;
        int step = 0; //Command step
        int[] fragAtoms = null; //frame to structure proejction
        int[] atomToFragAtom = null; //structure to frame projection
        int[] anum = null; //atom number vector
        int[] borders = null; //bond orders
        int[] batom1 = null; //bond lists
        int[] batom2 = null;
        int[][] ctab = null; //neighbours
        int[][] blist = null; //neighbour's bonds
        int[][] bolist = null; //orders of neighbour's bonds

        //----------------COORDINATE SCRATCHES STORAGES
        double[] atomCoordinateScratch = null;
        /**
         * The scratch arrays are allocated lazily by their getters. The ask and set methods read
         * them directly, so the matching getter must be called first.
         */
        double[][] atomLocalCoordinateScratch = null;

        int[] atomNumberScratch = null;
        double[][] localDerivateScratch;

        //----------------COORDINATES PROPERTIES
        /**fragment atom directly via coord*/
        public static final int COORD_MULTIDIM = 1;
        /**
         * coordType stays -1 until setStoreMultiDim is called. Until then the coordinate methods
         * do nothing, and getMetric returns a zero-filled array of length dim.
         */
        int coordType = -1; //type of solid coords
        multiDim coord = null; /** access to the solid coords */
        boolean faProjNeed = false; /** Need of fragment atom to structure atom projection */
        int dim = 0; /** dimension: only set coordinates up to this dim */

        /**
         * Writes the fragment's atoms, bonds and neighbour rows as HTML tables to the debug
         * printer, using the arrays built by the constructor.
         */
        public void printout(debugPrintout deb) {
            deb.println("fragmentAtoms:");
            deb.printVector(this.fragAtoms);
            deb.println("AtomTFragment proj:");
            deb.printVector(this.atomToFragAtom);
            deb.print("<CENTER><B>Atoms</B></CENTER>");
            deb.print("Atoms: " + fragAtoms.length + "");
            deb.print("<TABLE BORDER=1><TR><TD></TD><TD><B>No</B></TD></TR>");
            for (int i = 0; i < fragAtoms.length; i++) {
                deb.print("<TR><TD><B>" + i + "</B></TD>" +
                          "<TD>" + anum[i] + "</TD>" +
                          "</TR>");
            }
            deb.print("</TABLE>");
            deb.print("<CENTER><B>BONDS</B></CENTER>");
            deb.print("Bonds: " + batom1.length + "");
            deb.print(
                    "<TABLE BORDER=1><TR><TD></TD><TD><B>A1</B></TD><TD><B>A2</B></TD><TD><B>Len</B></TD><TD><B>Type</B></TD><TD><B>Ring info</B></TD></TR>");
            for (int i = 0; i < batom1.length; i++) {
                deb.print("<TR><TD><B>" + i + "</B></TD>" +
                          "<TD>" + batom1[i] + "</TD>" +
                          "<TD>" + batom2[i] + "</TD>" +
                          "<TD>" + borders[i] + "</TD>" +
                        "</TR>");
            }
            deb.print("</TABLE>");
            deb.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
            deb.print(
                    "<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD><TD><B>Connected bond orders</B></TD></TR>");
            for (int i = 0; i < ctab.length; i++) {
                deb.print("<TR>" +
                          "<TD><B>" + i + "</B></TD>" + "<TD>");
                for (int j = 0; j < ctab[i].length; j++) {
                    deb.print(ctab[i][j] +
                              (j < ctab[i].length - 1 ? ", " : ""));
                }
                deb.print("</TD><TD>");
                for (int j = 0; j < blist[i].length; j++) {
                    deb.print(blist[i][j] +
                              (j < blist[i].length - 1 ? ", " : ""));
                }
                deb.print("</TD><TD>");
                for (int j = 0; j < bolist[i].length; j++) {
                    deb.print(bolist[i][j] +
                              (j < blist[i].length - 1 ? ", " : ""));
                }
                deb.print(
                        "</TD>" +
                        "</TR>");
            }
            deb.print("</TABLE>");
        }

        //COORDINATE MANIPULATION OPTIONS

        /** Sets static multidimensional coordinate object */
        public void setStoreMultiDim(multiDim mul, boolean faProjNeed, int dim) {
            // faProjNeed true means atom numbers passed to the coordinate methods are
            // fragment-local and are translated through fragAtoms. dim caps how many components
            // are read or written.
            this.coord = mul;
            this.faProjNeed = faProjNeed;
            this.dim = dim;
            this.coordType = FragmentOptimizer.COORD_MULTIDIM;
        }

        /**
         * Arrays passed in are stored as given. When one is null, it is derived from the command
         * step through the fragment store's sequence, so fragmentAtoms decides which projection
         * table is built.
         */
        public FragmentOptimizer(FragmentStore fs, int step,
                                 int[] fragmentAtoms, int[] atomToFragAtom) {

            //Parent store
            this.frags = fs;
            this.step = step; /** For current fragment**/

            //---------------- ATOMS ---------------
            if (fragmentAtoms != null) {
                this.fragAtoms = fragmentAtoms; /** Constructor can define group atoms */
            }
            else { //otherwise take the atoms of the command step
                this.fragAtoms = this.frags.seq.getAtomsForCommand(step);
            }
            if (atomToFragAtom != null) {
                this.atomToFragAtom = atomToFragAtom; /**Constructor can define projection */
            }
            else {
                this.atomToFragAtom = this.frags.seq.getAtomsToFragAtomsTable(
                        this.fragAtoms);
            }

            //---------------- Atomic number --------------------
            myMolecule m = this.frags.seq.mol;
            anum = new int[this.fragAtoms.length];
            for (int i = 0; i < anum.length; i++) {
                anum[i] = m.anum[this.fragAtoms[i]];
            }
            //---------------- BOND info ------------------------
            int nb = 0; //count relevant bonds
            // Two passes: the first counts bonds whose ends both map into the fragment so the
            // arrays can be sized, the second fills them with renumbered ends. With fragAtoms {4,
            // 7}, a bond 4-7 and a bond 7-9 where 9 is outside, only one bond is kept, stored as
            // 0-1.
            for (int i = 0; i < m.b; i++) {
                if (this.atomToFragAtom[m.bat[0][i]] != -1 &&
                    this.atomToFragAtom[m.bat[1][i]] != -1) {
                    nb++;
                }
            }
            borders = new int[nb];
            batom1 = new int[nb];
            batom2 = new int[nb];
            ctab = new int[this.fragAtoms.length][];
            blist = new int[this.fragAtoms.length][];
            bolist = new int[this.fragAtoms.length][];
            nb = 0;
            for (int i = 0; i < m.b; i++) {
                if (this.atomToFragAtom[m.bat[0][i]] != -1 &&
                    this.atomToFragAtom[m.bat[1][i]] != -1) {
                    borders[nb] = m.getBondOrder(i);
                    batom1[nb] = this.atomToFragAtom[m.bat[0][i]];
                    batom2[nb] = this.atomToFragAtom[m.bat[1][i]];
                    nb++;
                }
            }
            //-----------------NEIGHBOURS ---------------------------------
            for (int i = 0; i < this.fragAtoms.length; i++) {
                int nc = 0;
                for (int j = 0; j < m.ctab[this.fragAtoms[i]].length; j++) {
                    if (this.atomToFragAtom[m.ctab[this.fragAtoms[i]][j]] != -1) {
                        nc++;
                    }
                }
                ctab[i] = new int[nc];
                blist[i] = new int[nc];
                bolist[i] = new int[nc];
                nc = 0;
                for (int j = 0; j < m.ctab[this.fragAtoms[i]].length; j++) {
                    if (this.atomToFragAtom[m.ctab[this.fragAtoms[i]][j]] != -1) {
                        ctab[i][nc] = this.atomToFragAtom[m.ctab[this.
                                fragAtoms[i]][j]];
                        nc++;
                    }
                }
            }
            // For each kept bond, each end's ctab row is searched for the other end. At that
            // position, blist and bolist get the bond index and order, so ctab[a][k], blist[a][k]
            // and bolist[a][k] describe the same neighbour. The search stops at the end of the row
            // if the partner is not found.
            for (int b = 0; b < nb; b++) {
                boolean instabnb = true;
                int i_b1 = 0;
                int i_b2 = 0;
                while (instabnb == true) { //get bond number for nb 1
                    if (ctab[batom1[b]][i_b1] == batom2[b]) {
                        blist[batom1[b]][i_b1] = b;
                        bolist[batom1[b]][i_b1] = borders[b];
                        instabnb = false;
                    }
                    else {
                        i_b1++;
                    }
                    if (i_b1 >= ctab[batom1[b]].length) {
                        instabnb = false;
                    }
                }
                instabnb = true;
                while (instabnb == true) { //get bond number for nb2
                    if (ctab[batom2[b]][i_b2] == batom1[b]) {
                        blist[batom2[b]][i_b2] = b;
                        bolist[batom2[b]][i_b2] = borders[b];
                        instabnb = false;
                    }
                    else {
                        i_b2++;
                    }
                    if (i_b2 >= ctab[batom2[b]].length) {
                        instabnb = false;
                    }
                }
            }

        }

        //COORDINATE MANIPULATION
        /** Returns the metric of the coordinate object */
        public double[] getMetric() {
            // One value per dimension is read from coord.getM, up to dim.
            double[] ret = new double[this.dim];
            if (this.coordType == COORD_MULTIDIM) {
                for (int i = 0; i < this.dim; i++) {
                    ret[i] = coord.getM(i);
                }
            }
            return ret;
        }

        /** Asks coordinates from structure with a given dimensionality */
        public void askCoordinates(int atomnum, double[] dst) {
            // Fills the first dim entries from coord and zeroes the rest of dst. For example, with
            // dim 2 and a dst of length 3, the third entry becomes 0.
            if (this.coordType == COORD_MULTIDIM) {
                if (this.faProjNeed) {
                    atomnum = fragAtoms[atomnum];
                }
                for (int i = 0; i < this.dim; i++) {
                    dst[i] = coord.getV(atomnum, i);
                }
                for (int i = this.dim; i < dst.length; i++) {
                    dst[i] = 0.;
                }
            }
        }

        public void setCoordinates(int atomnum) {
            // Writes from atomCoordinateScratch, so getAtomCoordinateScratch must have allocated
            // it and the caller must have filled it.
            if (this.coordType == COORD_MULTIDIM) {
                if (this.faProjNeed) {
                    atomnum = fragAtoms[atomnum];
                }
                for (int i = 0; i < this.dim; i++) {
                    coord.putV(atomnum, i, this.atomCoordinateScratch[i]);
                }
            }
        }

        //SCRATCHS
        /** Returns atom coordinate scratch */
        public double[] getAtomCoordinateScratch() { //1D
            if (atomCoordinateScratch == null) {
                atomCoordinateScratch = new double[this.dim];
            }
            return atomCoordinateScratch;
        }

        public double[][] getAtomLocalCoordinateScratch() { //2D
            if (atomLocalCoordinateScratch == null) {
                atomLocalCoordinateScratch = new double[4][3];
            }
            return atomLocalCoordinateScratch;
        }

        public int[] getAtomNumberScratch() { //1D
            if (atomNumberScratch == null) {
                atomNumberScratch = new int[4];
            }
            return atomNumberScratch;
        }

        public double[][] getLocalDerivateScratch() {
            if (localDerivateScratch == null) {
                localDerivateScratch = new double[4][3];
            }
            return localDerivateScratch;
        }

        public void askCoordinates(int atomnum) {
            // Reads into atomCoordinateScratch, which stays null until getAtomCoordinateScratch is
            // called.
            this.askCoordinates(atomnum, this.atomCoordinateScratch);
        }

        public void askLocalCoordinates(int atomcount) { //called when necessary
            // The caller puts atom numbers into atomNumberScratch, and the results go into the
            // rows of atomLocalCoordinateScratch. Up to three dimensions, coordinates are copied
            // directly, which requires atomcount to be at most 4, the number of scratch rows.
            if (dim <= 3) {
                for (int i = 0; i < atomcount; i++) { //step 1 get coordinates
                    this.askCoordinates(atomNumberScratch[i],
                                        atomLocalCoordinateScratch[i]);
                }
            }
            else { //>3D
                // Above three dimensions, atom 0 becomes the local origin. At most four atoms, and
                // so at most three axes, are used, matching the four scratch rows. Axis j is built
                // from atom j+1 relative to atom 0 and reduced against the earlier axes under the
                // metric from getMetric.
                for (int i = 0; i < 3; i++) {
                    atomLocalCoordinateScratch[0][i] = 0.; //atom 0 to 0 itself
                }
                if (atomcount > 1) {
                    if (atomcount > 4) {
                        atomcount = 4;
                    } //avoid memory overbloat
                    double[] m = this.getMetric(); //based on metric: calc system
                    double[][] atomCoordinates = new double[atomcount][this.dim];
                    for (int i = 0; i < atomcount; i++) { //get coordinates from mul
                        this.askCoordinates(atomNumberScratch[i],
                                            atomCoordinates[i]);
                    } //put to atomCoordinates
                    double[][] localAxis = new double[atomcount - 1][]; //1:x', 2:y', 3:z
                    for (int j = 0; j < atomcount - 1; j++) {
                        localAxis[j] = beldetia.marvin.modelling.linalg.V.minus(
                                atomCoordinates[j + 1], atomCoordinates[0]);
                        for (int p = 0; p < j; p++) { //orthonormalize
                            beldetia.marvin.modelling.linalg.V.
                                    minusWriteBackToa(localAxis[j],
                                    beldetia.marvin.modelling.linalg.V.dot(
                                            beldetia.marvin.modelling.linalg.V.
                                            dotUsingMetric(
                                                    localAxis[j], localAxis[p],
                                                    m),
                                            localAxis[p]));
                        }
                        double norm = beldetia.marvin.modelling.linalg.V.
                                      dotUsingMetric(localAxis[j], m);
                        // An axis with a near-zero value under the metric is left unscaled.
                        if (Math.abs(norm) > EPS) {
                            beldetia.marvin.modelling.linalg.V.normalize(
                                    localAxis[j], Math.sqrt(Math.abs(norm)));
                        }
                    }
                    for (int i = 0; i < atomcount - 1; i++) { //get positions by "first principles"
                        for (int j = 0; j < 3; j++) {
                            // Column j of row i + 1 holds the projection onto axis j, or zero
                            // when fewer axes exist.
                            atomLocalCoordinateScratch[i + 1][j] = j >= atomcount - 1 ? 0. : beldetia.
                                    marvin.modelling.linalg.V.dotUsingMetric(
                                            beldetia.marvin.modelling.linalg.V.
                                            minus(
                                                    atomCoordinates[i + 1],
                                                    atomCoordinates[0]),
                                            localAxis[j], m);
                        }
                    }
                }
            }

        }

        /**
         * No action is taken when derivatives are updated.
         */
        public void derivateUpdatedNotification() {

        }

        public int[] getAtomNumbers() {
            // The getters return the internal arrays themselves, so changes made by a caller are
            // seen by this object.
            return anum;
        }

        public int[] getBAtom1() {
            return batom1;
        }

        public int[] getBAtom2() {
            return batom2;
        }

        public int[][] getBOlist() {
            return bolist;
        }

        public int getBond(int anum1, int anum2) {
            // Linear search of anum1's neighbour row. Both arguments are fragment atom indices,
            // and the result is the fragment bond index, or -1 when the two atoms are not bonded.
            int ret = -1;
            for (int i = 0; i < ctab[anum1].length && ret == -1; i++) {
                if (ctab[anum1][i] == anum2) {
                    ret = blist[anum1][i];
                }
            }
            return ret;
        }

        public int[] getBondOrders() {
            return borders;
        }

        public int[][] getCtab() {
            return ctab;
        }

        public int[][] getBList() {
            return blist;
        }

    }
}
