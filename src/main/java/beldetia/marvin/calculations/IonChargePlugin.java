/*
 * Computes partial charges of atoms for the ionized forms of a molecule at a given pH. The Ionizer
 * enumerates microspecies and their distribution at that pH. run then passes either the single
 * main microspecies, or each microspecies that reaches a percentage limit, to the Charge
 * calculator. setParameters fixes the pH, the ion limit, the percentage limit and single versus
 * accumulated charges. These settings decide in getResult whether an atom yields one Double or an
 * array with one value per kept microspecies, so setInputMolecule and run must come before
 * getResult.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.Ionizer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class IonChargePlugin extends CalculatorPlugin {
    // CONSTANTS
    private static final int ACCUMULATED = 0;
    private static final int SINGLE = 1;
    private static final int DEF_MAXIONS = 8;
    private static final double DEF_PH = 7.0;

    // MEMBERS
    private double pH = DEF_PH;

    // precision of ion distribution = minimum percentage limit
    private double distribution = -1;

    private Ionizer ionizer = null;
    private Charge charge = null;

    private int chgtype = SINGLE;
    /**
     * Holds a single entry whose name becomes "charges" when a percent limit is set and "charge"
     * otherwise.
     */
    private Object []types = {"charge"};

    // 2D array of ioncharges distribution
    private double [][]ioncharges = null;

    public IonChargePlugin() {
        super();
        ionizer = new Ionizer();
        charge = new Charge();
    }

    public String getProductName() {
        return "Charge Plugin Group";
    }

    //////////////////////////////////////////////////////
    // Plugin methods
    //////////////////////////////////////////////////////

    public void setParameters (Properties params) throws PluginException {
        // pH:
        String ph = params.getProperty("pH");
        // "pH" is checked first; the lower-case "ph" is used only when "pH" is absent or empty.
        if(ph == null || ph.length() == 0) {
            ph = params.getProperty("ph");
        }
        if(ph != null && ph.length() > 0) {
            // Text that is not a number makes Double.valueOf throw NumberFormatException.
            pH  = Double.valueOf(ph).doubleValue();
        } else
            pH = DEF_PH;

        // max-ions
        int maxIons = DEF_MAXIONS;
        String maxions = params.getProperty("max-ions");
        if(maxions != null && maxions.length() > 0) {
            maxIons = Integer.valueOf(maxions).intValue();
            // A negative limit is clamped to zero.
            if(maxIons < 0) maxIons = 0;
        }
        ionizer.setMaxIons(maxIons);

        // min-percent
        String percent = params.getProperty("min-percent");
        if(percent != null && percent.length() > 0) {
            // Any value, including zero, switches run to the multi-microspecies mode; a missing or
            // empty property restores -1, which selects the main microspecies only.
            distribution = Double.valueOf(percent).doubleValue();
            types[0] = "charges";
        } else {
            distribution = -1;
            types[0] = "charge";
        }

        // charge-type
        String chgtype = params.getProperty("charge-type");
        // The prefix test ignores case, so "acc", "Accum" or "ACCUMULATED" select accumulated
        // charges; any other value, or none, selects single charges.
        if(chgtype != null && chgtype.toUpperCase().startsWith("ACC"))
            this.chgtype = ACCUMULATED;
        else
            this.chgtype = SINGLE;

        // setting formatting precision
        String prec = params.getProperty("precision");
        setDoublePrecision(prec);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
	ionizer.setMolecule(mol);
    }

    public boolean run() throws PluginException {
        checkLicense();

        // Microspecies must be generated before their distribution at the pH can be computed.
        ionizer.calcMicroSpecies();
        ionizer.calcMsDistribution(pH);

        // charges by minimum percent limits:
        if (distribution >= 0) {

            // number of microspecies reaching the limit
            int mins = 0;

            {
                // number of all microspecies:
                int micros = ionizer.getMicroSpeciesCount();

                // sorted distribution: stop at the first one under the limit
                while (mins < micros
                       && !(ionizer.getSortedMsDistribution(mins) < distribution)) {
                    // Counting stops at the first microspecies under the limit, e.g. sorted values
                    // 60, 30, 8, 2 with min-percent 5 give mins = 3; a value equal to the limit is
                    // counted.
                    mins++;
                }
            }

            // number of atoms in molecule :
            int atoms = ionizer.getMolecule().getAtomCount();

            // initializing ioncharges array
            ioncharges = new double[atoms][mins];

            // calc charges of microspecies
            for (int i = 0; i < mins; i++) {
                // Column i of ioncharges holds the charges of the i-th sorted microspecies, so
                // each atom row follows the order of the sorted distribution.
                charge.setMolecule
                    (ionizer.getSortedMicroSpecies(i) );
                charge.calcCharges();

                // setting ioncharges elements
                for (int j = 0; j < atoms; j++) {
                    if(chgtype == ACCUMULATED)
                        ioncharges[j][i] = charge.getAccumulatedCharge(j);
                    else
                        ioncharges[j][i] = charge.getTotalCharge(j);
                }
            }


        } // if minimum percent limits are not set
        else {
            // charge by one :
            charge.setMolecule
                (ionizer.getMainMicroSpecies() );
            charge.calcCharges();
        }

        // Only the critical error flag decides success; an ion overflow is reported through
        // getErrorMessage alone.
        if(ionizer.getCriticalErrorFlag())
            return false;
        else
            return true;
    }

    /**
     * Returns the running or error message.
     */
    public String getErrorMessage() {
        String msg = "";

        // Both messages can appear together, separated by a newline.
        if (ionizer.getIonOverflowStatus()) {
            msg += ("The number of ionizable atoms ("
                    + ionizer.getMaxIonsCounter()
                    + ") exceeds the specified limit ("
                    + ionizer.getMaxIons()
                    + ").");
        }
        if (ionizer.getCriticalErrorFlag()) {
            if (msg.length() > 0) {
                msg += "\n";
            }
            msg += "Inconsistent molecular structure.";
        }
        return msg;
    }

    public Object[] getResultTypes() {
        return types;
    }

    /* Results are given per atom. */
    public int getResultDomain(Object type) {
        return ATOM;
    }

    public int getResultCount(Object type) {
        return getAtomCount();
    }

    public Object getResult(Object type, int idx) throws PluginException {
        // An index of -1 from getAtomIndex gives an empty array in percent mode and NAN otherwise.
        int ai = getAtomIndex(idx);

        if (distribution >= 0) {
            if( ai != -1 )
                return ioncharges[ai];

            return new double[0];
        }

        if( ai != -1 ) {
            if(chgtype == ACCUMULATED)
                return new Double( charge.getAccumulatedCharge(ai) );
            return new Double( charge.getTotalCharge(ai) );
        }

        return NAN;
    }

    public String getResultAsString(Object type, int idx,
                                    Object result) throws PluginException {
        if (result instanceof Double) {
            double val = ((Double) result).doubleValue();
            return Double.isNaN(val) ? "" : format(val);
        }
        if (result instanceof double[]) {
            String charge = "";
            double[] dvector = (double[]) result;
            // Values are joined with commas and NaN entries are left blank, e.g. three values with
            // NaN in the middle give "a,,b".
            for(int i = 0; i < dvector.length; i++) {
                if (i > 0) charge += ",";
                charge += (Double.isNaN(dvector[i]) ? "" : format(dvector[i]));
            }
            return charge;
        }
        throw new PluginException(
                "Result is not a Double object or double array: " + result);
    }

    /** Ungroups S-groups and implicitizes hydrogens before the default standardization. */
    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        mol.implicitizeHydrogens(511);
        super.standardize(mol);
    }
}
