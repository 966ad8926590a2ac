package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Plugin class to calculate major microspecies and microspecies distribution of molecules.
 * Result type can be molecule, integer, or float.
 */
public class MajorMicrospeciesPlugin extends CalculatorPlugin {
    
    private static String ACCESS_ERROR_MSG = "Call run() before getting results.";
    private static String PHSET_ERROR_MSG = "Microspecies are calculated only if pH is not set.";
    private static String PHUNSET_ERROR_MSG = "Major microspecies are calculated only if pH is set.";
    private static String PHNOTSET_ERROR_MSG = "Microspecies distribution is calculated only if pH is set.";
    private static String NOMSDISTR_ERROR_MSG = "Microspecies distribution calculation is not available in ";
    
    private static String[] TYPE_RANGE = {"major-ms", "ms", "ms-count", "ms-distr"};

    /**
     * This array always has length 1. setParameters overwrites element 0 in place and never
     * replaces the array.
     */
    private Object[] types = {"major-ms"};
    private Molecule mol = null;
    private Molecule majorms = null;
    private boolean valid = false;
    private String format = "smiles";
    private boolean msdistr = false;
    private double pH = Double.NaN;
    private Ionizer ionizer = null;
    private ProteinIonization proteinIonization = null;
    private boolean takeMajorTautomericForm = false;

    
    public MajorMicrospeciesPlugin() {
        super();
        ionizer = new Ionizer();
    }

	public String getProductName() {
        return "Protonation Plugin Group";
    }
    
        
    /**
       Sets the pH associated to this microspecies object and
       sets one or more optional features.
       
       The following keys must be used in <code>Properties</code> object:<br>
       <table border=1>
          <tr bgcolor=#e0e0f0><td><b>key </b></td><td><b> Description </b></td></tr>
          <tr><td>type</td><td>"major-ms", "ms", "ms-count" or "ms-distr" <i>(default: "major-ms")</i></td></tr>
          <tr><td>microspecies</td><td>"true" or "false" (<i>Default</i>: "true").<br>If microspecies="false", then result is calculated for the input microspecies</td></tr>
          <tr><td>ph,pH</td><td>  - pH value<br>  - Valid values are all floating point numbers.
          If pH is not set and run method called, microspecies mode is applied. 
          <br>  - <i>Default</i>: NaN</td></tr>
          <tr><td>msdistr</td><td>"true" or "false" (<i>Default</i>: "false").<br>Microspecies distribution is calculated for all ms in descendant order of significance.</td></tr>
          <tr><td>format</td><td>Chemical format used for microspecies representation: e.g. "smiles" (<i>Default</i>: "smiles").</td></tr>
       </table>

    */
    public void setParameters(Properties params) throws PluginException {
        // pH is reset on each call, so omitting it switches run to microspecies mode. "pH" takes
        // precedence over "ph", and a non-numeric value throws NumberFormatException.
        pH = Double.NaN;
        boolean microspecies = !"false".equalsIgnoreCase(params.getProperty("microspecies"));
        if (microspecies) {
            String phstr = params.getProperty("pH");
            if (phstr == null || phstr.length() == 0) {
                phstr = params.getProperty("ph");
            }
            if (phstr!=null && phstr.length()>0) {
                pH =  Double.valueOf(phstr).doubleValue();
            }
        }
                
        // msdistr is computed before the type is read, because "ms" and "ms-distr" force it to
        // true. An unrecognised or missing type leaves types[0] unchanged from earlier calls.
        msdistr = "true".equalsIgnoreCase(params.getProperty("msdistr"));
        
        String rangetype = params.getProperty("type");
        if ("major-ms".equalsIgnoreCase(rangetype) || "ms-count".equalsIgnoreCase(rangetype)) {
            types[0] = rangetype.toLowerCase();
            
        } else if ("ms".equalsIgnoreCase(rangetype) || "ms-distr".equalsIgnoreCase(rangetype)) {
            types[0] = rangetype.toLowerCase();
            msdistr = true;
        }
        format = params.getProperty("format");
        if (format==null) {
            format = "smiles";
        }
        setTakeMajorTatomericForm("true".equalsIgnoreCase(params.getProperty("majortautomer")));
    }
    
    
    /**
       Sets the pH associated to the given molecule accessor object.
       The accessor object makes use of that pH value each time it runs. 
       Accessor objects do not require to use Double.NaN value
       for setting no pH valid value.
    */
    public void setpH(double pH) {
        this.pH = pH;           
    }
    
    
    /**
       Returns the currently set pH value for the molecule accessor object.
       If no valid pH value is associated with the molecule accessor, this method
       returns Double.NaN.
    */
    public double getpH() {
        return pH;
    }


    /**
       Sets the input molecule of the microspecies calculation.
    */
    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.mol = mol;
        ionizer.setMolecule(mol);
    }


    public void setTakeMajorTatomericForm(boolean ctt) {
        takeMajorTautomericForm = ctt;
    }

    /**
        Returns the input molecule involved by the calculation,
        replaced by its dominant tautomer if that is requested.
    */
    protected final Molecule createModifiedInputMolecule(Molecule mol) throws PluginException {
        if (takeMajorTautomericForm) {
            TautomerizationPlugin tplugin = new TautomerizationPlugin();
            // The tautomer plugin is licensed under the environment name passed here, not under
            // this plugin's licence.
            tplugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
            tplugin.setMolecule(mol);
            tplugin.setDominantTautomerDistributionCalculation(true);
            tplugin.run();
            // Only the first, dominant, tautomer is used. It is then standardized the same way as
            // other inputs.
            mol = tplugin.getStructure(0);
            standardize(mol);
        }
        return mol;
    }


    /**
       Runs a microspecies calculation for the given <code>Molecule</code>.
    */
    public boolean run() throws PluginException {
        checkLicense();
        majorms = null;
        // valid becomes true at the start of every run, even when the run then reports an error,
        // and nothing resets it. Accessors only guard against calls made before the first run.
        valid = true;
        double pH = getpH();
        // Without a distribution request and with a pH set, only the major microspecies is
        // computed. Any other case enumerates all microspecies, and also the distribution when
        // msdistr is on and a pH is set.
        if (!msdistr && !Double.isNaN(pH)) {
            majorms = getMajorMicrospecies(pH, mol);
        } else {
            // This changes the input molecule in place before the microspecies are enumerated.
            mol.implicitizeHydrogens(511);
            ionizer.setMolecule(mol);
            ionizer.calcMicroSpecies();
            if (msdistr && !Double.isNaN(pH)) {
                ionizer.calcMsDistribution(pH);
            }
        }
        return !ionizer.getCriticalErrorFlag();
    }


    public Molecule getMajorMicrospecies() throws PluginException {
        if (Double.isNaN(getpH())) {
            throw new PluginException(PHUNSET_ERROR_MSG);
        }
        if (valid) {
            // run may not have cached majorms, for example in msdistr mode, so the major
            // microspecies is computed here on demand.
            Molecule mol = (majorms != null) ? majorms : getMajorMicrospecies(getpH(), this.mol);
            // The result is dearomatized to match an input that was not aromatized.
            if (!isInputMoleculeAromatized()) {
                mol.dearomatize();
            }
            return mol;
        } else {
            throw new PluginException(ACCESS_ERROR_MSG);
        }
    }


    private Molecule getMajorMicrospecies(double pH, Molecule mol) {
        if (!Double.isNaN(pH)) {
            mol = ionizer.getMajorMicroSpecies(pH, mol);
            // When Ionizer overflows, ProteinIonization takes over, starting from Ionizer's
            // output. It is created once and reused.
            if (ionizer.getIonOverflowStatus()) {
                if (proteinIonization==null) {
                    proteinIonization = new ProteinIonization();
                }
                mol = proteinIonization.getMajorMicroSpecies(pH, mol);
            }
        }
        return mol;
    }
    
    public int getMicrospeciesCount() throws PluginException {
        if (valid) {
            return ionizer.getMicroSpeciesCount();
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    public Molecule getMicrospecies(int index) throws PluginException {
        if (valid) {
            if (Double.isNaN(getpH())) {
                // Unsorted microspecies are available only when no pH is set. getMicrospeciesCount
                // has no such check.
                return ionizer.getMicroSpecies(index);
            }
            throw new PluginException(PHSET_ERROR_MSG);
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    public Molecule getSortedMicrospecies(int index) throws PluginException {
        if (valid) {
            // Sorted results need both the distribution mode and a pH. The checks run in the order
            // valid, then msdistr, then pH, which decides which message is thrown.
            if (msdistr) {
                if (!Double.isNaN(getpH())) {
                    return ionizer.getSortedMicroSpecies(index);
                }
                throw new PluginException(PHNOTSET_ERROR_MSG);
            }
            throw new PluginException(NOMSDISTR_ERROR_MSG+getClass().getName());
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }

    public double getSortedMsDistribution(int index) throws PluginException {
        if (valid) {
            if (msdistr) {
                if (!Double.isNaN(getpH())) {
                    return ionizer.getSortedMsDistribution(index);
                }
                throw new PluginException(PHNOTSET_ERROR_MSG);
            }
            throw new PluginException(NOMSDISTR_ERROR_MSG+getClass().getName());
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }
    
    
    public Object[] getResultTypes() {
        return types;
    }


    public int getResultDomain(Object rangeType) {
        return MOLECULE;
    }
    
    public int getResultCount(Object rangeType) {
        String type = rangeType.toString().toLowerCase();
        if (type.equals("ms") || type.equals("ms-distr")) {
            return ionizer.getMicroSpeciesCount();
        }
        return 1;
    }
    
    
    public Object getResult(Object type, int index) throws PluginException {
        // Matching ignores case, because the type is lowercased before the comparisons.
        String rangeType = type.toString().toLowerCase();
        if (rangeType.equals("major-ms")) {
            return getMajorMicrospecies();
        }
        if (rangeType.equals("ms")) {
            if (Double.isNaN(getpH())) {
                return getMicrospecies(index);
            }
            return getSortedMicrospecies(index);
        }
        if (rangeType.equals("ms-count")) {
            return new Integer(getMicrospeciesCount());
        }
        if (rangeType.equals("ms-distr")) {
            return new Double(getSortedMsDistribution(index));
        }
        throw new PluginException("Unknown type: "+type);
    }
    
    
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            Molecule mol = (Molecule)result;
            // A structure without coordinates (dimension 0) is cleaned in 2D on a clone, and only
            // for formats that accept coordinates, so the result object is left unchanged.
            if (MFileFormatUtil.isOutputCleanable(format) && mol.getDim()==0) {
                mol = mol.cloneMoleculeWithDocument();
                mol.clean(2, null);
            }
            return mol.toFormat(format);
            
        } else if (result instanceof Integer) {
            return String.valueOf(((Integer)result).intValue());
            
        } else if (result instanceof Double) {
            return format(((Double)result).doubleValue());
        }
        throw new PluginException("Cannot convert result to String: "+result);
    }
    
    
    protected Molecule getDisplayMolecule() throws PluginException {
        return getMajorMicrospecies();
    }
    
    
    /**
        Returns the display molecule object associated with the given production suffix.
    */
    public Molecule getResultMolecule() throws PluginException {
        if (valid) {
            Molecule mol = getDisplayMolecule();
            // getMajorMicrospecies may return the cached majorms, so this ungrouping affects the
            // cached molecule as well.
            mol.ungroupSgroups();
            return mol;
        }
        throw new PluginException(ACCESS_ERROR_MSG);
    }
    
    
    public String getErrorMessage() {
        return ionizer.getCriticalErrorFlag() ? "Inconsistent molecular structure." : "";
    }
    

    
    public String getIonizerErrorMessage() {
        String msg = "";
        if (ionizer.getIonOverflowStatus()) {
            msg += "The number of ionizable atoms (" + ionizer.getMaxIonsCounter()+") exceeds the specified limit (" + ionizer.getMaxIons()+").";
        }
        if (ionizer.getCriticalErrorFlag()) {
            if (msg.length() > 0) {
                msg += "\n";
            }
            msg += "Inconsistent molecular structure.";
        }
        return msg;
    }
    
    
   /**
      Checks if calculation is defined for this molecule.
    */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
    }

    
    /**
        Substitutes the input molecule with an equivalent representation
        so that the input structure differs from its standardized version only
        in negative charges and in special cases of metal atoms (see 
        <code>standardizeIonicGroups</code>).
    */
    public void standardize(Molecule mol) {
        mol.ungroupSgroups();
        if (!Double.isNaN(pH)) {
            mol.implicitizeHydrogens(511);
        }
        standardizeIonicGroups(mol);
        mol.dearomatize();
        mol.aromatize(1);
    }
    
}
