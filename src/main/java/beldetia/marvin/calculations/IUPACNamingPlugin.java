/*
 * Produces chemical names for the input molecule by handing it to the "name" export module and
 * asking for either the preferred IUPAC name or the traditional name through the export option
 * string. setParameters turns the comma-separated "type" property into the result types and two
 * generation flags. run then fills a name cache for each flagged kind. The getters return a cached
 * name when run stored one and otherwise export again, so getResult, getResultAsString and
 * getResultMolecule all go through them. The molecule stored by setInputMolecule is read on every
 * export, so it must be set before run or any getter.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.Licensable;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class IUPACNamingPlugin extends CalculatorPlugin {
    // CONSTANTS
    private static String []TYPE_RANGE = {"preferred", "traditional"};

    // MEMBERS
    private Object []types = {"preferred"};
    private Molecule mol;
    private String preferredIUPACName = null;
    private String traditionalIUPACName = null;
    // generate preferred IUPAC name (PIN)
    private boolean generatePreferredIUPACName = false;
    // generate traditional name
    private boolean generateTraditionalIUPACName = false;
    /* true: multi-fragment molecules are not handled as a whole */
    private boolean single = false;

    // Constructor
    public IUPACNamingPlugin() { }

    //////////////////////////////////////////////////////
    // Plugin methods
    //////////////////////////////////////////////////////
    public void setParameters(Properties prop) throws PluginException {
        // Any value other than "true" in any case, including an absent property, leaves
        // multi-fragment molecules handled as a whole.
        single = "true".equalsIgnoreCase(prop.getProperty("single"));

        String type = prop.getProperty("type", "preferred");
        if (type != null) {
            StringTokenizer st = new StringTokenizer(type, ",");
            // Sized from the token count, so types holds exactly the listed kinds in the given
            // order, e.g. "traditional,preferred" gives two entries with traditional first.
            types = new Object[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                type = st.nextToken();
                checkType(type, TYPE_RANGE);
                types[i++] = type;
            }
        }

        // Flags are only switched on here, never off, so a kind enabled by an earlier call stays
        // enabled even if a later "type" omits it.
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("preferred")) {
                setGeneratePreferredIUPACName(true);
            }
            if (types[i].equals("traditional")) {
                setGenerateTraditionalIUPACName(true);
            }
        }
    }

    @Override
    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

    protected void setInputMolecule(Molecule m) throws PluginException {
	mol = m;
    }

    public void setGeneratePreferredIUPACName(boolean generatePIN) { this.generatePreferredIUPACName = generatePIN; }
    public void setGenerateTraditionalIUPACName(boolean generateBCN) { this.generateTraditionalIUPACName = generateBCN; }
        
    //////////////////////////////////////////////////////
    // CalculatorPlugin methods
    //////////////////////////////////////////////////////

    public boolean run() throws PluginException {
        // Both caches are cleared first, so the getters below export afresh instead of returning
        // names from a previous molecule.
        preferredIUPACName = traditionalIUPACName = null;

        if (generatePreferredIUPACName) {
            preferredIUPACName = getPreferredIUPACName(); 
        }
        if (generateTraditionalIUPACName) {
            traditionalIUPACName = getTraditionalName();
        }

        return true;
    }

    public String getPreferredIUPACName() throws PluginException {
        // A non-null cache means run already produced this name; otherwise the name is exported on
        // demand and not stored.
        if (preferredIUPACName != null) {
            return preferredIUPACName;
        }

        try {
            return getName("name:i");
        } catch (MolExportException ex) {
            throw new PluginException(ex);
        }
    }

    public String getTraditionalName () throws PluginException {
        if (traditionalIUPACName != null) {
            return traditionalIUPACName;
        }

        try {
            return getName("name:t");
        } catch (MolExportException ex) {
            throw new PluginException(ex);
        }
    }

    private String getName(final String param) throws MolExportException {
        MolExportModule mod;
        try {
            mod = MFileFormatUtil.createExportModule("name");
        } catch (RuntimeException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        
        // The option string passed by the caller selects the naming form: getPreferredIUPACName
        // passes "name:i" and getTraditionalName passes "name:t".
        mod.open(param);
        
        // Only license-aware modules receive the plugin's license environment; other modules are
        // used as created.
        if (mod instanceof Licensable) {
            /* propagate license environment to the export module */
            ((Licensable)mod).setLicenseEnvironment(licenseEnvironment);
        }

        // Surrounding whitespace in the exported text is removed before the name is returned.
        return ((String)mod.convert(mol)).trim();
    }

    /* METHODS -- CalculatorPlugin overrides */
    public Object[] getResultTypes() {
        return types;
    }

    public String getTypeString(Object type) {
        String t = type.toString().toLowerCase();
        if (t.equals("preferred")) {
            return "Preferred IUPAC Name";
        } else if (t.equals("traditional")) {
            return "Traditional Name";
        }
        return type.toString();
    }

    public boolean canRepeat() {
        return false;
    }

    public Object getResult(Object type, int index) throws PluginException {
        // Any type other than "traditional" falls through to the preferred name.
        if (type.equals("traditional")) { 
            return getTraditionalName();
        }

        return getPreferredIUPACName();
    }

    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (type.equals("traditional")) { 
            return getTraditionalName();
        }

        return getPreferredIUPACName();
    }

    public Molecule getResultMolecule() throws PluginException {
        Molecule dispMol = getDisplayMolecule();
        checkLicense();

        // Each requested type becomes a molecule property keyed by its display label, e.g.
        // "preferred" is stored under "Preferred IUPAC Name".
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals("traditional")) {
                dispMol.setProperty(getTypeString(types[i]), getTraditionalName());
            } else if (types[i].equals("preferred")) {
                dispMol.setProperty(getTypeString(types[i]), getPreferredIUPACName());
            } else
                throw new PluginException("Unknown type: " + types[i]);
        }

        return dispMol;
    }

    public String getProductName() {
        return "Structure to Name Plugin";
    }

    public void setLicenseEnvironment(String licenseEnvironment) {
        super.setLicenseEnvironment(licenseEnvironment);
    }

    /** No standardization is applied before naming. */
    public void standardize(Molecule mol) {
    }
}
