/*
 * Generates 3D conformers for one molecule in one of three modes, then serves them as plain
 * results and as labelled documents. setParameters (or the individual setters) picks the mode and
 * builds the option strings, setInputMolecule stores the molecule, and run dispatches to the
 * conformer, lowest energy or valid-conformer calculation. Each calculation clones the input, runs
 * a 3D clean with a parameter string, and checks the "Energy" property the clean leaves for the
 * two failure markers. Results land in shared fields (conformers, leconformer, count,
 * existValidConformer and the hydrogen bond arrays), which the getters, ResultIterator and
 * ResultSource read afterwards, so they reflect the last run. An optional MMFF94 step replaces the
 * lowest energy conformer with an optimized structure, and an optional hydrogen bond step records
 * atom pairs that the iterator draws as lines.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.HBondViewer;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConformerPlugin extends CalculatorPlugin {

    /**
     * Calculation modes held in calcType; run dispatches on them.
     */
    private static final int    CONFORMERS            = 0;
    private static final int    LECONFORMER           = 1;
    private static final int    HAS_VALID_CONFORMER   = 2;

    /** Very loose optimization level. */
    public static final int OPTIMIZATION_VERY_LOOSE = 0;
    /** Normal optimization level. */
    public static final int OPTIMIZATION_NORMAL     = 1;
    /** Strict optimization level. */
    public static final int OPTIMIZATION_STRICT     = 2;
    /** Very strict optimization level. */
    public static final int OPTIMIZATION_VERY_STRICT= 3;

    /**
     * Color of the lines that ResultIterator draws between hydrogen-bonded atom pairs.
     */
    private static final Color  HBOND_COLOR             = Color.cyan.darker();

    /**
     * Starts as CONFORMERS; setParameters resets it and may then switch it to HAS_VALID_CONFORMER
     * or LECONFORMER.
     */
    int    calcType     = CONFORMERS;
    /**
     * Static, so one failure message is shared by every instance and stays until another failure
     * overwrites it; getWarningMessage returns it only while count is 0.
     */
    private static String warningmsg  = "";
    /**
     * Allowed tokens of the comma separated "type" property; each maps to a label in getTypeString
     * and to a result in getResult.
     */
    private static final String[] TYPE_RANGE = new String[] {
        "structure",
        "structures",
        "count",
        "hasvalidconformer"
    };

    /**
     * Requested result types in the order given; ConformerPluginOutput reads only the first entry.
     */
    private Object[] types = new Object[] { "structures" };

    /**
     * Only the exact, case-sensitive value "conformers" makes ResultIterator clear the descriptor
     * property and draw hydrogen bonds.
     */
    private String displayoptions = "conformers";

    /**
     * Input set by setInputMolecule; every calculation works on a clone of it.
     */
    private Molecule mol = null;
    /**
     * Set by the lowest energy path or replaced by the MMFF94 structure; null after a failed
     * lowest energy run.
     */
    private Molecule leconformer = null;
    /**
     * Result array read by every getter and by the hydrogen bond step; a run in
     * HAS_VALID_CONFORMER mode does not reset it.
     */
    private Molecule[] conformers = null;
    /**
     * Number of results; 0 after a failed or empty run, which is also what makes getWarningMessage
     * return the message.
     */
    private int count = 0;

    /**
     * Option tokens spliced into the clean parameter string: "[prehydrogenize]" and "[hyperfine]"
     * when enabled, empty otherwise.
     */
    private String prehydrogenize = "";
    private String hyperfine = "";

    /**
     * Kept as text because they are concatenated straight into the clean parameter strings; the
     * numeric setters convert to text.
     */
    private String maxNumberOfConformers = "100";
    private String timelimit             = "900";
    private String optlimit              = "1";
    private String diversity             = "0.1";
    private boolean existValidConformer;

    /**
     * Passed to the clean calls of the conformer and lowest energy paths, not to the
     * valid-conformer check.
     */
    private MProgressMonitor progressMonitor = null;

    private HBondViewer hbondViewer = null;

    private boolean hbondCalculationSelected = false;
    /**
     * One entry per conformer, filled by calculateHBonds: the bond count and, for each bond, a
     * two-element atom index pair.
     */
    private int[] numberOfHBonds = null;
    private int[][][] hbondDAAtomIndexes = null;
    /**
     * True when calculateHBonds found viewer conformers; together with hbondCalculationSelected it
     * decides whether lines are drawn.
     */
    private boolean molHasHBonds = false;

    /**
     * True only when the "energyunit" property equals kcal/mol in any case; otherwise the labels
     * are converted to kJ/mol.
     */
    private boolean isDefaultEnergyUnit = true;

    /**
     * Created on the first MMFF94 run and reused by later runs.
     */
    private MMFF94 mmff;

    private boolean mmff94Optimization;

    private double mmff94Energy;

    private Molecule mmff94OptimizedStructure;

    public ConformerPlugin() {
        hbondViewer = new HBondViewer();
    }

    /**
       Returns the name of this product.
       @return "Conformation Plugin Group"

     */
    public String getProductName() {
        return "Conformation Plugin Group";
    }

    /**
       Returns <code>false</code>.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
       Sets progress monitor.
       @param progressMonitor this progress monitor is used for information and user interaction
     */
    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }

    /**
     * Sets parameters of the plugin.
     */
    public void setParameters(Properties pr) throws PluginException {
        // The reset keeps an earlier hasvalidconformer choice from carrying over; the token loop
        // and the lowest energy flag below may then change it.
        calcType = CONFORMERS;
        String typestr = pr.getProperty("type");
        if (typestr != null) {
            // A value such as "count,structures" yields two entries, each checked against
            // TYPE_RANGE before it is stored.
            StringTokenizer st = new StringTokenizer(typestr, ",");
            types = new Object[st.countTokens()];
            int idx = 0;
            while (st.hasMoreTokens()) {
                String type = st.nextToken();
                checkType(type, TYPE_RANGE);
                types[idx++] = type;
                if (type.equalsIgnoreCase("hasvalidconformer"))
                    calcType = HAS_VALID_CONFORMER;
            }
        }
        this.optlimit              = pr.getProperty("optimization", "1");
        this.maxNumberOfConformers = pr.getProperty("maxconformers", "100");
        this.timelimit             = pr.getProperty("timelimit", "900");
        this.diversity             = pr.getProperty("diversity", "0.1");
        setHyperfine("true".equalsIgnoreCase(pr.getProperty("hyperfine", "")));
        // overrides the calculation type chosen above when enabled
        setLowestEnergyConformerCalculation("true".equalsIgnoreCase(pr.getProperty("leconformercalculation")));
        setMMFF94Optimization("true".equalsIgnoreCase(pr.getProperty("mmff94optimization")));
        this.hbondCalculationSelected = "true".equalsIgnoreCase(pr.getProperty("hbonds"));
        // The default "[prehydrogenize]" is not "true", so prehydrogenize stays off unless the
        // property is explicitly true.
        setPrehydrogenize("true".equalsIgnoreCase(pr.getProperty("prehydrogenize", "[prehydrogenize]")));

        this.displayoptions = pr.getProperty("displayoptions", "conformers");
        this.isDefaultEnergyUnit = pr.getProperty("energyunit", "kcal/mol").equalsIgnoreCase("kcal/mol");
    }

    /**
       Checks molecule before run.
       @param mol the input molecule
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        // Rejects inputs for which the result is undefined, checked in this order: query, pseudo
        // atoms, SRU S-groups, reactions, R-groups; the first match decides the message.
        if (mol.isQuery())
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        if (containsPseudoAtom(mol))
            throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
        if (containsSRUSgroup(mol))
            throw new PluginException("Calculation result is not defined for molecules with SRU S-groups.");
        if (mol.isReaction())
            throw new PluginException("Calculation result is not defined for reactions.");
        if (isRgrouped(mol))
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
    }

    /**
     * Sets the molecule.
     * @param mol the input molecule
     */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
    }

    /**
     * Runs the calculation.
     * @return true on success
     */
    public boolean run() throws PluginException {
        checkLicense();
        if (calcType == CONFORMERS) {
            if (!calculateConformers(mol))
                return false;
        } else if (calcType == LECONFORMER) {
            if (!calculateLowestEnergyConformer(mol))
                return false;
            // MMFF94 runs only after a successful lowest energy search and its outcome is returned
            // directly, so the hydrogen bond step below is skipped and clearing molHasHBonds makes
            // getDisplayHBonds report false.
            if (mmff94Optimization) {
                molHasHBonds = false;
                return calculateMMFF94Structure();
            }
        } else if (calcType == HAS_VALID_CONFORMER) {
            // This mode leaves count and conformers unchanged.
            existValidConformer = calculateHasValidConformer(mol);
        }
        // In HAS_VALID_CONFORMER mode conformers may still be null or left over from an earlier
        // run, so the hydrogen bond step runs only when conformers is set and works on whatever it
        // holds.
        if(hbondCalculationSelected && conformers != null) {
            molHasHBonds = calculateHBonds(conformers);
        }
        return true;
    }

    /**
     * Enables the MMFF94 energy calculation and optimization
     * of the lowest energy conformer.
     * @param enabled true if the MMFF94 optimization is enabled
     */
    public void setMMFF94Optimization(boolean enabled) {
        this.mmff94Optimization = enabled;
    }

    private boolean calculateMMFF94Structure() throws PluginException {
        // run reaches this method only after calculateLowestEnergyConformer has set leconformer;
        // the branch cleans a clone when it is still null.
        if (leconformer == null) {
            leconformer = mol.cloneMoleculeWithDocument();
            leconformer.clean(3, null);
        }
        leconformer.setProperty("Energy", null);

        if (mmff == null) {
            try {
                mmff = new MMFF94();
            } catch (MMFF94Exception e) {
                throw new PluginException(e);
            }
        }

        // Each failure returns false with a message in warningmsg, while exceptions from
        // construction or from the optimizer become a PluginException.
        if (!mmff.init(leconformer)) {
            warningmsg = "MMFF94 initialization failed.";
            return false;
        }

        try {
            if (!mmff.optimize()) {
                warningmsg = "MMFF94 optimization failed.";
                return false;
            }
        } catch (GradientOptimization.GradientOptimizationException e) {
            throw new PluginException(e);
        }
        mmff94Energy = mmff.getEnergy();
        // A NaN energy counts as failure even after optimize succeeded.
        if (Double.isNaN(mmff94Energy)) {
            warningmsg = "MMFF94 energy calculation failed.";
            return false;
        }

        mmff94OptimizedStructure = mmff.getMoleculeWithLastUsedCoordinates();
        // Rounded to two decimals: an energy of -45.678 gives rint(-4567.8) = -4568, stored as
        // "-45.68".
        mmff94OptimizedStructure.setProperty("MMFF94 energy", Double.toString(Math.rint(getMMFF94Energy()*100)/100d));
        // The optimized structure replaces the lowest energy conformer and becomes the single
        // result, so count is 1.
        leconformer = mmff94OptimizedStructure;
        conformers = new Molecule[] { leconformer };
        count = conformers.length;
        return true;
    }

    /**
     * Returns the optimized molecule.
     */
  public Molecule getMMFF94OptimizedStrucutre() {
        return mmff94OptimizedStructure;
    }

    private double getMMFF94Energy() {
        return mmff94Energy;
    }

    /**
     * Sets the call of the lowest energy calculation.
     * @param enabled true if the conformer calculation is enabled
     */
    public void setLowestEnergyConformerCalculation(boolean enabled) {
        // Only switches the mode on; passing false leaves calcType as it is, and only the reset in
        // setParameters turns it off.
        if (enabled) {
            calcType = LECONFORMER;
        }
    }

    /**
     * Sets the maximum number of the desired conformers.
     * @param maxNumber the maximum number of conformers
     */
    public void setMaxNumberOfConformers(int maxNumber) {
        this.maxNumberOfConformers = Integer.toString(maxNumber);
    }

    /**
     * Sets the time limit of the conformer calculation.
     * @param limit the time limit
     */
    public void setTimelimit(int limit) {
        this.timelimit = Integer.toString(limit);
    }

    /**
     * Sets the diversity parameter.
     * @param value the diversity value
     */
    public void setDiversity(double value) {
        this.diversity = Double.toString(value);
    }


    /**
     * Sets the structure optimization level.
     * @param level valid structure optimization levels:<br>
     * OPTIMIZATION_VERY_LOOSE <br>
     * OPTIMIZATION_NORMAL <br>
     * OPTIMIZATION_STRICT <br>
     * OPTIMIZATION_VERY_STRICT
     */
    public void setOptimization(int level) throws PluginException {
        // Accepts 0 to 3; the level is stored as text, so 2 becomes "2" and ends up as L{2} in the
        // clean parameters.
        if (level < OPTIMIZATION_VERY_LOOSE || level > OPTIMIZATION_VERY_STRICT)
            throw new PluginException("Optimization value must be "+
                                      OPTIMIZATION_VERY_LOOSE+", "+
                                      OPTIMIZATION_NORMAL+", "+
                                      OPTIMIZATION_STRICT+" or "+
                                      OPTIMIZATION_VERY_STRICT+".");
        this.optlimit = Integer.toString(level);
    }

    /**
     * Sets the prehydrogenize option.
     * @param enabled true if prehydrogenize is enabled
     */
    public void setPrehydrogenize(boolean enabled) {
        if (enabled) {
            this.prehydrogenize = "[prehydrogenize]";
        } else {
            this.prehydrogenize = "";
        }
    }

    /**
     * Sets the <code>hyperfine</code> clean mode.
     * @param enabled true if hyperfine mode is enabled
     */
    public void setHyperfine(boolean enabled) {
        if (enabled) {
            this.hyperfine = "[hyperfine]";
        } else {
            this.hyperfine = "";
        }
    }

    /**
     * Performs calc conformers callback function.
     */
    private Molecule[] calcConformersCallback(Molecule mol) throws PluginException {
        Molecule[] confs = null;
        try {
            // The conformers come from the module loaded under the name "Clean3D", through its
            // "calcConformers" callback on the already cleaned molecule; a SecurityException
            // becomes a PluginException with a fixed message.
            CallbackIface calc = (CallbackIface)MarvinModule.load("Clean3D", null);
            confs = (Molecule[])calc.callback("calcConformers", mol);
        } catch (SecurityException e) {
            throw new PluginException("Security exception.");
        }
        return confs;
    }

    private boolean calculateConformers(Molecule mol) throws PluginException {
        // Works on a clone that carries its document; the clean writes its outcome into the
        // clone's "Energy" property.
        Molecule molec = mol.cloneMoleculeWithDocument();
        // With the defaults from setParameters this is
        // "c3[ca]{100}{100}[timelimit]{900}L{1}[diversity]{0.1}E", with the conformer limit
        // appearing twice.
        String  clean_params = "c3"+
            this.prehydrogenize+
            this.hyperfine+
            "[ca]{"+this.maxNumberOfConformers+
            "}{"+this.maxNumberOfConformers+
            "}[timelimit]{"+this.timelimit+"}"+
            "L{"+this.optlimit+"}[diversity]{"+this.diversity+
            "}E";
        molec.clean(3, clean_params, this.progressMonitor);
        String energy = molec.getProperty("Energy");
        // A missing Energy property does not count as failure here; only the two marker strings
        // return false, with count set to 0.
        if (energy != null) {
            if (energy.equals("CLEAN3D_ABORTED")) {
                warningmsg = "Timelimit exceeded or calculation aborted by user.";
                count = 0;
                return false;
            } else if (energy.equals("CLEAN3D_FAILED")) {
                warningmsg = "No valid conformer or structure generation failed.";
                count = 0;
                return false;
            }
        }
        // A null array from the callback is treated as zero conformers.
        conformers = calcConformersCallback(molec);
        count = (conformers != null) ? conformers.length : 0;

        // Zero conformers still returns true; the warning then shows through getWarningMessage.
        if (count == 0) {
            warningmsg = "No conformers.";
        }

        return true;
    }


    private boolean calculateLowestEnergyConformer(Molecule mol) throws PluginException {
        leconformer = mol.cloneMoleculeWithDocument();
        // With the defaults this is "c3S{fine}L{1}[timelimit]{900}E", with no conformer count or
        // diversity.
        String  clean_params = "c3"+this.prehydrogenize+this.hyperfine+"S{fine}L{"+this.optlimit+
            "}[timelimit]{"+this.timelimit+"}"+"E";
        leconformer.clean(3, clean_params, this.progressMonitor);
        String energy = leconformer.getProperty("Energy");
        // On either marker leconformer is cleared, so getLowestEnergyConformer returns null after
        // a failure.
        if (energy.equals("CLEAN3D_ABORTED")) {
            warningmsg = "Timelimit exceeded or calculation aborted by user.";
            leconformer = null;
            count = 0;
            return false;
        } else if (energy.equals("CLEAN3D_FAILED")){
            warningmsg = "No valid conformer or structure generation failed.";
            leconformer = null;
            count = 0;
            return false;
        }
        // The single conformer also fills conformers, so the shared getters, the iterator and the
        // hydrogen bond step handle this mode the same way.
        count = 1;
        conformers = new Molecule[] { leconformer };
        return true;
    }

    private boolean calculateHasValidConformer(Molecule mol) throws PluginException {
        // Asks for one conformer with no monitor and no time limit token; the answer is false only
        // when Energy holds one of the two failure markers.
        String clean_params = "[ca]{1}{1}E";
        Molecule lemol = mol.cloneMolecule();
        lemol.clean(3, clean_params, null);
        String energy = lemol.getProperty("Energy");
        if (energy.equals("CLEAN3D_ABORTED"))
            return false;
        else if (energy.equals("CLEAN3D_FAILED"))
            return false;
        return true;
    }


    /**
     * Returns <code>true</code> if the molecule has at least one stable conformer.
     */
    public boolean hasValidConformer() throws PluginException {
        return existValidConformer;
    }

    /**
     * Returns the lowest energy conformer.
     */
    public Molecule getLowestEnergyConformer() {
        return leconformer;
    }

    /**
     * Returns the energy of the lowest energy conformer.
     */
    public double getEnergy() {
        // Parses the "Energy" property that the clean step wrote on the lowest energy conformer,
        // so it needs a successful lowest energy run first.
        return Double.parseDouble(leconformer.getProperty("Energy"));
    }

    /**
     * Returns the energy of the i-th conformer.
     */
    public double getEnergy(int i) {
        // Same parse for conformers[i]; i must be below count.
        return Double.parseDouble(conformers[i].getProperty("Energy"));
    }

    /**
     * The viewer reads each molecule on its own, with setTakeConformers(false), and only its
     * conformer 0 is used; each pair is copied into a fresh int[2] of atom indexes, and a molecule
     * with no viewer conformer gets a count of 0 and a null pair array.
     */
    private boolean calculateHBonds(Molecule[] molecules) {
        boolean hbondCalculated = false;
        numberOfHBonds = new int[molecules.length];
        hbondDAAtomIndexes = new int[molecules.length][][];
        hbondViewer.setTakeConformers(false);
        for (int i = 0; i < molecules.length; i++) {
            hbondViewer.setMolecule(molecules[i]);
            hbondViewer.calcDACouples();
            if(hbondViewer.getConformerCount() == 0) {
                numberOfHBonds[i] = 0;
            } else {
                // Set once any molecule yields a viewer conformer, even if that conformer has zero
                // bonds.
                hbondCalculated = true;
                numberOfHBonds[i] = hbondViewer.getHBondCountOfConformer(0);
                hbondDAAtomIndexes[i] = new int[numberOfHBonds[i]][];
                for (int j = 0; j < numberOfHBonds[i]; j++) {
                    hbondDAAtomIndexes[i][j] = new int[2];
                    hbondDAAtomIndexes[i][j][0] = hbondViewer.getADCoupleOfConformer(0, j)[0];
                    hbondDAAtomIndexes[i][j][1] = hbondViewer.getADCoupleOfConformer(0, j)[1];
                }
            }
        }
        return hbondCalculated;
    }


    /**
     * These accessors index the arrays built by calculateHBonds and rely on it having run for the
     * current conformers.
     */
    boolean hasHBondsConformer (int confIdx) {
        return numberOfHBonds[confIdx] != 0;
    }

    int getHBondCountOfConformer (int confIdx) {
        return numberOfHBonds[confIdx];
    }

    int[]  getHBondOfConformer (int confIdx, int bondIdx) {
        return hbondDAAtomIndexes[confIdx][bondIdx];
    }

    void setHBondCalculation(boolean enabled) {
        hbondCalculationSelected = enabled;
    }

    /**
     * Drawing needs both the user option and a run in which calculateHBonds found something; the
     * MMFF94 path clears the latter.
     */
    boolean getDisplayHBonds () {
        return hbondCalculationSelected && molHasHBonds;
    }


    /**
     * Builds a fresh iterator on each call, with the capacity taken from the current count.
     */
    public PluginMDocSource getResultSource() throws PluginException {
        Iterator it = new ResultIterator();
        return new ResultSource(it, getStructureCount());
    }

    /**
     * Get conformer count.
     * @return The number of conformers. Zero means that no conformers generated.
     */
    public int getConformerCount() {
        return getStructureCount();
    }

    int getStructureCount() {
        return count;
    }

    /**
     * Get i-th conformer.
     * @param i the conformer index
     * @return The i-th conformer.
     */
    public Molecule getConformer(int i) {
        // Clears the descriptor property on the stored conformer itself before returning it, so
        // later reads through getStructure see it removed too.
        Molecule c = getStructure(i);
        c.setProperty("Clean3DConformersDescriptor", null);
        return c;
    }

    Molecule getStructure(int i) {
        return conformers[i];
    }

    /**
     * Returns conformers.
     * @return All of the conformers.
     */
    public Molecule[] getConformers() {
        // The returned array is the conformers field itself, with the descriptor removed from each
        // stored element.
        Molecule[] confs = getStructures();
        for (int i=0; i < confs.length; i++)
            confs[i].setProperty("Clean3DConformersDescriptor", null);
        return confs;
    }

    Molecule[] getStructures() {
        return conformers;
    }

    /**
     * Returns the available types.
     * @return An array of type Objects.
     */
    public Object[] getResultTypes() {
        return types;
    }

    public String getTypeString(Object type) {
        // Matching ignores case through lowercasing; an unknown type falls back to its own text.
        String typeStr = type.toString().toLowerCase();
        if (typeStr.equals("structure")) {
            return "Conformer";
        }
        else if (typeStr.equals("structures")) {
            return "Conformers";
        }
        else if (typeStr.equals("count")) {
            return "Conformer count";
        }
        else if (typeStr.equals("hasvalidconformer")) {
            return "Has valid conformer";
        }
        return type.toString();
    }

    /**
     * Returns the count of results: the conformer count for the
     * <code>structure</code> type, 1 otherwise.
     * @param type the result type
     * @return The count of the results.
     */
    public int getResultCount(Object type) {
        // For example, with 5 conformers "structure" gives 5 indexed results, while "structures"
        // gives one result that holds the whole array.
        return type.toString().equalsIgnoreCase("structure") ?
            getConformerCount() : 1;
    }

    /**
     * Returns the result domain.
     * @param type the result type
     * @return The result domain.
     */
    public int getResultDomain(Object type) {
        // Every type is reported in the molecule domain.
        return MOLECULES;
    }

    /**
     * Returns the results of the plugin.
     * @param type the result type
     * @param i the index of the result
     * @return The object containing the results.
     */
    public Object getResult(Object type, int i) throws PluginException {
        // The branches mirror TYPE_RANGE; i is used only for "structure".
        String restype = type.toString();
        if (restype.equalsIgnoreCase("structure")) {
            return getStructure(i);
        } else if (restype.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (restype.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else if (restype.equalsIgnoreCase("hasvalidconformer")) {
            return new Boolean(hasValidConformer());
        }
        throw new PluginException("Unknown type: "+type);
    }


    /**
     * Produces object string representation.
     */
    public String getResultAsString(Object type, int i, Object o) throws PluginException {
        // A molecule becomes SDF text through the "sdf:-a" format; an array becomes the SDF of
        // each element, concatenated in order.
        if (o instanceof Molecule) {
            return ((Molecule)o).toFormat("sdf:-a");
        }
        else if (o instanceof Molecule[]) {
            Molecule[] molecules = (Molecule[])o;
            StringBuffer sb = new StringBuffer();
            for (int j=0; j < molecules.length; j++)
                sb.append(molecules[j].toFormat("sdf:-a"));
            return new String(sb);
        }
        else if (o instanceof Boolean) {
            return String.valueOf(((Boolean)o).booleanValue());
        }
        else if (o instanceof Integer) {
            return o.toString();
        }
        throw new PluginException("Result should be a molecule, integer or boolean object\ninstead of: "+o);
    }

    /**
     * Returns the warning message if no conformers were generated,
     * an empty string otherwise.
     */
    public String getWarningMessage() {
        // Because warningmsg is static, whatever message was last stored appears here whenever
        // count is 0.
        return getConformerCount()==0 ? warningmsg : "";
    }

    public void standardize(Molecule mol) {
        // Ungroups the molecule's S-groups in place.
        mol.ungroupSgroups();
    }


    /**
     * Walks indexes 0 to count-1 and returns each conformer's document; next past the end returns
     * null rather than throwing.
     */
    private class ResultIterator implements Iterator {
        private int currentCount = 0;

        public boolean hasNext() {
            return currentCount < getStructureCount();
        }

        public Object next() {
            if (hasNext()) {
                Molecule mol = getStructure(currentCount);
                MDocument doc = CalculatorPlugin.getDocument(mol);
                if (displayoptions.equals("conformers")) {
                    mol.setProperty("Clean3DConformersDescriptor", null);

                    if(getDisplayHBonds() && hasHBondsConformer(currentCount)) {
                        int hBondCount = getHBondCountOfConformer(currentCount);

                        for (int i = 0; i < hBondCount; i++) {

                            // Each pair holds two atom indexes of this conformer; the line is
                            // anchored on those two atoms, with thickness 0.04.
                            int hbond[] = getHBondOfConformer(currentCount, i);
                            MolAtom atom1 = mol.getAtom(hbond[0]);
                            MolAtom atom2 = mol.getAtom(hbond[1]);
                            MPolyline hbLine = new MPolyline(new MAtomSetPoint(new MolAtom[] {atom1}),
                                                             new MAtomSetPoint(new MolAtom[] {atom2}));
                            hbLine.setColor(HBOND_COLOR);
                            hbLine.setThickness(0.04);
                            doc.addObject(hbLine);

                        }
                    }
                }
                // The index advances only after drawing, so the hydrogen bond lookups above used
                // the current conformer.
                currentCount++;
                return doc;
            } else {
                return null;
            }
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }
    }

    /**
     * Supplies labels for the documents that ResultIterator yields.
     */
    private class ResultSource extends PluginMDocSource {

        public ResultSource(Iterator it, int capacity) {
            super(it, capacity);
        }

        public String getDocLabel(int index, MDocument doc) {
            Molecule mol = ((Molecule)doc.getMainMoleculeGraph());
            // With MMFF94 on the lowest energy path every label shows the single optimized energy
            // and has no conformer number.
            if(mmff94Optimization && calcType == LECONFORMER) {
                return (isDefaultEnergyUnit?
                        "MMFF94 energy: "
                        +Math.rint(getMMFF94Energy() * 100)/100d
                        +" kcal/mol"
                        :
                        "MMFF94 energy: "
                        +Math.rint(getMMFF94Energy() *CALORIE_TO_JOULE * 100)/100d
                        +" kJ/mol");
            }

            // For example, index 0 with an Energy of 12.3456 gives "Conf: 1  Energy: 12.35
            // kcal/mol"; in kJ/mol, 12.3456 × 4.184 = 51.654, shown as 51.65.
            return (isDefaultEnergyUnit?
                    "Conf: "+(index+1)+"  Energy: "
                    +Math.rint(Double.parseDouble(mol.getProperty("Energy")) * 100)/100d
                    +" kcal/mol"
                    :
                    "Conf: "+(index+1)+"  Energy: "
                    +Math.rint(Double.parseDouble(mol.getProperty("Energy")) * CALORIE_TO_JOULE * 100)/100d
                    +" kJ/mol");
        }
    }

    /**
     * Converts kcal/mol to kJ/mol for the labels.
     */
    private static final double CALORIE_TO_JOULE = 4.184d;
}
