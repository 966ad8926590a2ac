package beldetia.marvin.calculations;

import beldetia.calculations.MolSurfaceArea;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Plugin class to calculate Molecular Surface Area (MSA).
 * Result type is a float number.
 * 
 */
public class MSAPlugin extends MajorMicrospeciesAccessorPlugin {
    
    /** Value of the "type" property indicating Van der Waals surface area. */
    public static final int VAN_DER_WAALS = 0;
    
    /** Value of the "type" property indicating solvent accessible surface area. */
    public static final int SOLVENT = 1;
    
    /**
     * Accepted values of the "type" property, checked by checkType in setParameters. Results are
     * looked up case-insensitively, so "asa+" matches "ASA+".
     */
    private static String[] TYPE_RANGE = {
        "vanderwaals", "solvent", "ASA", "ASA+", "ASA-", "ASA_H", "ASA_P", "increments"
    };

    /**
     * Result types reported by getResultTypes. Only replaced when a "type" parameter is given, so
     * a later call without "type" keeps the previous list.
     */
    private Object[] types = {"vanderwaals"};
    private MolSurfaceArea msa = null;
    private int saType = VAN_DER_WAALS;
    private boolean increments = false;

    public MSAPlugin() {
        super();
        msa = new MolSurfaceArea();
    }
    
    
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }


    public String getProductName() {
        return "Geometry Plugin Group";
    }
    
    
    /**
        Sets the configuration parameters. Valid parameters are:
        <div><table border=1 width="100%">
           <tr bgcolor="#e0e0f0"><td><b>Key </b></td><td><b> Description </b></td></tr>
           <tr><td>type</td><td>"vanderwaals", "solvent" or "vanderwaals,solvent" (default is "vanderwaals").</td></tr>
           <tr><td>increments</td><td>"true" or "false" (default is "false").</td></tr>
           <tr><td>microspecies</td><td>"true" or "false" (default is "true").<br>If microspecies="false", then result is calculated for the input microspecies</td></tr>
           <tr><td>ph</td><td>pH value (float), alias:<code>pH</code>. If a valid pH value is set, MSA plugin calculates for the major microspecies.</td></tr>
           <tr><td>precision</td><td>Precision of the results.</td></tr>
           <tr><td>solventradius</td><td>Radius of a solvent molecule. Default radius is 1.4 &#8491;.</td></tr>
        </table></div>
    */
    public void setParameters(Properties parameters) throws PluginException {
        super.setParameters(parameters);
        // Any value other than a case-insensitive "true", including a missing key, turns
        // increments off.
        increments = "true".equalsIgnoreCase(parameters.getProperty("increments"));
        
        // The last recognised token decides the mode. For example "solvent,vanderwaals" ends in
        // VAN_DER_WAALS and "vanderwaals,ASA+" ends in SOLVENT.
        int i = VAN_DER_WAALS;
        String typesStr = parameters.getProperty("type");
        if (typesStr != null) {
            // Increments only become a result type when "type" is also given. With increments
            // alone, types stays as it was and no per-atom column is reported.
            if (increments) {
                typesStr = typesStr + ",increments";
            }
            StringTokenizer st = new StringTokenizer(typesStr, ",");
            // countTokens is taken before any token is read, so the array exactly fits the tokens,
            // including the appended "increments".
            types = new Object[st.countTokens()];
            int n = 0;
            while (st.hasMoreTokens()) {
                // Whitespace is stripped before validation, so "vanderwaals, solvent" is accepted.
                String type = removeWhitespace(st.nextToken());
                checkType(type, TYPE_RANGE);
                types[n++] = type;
                
                if (type.equalsIgnoreCase("vanderwaals")) {
                    i = VAN_DER_WAALS;
                } else if (type.equalsIgnoreCase("solvent") || type.toLowerCase().startsWith("asa")) {
                    i = SOLVENT;
                }
            }
        }
        
        // Calling setSurfaceAreaType here means a call without "type" resets the mode to
        // VAN_DER_WAALS even though types is left unchanged.
        setSurfaceAreaType(i);
        setDoublePrecision(parameters.getProperty("precision"));
        // A missing key falls back to 1.4. A non-numeric value makes parseDouble throw
        // NumberFormatException rather than PluginException.
        setSolventRadius(Double.parseDouble(parameters.getProperty("solventradius", "1.4")));
    }

    
    /**
     * Sets the type of the surface area to be calculated.
     * Possible types are {@link #VAN_DER_WAALS VAN_DER_WAALS}
     * and {@link #SOLVENT SOLVENT}.
     */
    public void setSurfaceAreaType(int sa) {
        saType = sa;
    }


    /**
      Checks if calculation is defined for this molecule.
    */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }
        
    
    /**
       Applies the MSA calculation algorithm to the
       given <code>Molecule</code>.
    */
    protected void setInputMolecule(Molecule mol) throws PluginException {
		msa.setMolecule(mol);
	}


    /**
       Runs a MSA calculation for the given <code>Molecule</code>.
    */
    public boolean run() throws PluginException {
        checkLicense();
        // The surface of the current mode is computed, plus any other surface listed in types.
        // Getters for a mode not computed return whatever msa last held for it.
        for (int t = 0; t < types.length; t++) {
            String type = types[t].toString();
            if (saType != VAN_DER_WAALS && type.equalsIgnoreCase("vanderwaals")) {
                msa.calcVDWSA();
            } else if (saType != SOLVENT && (type.equalsIgnoreCase("solvent")
                    || type.toLowerCase().startsWith("asa"))) {
                msa.calcSASA();
            }
        }
        switch (saType) {
            case VAN_DER_WAALS:
                msa.calcVDWSA();
                break;
            case SOLVENT:
                msa.calcSASA();
                break;
        }
        // The result is false when msa flags a critical error. getErrorMessage then reports the
        // cause.
        return !msa.getCriticalErrorFlag();
    }
    
    
    public String getErrorMessage() {
        if (msa.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }


    public Object[] getResultTypes() {
        return types;
    }


    /**
        Returns 1 (atom domain) if the given <code>type</code>
        is "increments". Returns 2 (molecule domain) otherwise.
    */
    public int getResultDomain(Object type) {
        // Per-atom increments belong to the atom domain (1). Every other type is a single
        // molecule-level value (2).
        return type.toString().equalsIgnoreCase("increments") ?
               ATOM : MOLECULE;
    }
    
    
    /**
        Returns the number of atoms of the molecule if the type of
        the given <code>Object</code> is "increments". Returns 1
        otherwise.
    */
    public int getResultCount(Object type) {
        // One value per atom for increments, otherwise a single value. getAtomCount comes from the
        // superclass.
        return type.toString().equalsIgnoreCase("increments") ?
               getAtomCount() : 1;
    }    


    /**
        Sets the radius of the solvent molecule (default is 1.4).
    */    
    public void setSolventRadius(double R) {
        msa.setRpobe(R);
    }
   

    /**
        Returns the calculated molecular surface area.
    */
    public double getSurfaceArea() {
        return (saType == SOLVENT) ? msa.getSASA() : msa.getVDWSA();
    }
    

    /**
        Returns the calculated VDW surface area.
    */    
    public double getVDWSA() {
        return msa.getVDWSA();
    }
    
    
    /**
        Returns the calculated solvent accessible surface area.
    */    
    public double getASA() {
        return msa.getSASA();
    }
    
    
    /**
        Returns the molecular surface area of cationic regions.
    */    
    public double getASAPlus() {
        return msa.getASAPlus();
    }


    /**
        Returns the molecular surface area of anionic regions.
    */    
    public double getASANegative() {
        return msa.getASANegative();
    }


    /**
        Returns the molecular surface area of hydrophobic regions.
    */    
    public double getASAHydrophobic() {
        return msa.getASAHydrophobic();
    }


    /**
        Returns the molecular surface area of polar regions.
    */    
    public double getASAPolar() {
        return msa.getASAPolar();
    }


    /**
        Returns the surface area increment of the given atom.
    */
    public double getAtomicSurfaceAreaIncrement(int atomindex) {
        // The plugin atom index is mapped through getAtomIndex before msa is queried, because msa
        // holds the modified, possibly 3D, molecule.
        return msa.getAtomicSA(getAtomIndex(atomindex));
    }
    

    /**
        Returns the molecule under calculation.
    */
    public Molecule get3DMolecule() {
        return msa.getMolecule();
    }
    
    
    /**
      Gets the result for the given <code>type</code>.
     * <p/>
     * Valid values for the <code>type</code> argument are "<code>vanderwaals</code>", "<code>solvent</code>",
       "<code>ASA</code>", "<code>ASA+</code>", "<code>ASA-</code>",
       "<code>ASA_H</code>", "<code>ASA_P</code>", "<code>increments</code>".
     * @param molecularSurfaceAreaType molecular surface area type to be calculated
     * @param Atom When the input <code>type</code> is "<code>increments</code>" this is the atom index
     *             Otherwise, this argument is irrelevant.
     * @return Double object containing the requested SURFACE AREA.
     */
    public Object getResult(Object molecularSurfaceAreaType, int Atom) throws PluginException {
        String type = molecularSurfaceAreaType.toString();
        if (type.equalsIgnoreCase("increments")) {
            return new Double(getAtomicSurfaceAreaIncrement(Atom));

        } else if (type.equalsIgnoreCase("ASA")) {
            return new Double(getASA());

        } else if (type.equalsIgnoreCase("ASA+")) {
            return new Double(getASAPlus());

        } else if (type.equalsIgnoreCase("ASA-")) {
            return new Double(getASANegative());

        } else if (type.equalsIgnoreCase("ASA_H")) {
            return new Double(getASAHydrophobic());

        } else if (type.equalsIgnoreCase("ASA_P")) {
            return new Double(getASAPolar());

        } else if (type.equalsIgnoreCase("vanderwaals")) {
            return new Double(getVDWSA());

        } else if (type.equalsIgnoreCase("solvent")) {
            return new Double(getASA());

        } else {
            // Any unrecognised string ends up here and follows the current saType. The requested
            // type itself is not checked.
            return new Double(getSurfaceArea());
                               // VAN_DER_WAALS and SOLVENT returns the apropriate value
        }
    }
    

    public String getResultAsString(Object type, int atom, Object result) throws PluginException {
        if (result instanceof Double) {
            return format(((Double)result).doubleValue());
        }
        throw new PluginException("Result is not a Double object: "+result);
    }
    
    
    /**
        Returns the original molecule with the calculated surface area type
        and increments associated with them
        when production suffix is "<code>increments</code>".
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = getDisplayMolecule();

        // The SOLVENT case writes the five ASA values rather than "solvent". Both cases use the
        // key as the property name.
        String types[] = null;
        switch (saType) {
            case VAN_DER_WAALS:
                types = new String[] { "vanderwaals" };
                break;
            case SOLVENT:
                types = new String[] { "ASA", "ASA+", "ASA-", "ASA_H", "ASA_P" };
                break;
        }

        for (int i=0; i<types.length; i++) {
            // The atom argument is ignored for non-increment types, so 0 is passed.
            mol.setProperty(types[i], format(((Double)getResult(types[i], 0)).doubleValue()));
        }
        if (increments) {
            // These labels use msa atom indices directly, without the getAtomIndex mapping used in
            // getAtomicSurfaceAreaIncrement. They assume getDisplayMolecule's clone keeps the same
            // atom order as msa's molecule.
            for (int i=mol.getAtomCount()-1; i>=0; --i) {
                String surfaceIncrement = format(msa.getAtomicSA(i));
                mol.getAtom(i).setExtraLabel(surfaceIncrement);
            }
        }
        return mol;
    }


    protected Molecule getDisplayMolecule() {
        // A clone is returned so that setting properties and labels leaves msa's molecule
        // unchanged. Copied properties are cleared so that only this plugin's results appear.
        Molecule mol = msa.getMolecule().cloneMoleculeWithDocument();
        mol.clearProperties();
        return mol;
    }


    public String getTypeString(Object type) {
        String t = type.toString();

        if (t.equalsIgnoreCase("vanderwaals")) {
            return "Van der Waals surface area (3D)";

        } else if (t.equalsIgnoreCase("solvent")) {
            return "Solvent accessible surface area (3D)";

        } else if (t.equalsIgnoreCase("ASA")) {
            return "ASA";

        } else if (t.equalsIgnoreCase("ASA+")) {
            return "ASA+";

        } else if (t.equalsIgnoreCase("ASA-")) {
            return "ASA-";

        } else if (t.equalsIgnoreCase("ASA_H")) {
            return "ASA_H";

        } else if (t.equalsIgnoreCase("ASA_P")) {
            return "ASA_P";
        }
        return t;
    }
    
    
    /**
     * A single MolSurfaceArea instance holds per-run state, so runs must not overlap.
     */
    public boolean isMultiThreadedRunEnabled() {
        return false;
    }
}
