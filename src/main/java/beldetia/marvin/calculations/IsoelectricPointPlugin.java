/*
 * Calculates a protein's isoelectric point and its net charge over a pH range through the
 * ProteinIonization instance the plugin holds. setParameters either pins a single pH or builds an
 * interval from a lower limit, an upper limit and a step. It also decides whether the charge-pH
 * distribution is wanted and sets the result types. setInputMolecule and run then hand over the
 * molecule and start the calculation. Afterwards "pI" is read as a single Double and "chargedistr"
 * as a pair of arrays holding pH points and charges, both in the molecule domain, and
 * IsoelectricPointPluginDisplay reads the same getters for its table and chart.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.ProteinIonization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates the isoelectric point and the charge-pH distribution.
 * Warning message: "No isoelectric point."
 */
public class IsoelectricPointPlugin extends CalculatorPlugin {

    // CONSTANTS

    private static final String WARNING = "No isoelectric point.";
    /**
     * Allowed "type" tokens, validated by checkType.
     */
    private static String[] TYPE_RANGE = {"pI", "chargedistr"};
    private static final double DEF_LOWER = 0.0D;
    private static final double DEF_UPPER = 14.0D;
    /**
     * The defaults span pH 0 to 14 in steps of 0.5.
     */
    private static final double DEF_STEP = 0.5D;

    /**
     * possible type
     */
    public static final String TYPE_DISTR = "chargedistr";

    // MEMBERS
    /* true: calculate charge-pH distribution */
    private boolean chargeCalc = true;
    private ProteinIonization proteinIonization = null;
    /**
     * By default both results are requested; setParameters replaces this array.
     */
    private Object[] types = {"pI", "chargedistr"};

    public IsoelectricPointPlugin() {
        super();
        proteinIonization = new ProteinIonization();
    }

    public String getProductName() {
        return "Protonation Plugin Group";
    }

    public void setProgressMonitor(MProgressMonitor pm) {
        proteinIonization.setProgressMonitor(pm);
    }

    /* METHODS -- Plugin overrides */
    public void setParameters(Properties prop) throws PluginException {
        // setting formatting precision
        setDoublePrecision(prop.getProperty("precision"));

        // setting parameters
        // pH
        String pHstr = prop.getProperty("pH");
        // A given "pH" overrides the lower limit, upper limit and step, which are then not read at
        // all.
        if (pHstr != null && pHstr.length() > 0) {
            setpH(Double.valueOf(pHstr).doubleValue());
        } else {
            double lower = DEF_LOWER;
            // lower
            String lowerstr = prop.getProperty("lower");
            if (lowerstr != null && lowerstr.length() > 0) {
                lower = Double.valueOf(lowerstr).doubleValue();
            }

            double upper = DEF_UPPER;
            // upper
            String upperstr = prop.getProperty("upper");
            if (upperstr != null && upperstr.length() > 0) {
                upper = Double.valueOf(upperstr).doubleValue();
            }
            // Reversed limits are swapped, e.g. lower 10 and upper 2 become 2 and 10.
            if (upper < lower) {
                double tmp = lower;
                lower = upper;
                upper = tmp;
            }

            double step = DEF_STEP;
            // step
            String steps = prop.getProperty("step");
            if (steps != null && steps.length() > 0) {
                step = Double.valueOf(steps).doubleValue();
                // A negative step is used by its magnitude, e.g. -0.25 becomes 0.25; an explicit
                // zero is rejected, though setpH sets a zero step itself for a single pH.
                if (step < 0) {
                    step = -step;
                } else if (step == 0D) {
                    throw new PluginException("Step size is zero.");
                }
            }
            setpHLower(lower);
            setpHUpper(upper);
            setpHStep(step);
        }
        // Only the word "false", in any case, turns the distribution off; a missing property keeps
        // it on.
        chargeCalc = !"false".equalsIgnoreCase(prop.getProperty("chargedistr"));

        // type
        String type = prop.getProperty("type");
        if (type == null) {
            // Without an explicit "type" the result types follow chargeCalc; an explicit "type" is
            // used as given, even when chargeCalc is false.
            type = chargeCalc ? "pI,chargedistr" : "pI";
        }
        StringTokenizer st = new StringTokenizer(type, ",");
        types = new Object[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            type = st.nextToken();
            checkType(type, TYPE_RANGE);
            types[i++] = type;
        }
    }

    /**
     * Determines that the charge-pH distribution plot is to be created by
     * the plugin.
     */
    protected boolean isChargeCalc() {
        return chargeCalc;
    }

    /**
     * Sets lower limit of pH interval.
     */
    public void setpHLower(double pH) {
        proteinIonization.setpHL(pH);
    }

    /**
     * Sets upper limit of pH interval.
     */
    public void setpHUpper(double pH) {
        proteinIonization.setpHU(pH);
    }

    /**
     * Sets size of pH step.
     */
    public void setpHStep(double pH) {
        proteinIonization.setpHS(pH);
    }

    /**
     * Sets a single pH value (zero step size).
     */
    public void setpH(double pH) {
        // Equal lower and upper limits with a zero step mark a single-point calculation.
        proteinIonization.setpHL(pH);
        proteinIonization.setpHU(pH);
        proteinIonization.setpHS(0D);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException(
                "Calculation is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        proteinIonization.setMolecule(mol);
    }

    public boolean run() throws PluginException {
        checkLicense();
        proteinIonization.calcIsoelectricPoint();
        // Success means no critical error; a NaN isoelectric point does not fail here and shows up
        // through getWarningMessage or the result molecule.
        return !proteinIonization.getCriticalErrorFlag();
    }

    /**
     * Returns the running or error message.
     */
    public String getErrorMessage() {
        if (proteinIonization.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        } else {
            return "";
        }
    }

    /**
     * Returns the isoelectric point.
     */
    public double getpI() {
        return proteinIonization.getpI();
    }

    /**
     * Returns pH values.
     */
    public double[] getpHs() {
        return proteinIonization.getpHPoints();
    }

    /**
     * Returns charge-pH distribution.
     */
    public double[] getChargeDistribution() {
        return proteinIonization.getChargepHDistribution();
    }

    public Object[] getResultTypes() {
        return types;
    }


    /* One result per type */
    public int getResultCount(Object type) {
        return 1;
    }

    public int getResultDomain(Object type) {
        return MOLECULE;
    }


    public Object getResult(Object type, int idx) throws PluginException {
        String request = type.toString();

        if (request.equalsIgnoreCase(TYPE_DISTR)) {
            // Row 0 holds the pH points and row 1 the charges at those points, in matching order.
            return new double[][]{getpHs(), getChargeDistribution()};
        } else if (request.equalsIgnoreCase("pI")) {
            return new Double(getpI());
        }
        // else
        throw new PluginException("Unknown type: " + type);
    }

    /**
     * Returns a double value for pH argument.
     */
    public Object getResult(Object type, String arg) throws PluginException {
        double pH = Double.NaN;
        try {
            pH = Double.parseDouble(arg);
        } catch (NumberFormatException ex) {
            throw new PluginException(
                "Argument string is not a pH value: " + arg);
        }
        // The text "NaN" parses without error, so it returns NaN instead of throwing.
        if (Double.isNaN(pH)) {
            return Double.NaN;
        }
        // else
        setpH(pH);
        // The argument replaces the interval as a single pH, and the first element of the charge
        // distribution is returned as the value.
        return new Double(getChargeDistribution()[0]);
    }

    public String getResultAsString(Object type, int idx,
                                    Object result) throws PluginException {
        String request = type.toString();

        if (request.equalsIgnoreCase(TYPE_DISTR)) {
            if (result instanceof double[][]) {
                double[][] data = (double[][]) result;
                return format(data, 3);
            } else {
                throw new PluginException(
                    "Result is not a double[][] object: " + result);
            }

        } else {
            if (result instanceof Double) {
                double value = ((Double) result).doubleValue();
                return Double.isNaN(value) ? "" : format(value);
            } else {
                throw new PluginException("Result is not a Double object: "
                    + result);
            }
        }
    }

    public String getTypeString(Object type) {
        String request = type.toString();
        // Only the distribution type gets a different label, "Charge"; "pI" is used as its own
        // label.
        return
            request.equalsIgnoreCase(TYPE_DISTR)
                ? "Charge"
                : request;
    }


    public String getWarningMessage() {
        // The warning is given only when the distribution is off and the pI is NaN.
        return
            !isChargeCalc()
                && Double.isNaN(getpI())
                ? WARNING
                : "";
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule dispmol = getDisplayMolecule(); // display molecule
        double pIval = getpI(); // isoelectric point
        // A NaN pI stores the warning text as a property name with an empty value, so the result
        // molecule still shows why no value is present.
        if (!Double.isNaN(pIval)) {
            dispmol.setProperty("pI", format(pIval));
        } else {
            dispmol.setProperty(WARNING, "");
        }
        return dispmol;
    }

    /** Ungroups S-groups, implicitizes hydrogens, standardizes ionic groups and re-aromatizes. */
    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        mol.implicitizeHydrogens(511);
        standardizeIonicGroups(mol);
        // Aromaticity is rebuilt after the ionic groups have been standardized.
        mol.dearomatize();
        mol.aromatize(1);
    }
}
