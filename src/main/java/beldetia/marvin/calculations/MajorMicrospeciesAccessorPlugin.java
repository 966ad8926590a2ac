package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 *  <p>The direct subclasses of this abstract class
 *  provides methods to get results for the major 
 *  microspecies of the input structure.</p>
 */
public abstract class MajorMicrospeciesAccessorPlugin extends CalculatorPlugin {
    
    /**
     * Holding any one of these licences is enough. Subclasses may override this, as MSAPlugin
     * does.
     */
    private static final String[] LICENSE_NAMES = {
            "Protonation Plugin Group",
            "Charge Plugin Group",
            "HBDA Plugin",
            "Huckel Analysis Plugin",
            "Geometry Plugin Group"
        };
        
    private double pH = Double.NaN;
    protected Ionizer ionizer = null;
    private ProteinIonization proteinIonization = null;
   
    
    
    public MajorMicrospeciesAccessorPlugin() {
        super();
        ionizer = new Ionizer();
    }
    
    
    public boolean isLicensed() {
        for (int i=0; i<LICENSE_NAMES.length; i++) {
            if (LicenseHandler.getInstance().isLicensed(LICENSE_NAMES[i], licenseEnvironment)) {
                return true;        
            }
        }
        return false;
    }
        
    
   
    /**
       Sets the pH associated to the given molecule accessor object
       and sets one or more optional features.
       
       The following keys must be used in <code>Properties</code> object:<br>
       <table border=1>
          <tr bgcolor=#e0e0f0><td><b>key </b></td><td><b> Description </b></td></tr>
          <tr><td>microspecies</td><td>"true" or "false" (default is "true").<br>If microspecies="false", then result is calculated for the input microspecies</td></tr>
          <tr><td>ph,pH</td><td>  - pH value<br>  - Valid values are all floating point numbers
          <br>  - default: NaN</td></tr>

       </table>

       <code>Exception</code> is thrown if the pH value could not be parsed.
    */
    public void setParameters(Properties params) throws PluginException {
        // pH is reset on every call, so omitting it, or setting microspecies="false", turns major
        // microspecies conversion off.
        pH = Double.NaN;
        boolean microspecies = !"false".equalsIgnoreCase(params.getProperty("microspecies"));
        if (microspecies) {
            // "pH" takes precedence. "ph" is used only when "pH" is missing or empty.
            String phstr = params.getProperty("pH");
            if (phstr == null || phstr.length() == 0) {
                phstr = params.getProperty("ph");
            }
            if (phstr!=null && phstr.length() > 0) {
                // A non-numeric value throws NumberFormatException.
                pH = Double.valueOf(phstr).doubleValue();
            }
        }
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
    

    /*
        Implements template method of super class.
    */
    protected final Molecule createModifiedInputMolecule(Molecule mol) {
        // Called by the superclass as a template step. It is final so that subclasses cannot skip
        // the pH conversion.
        return getMajorMicroSpecies(mol);
    }
            
    
    /**
        Returns the major microspecies of the input structure for the given pH.
    */
    private Molecule getMajorMicroSpecies(Molecule mol) {
        // A NaN pH means the input molecule is used as it is.
        if (!Double.isNaN(pH)) {
            mol = ionizer.getMajorMicroSpecies(pH, mol);
            // When there are too many ionizable atoms for Ionizer, the molecule is recomputed with
            // ProteinIonization, starting from the Ionizer output. That helper is created lazily
            // and reused.
            if (ionizer.getIonOverflowStatus()) {
                if (proteinIonization==null) {
                    proteinIonization = new ProteinIonization();
                }
                mol = proteinIonization.getMajorMicroSpecies(pH, mol);
            }
        }
        return mol;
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
            // Hydrogens are made implicit only when a pH is set, that is, only when ionization
            // will run. The 511 is passed through unchanged.
            mol.implicitizeHydrogens(511);
        }
        standardizeIonicGroups(mol);
        // Dearomatizing before aromatizing forces a single aromaticity form regardless of how the
        // input was drawn.
        mol.dearomatize();
        mol.aromatize(1);
    }
}
