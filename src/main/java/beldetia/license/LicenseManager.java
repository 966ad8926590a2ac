/*
 * Exposes licensing through static methods that forward every call to either the LicenseHandler
 * singleton or LicenseManagerGUI, so callers need no instance of either. The string constants name
 * the products and plugins that callers can pass to isLicensed and compare against the lists that
 * getProductList and getPluginList return. A license is supplied as a file path or as raw text
 * through setLicenseFile or setLicense, and refresh is forwarded to the handler in the same way.
 * The Swing panels come from LicenseManagerGUI and do not go through the handler.
 */
package beldetia.license;

import java.util.ArrayList;

import javax.swing.JPanel;

public class LicenseManager {

    /**
     * Product and plugin names follow; each value is a display-style string, with spaces and mixed
     * case, rather than an identifier.
     */
    public static final String MARVIN_APPLETS = "Marvin Applets";

    public static final String MARVIN_BEANS = "Marvin Beans";

    public static final String INSTANT_JCHEM = "Instant JChem";

    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";


    public static final String JCHEM = "JChem Base";

    public static final String CARTRIDGE = "JChem Cartridge";

    public static final String STANDARDIZER = "Standardizer";

    public static final String SCREEN = "Screen";

    public static final String MCES = "MCES";

    public static final String SCREEN3D = "3D Screen";

    public static final String ALIGNMENT = "3D Alignment";

    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";

    public static final String ECFP_FCFP = "ECFP/FCFP";

    public static final String REACTOR = "Reactor";

    public static final String FRAGMENTER = "Fragmenter";

    public static final String JKLUSTOR = "JKlustor";

    public static final String METABOLIZER = "Metabolizer";

    public static final String MARKUSH_SEARCH = "Markush Search";



    public static final String NAME_TO_STRUCTURE = "Name to Structure";



    /**
     * Aliases NAME_TO_STRUCTURE rather than holding its own text, so a check made with either
     * constant uses the same string, "Name to Structure".
     */
    public static final String DOCUMENT_TO_STRUCTURE = NAME_TO_STRUCTURE;


    public static final String STRUCTURE_TO_NAME = "Structure to Name Plugin";



    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";

    public static final String CALCULATIONS_PACK = "Calculations Pack";


    public static final String WEB_SERVICES_SERVER = "Web Services Server";

    public static final String SHAREPOINT = "SharePoint";


    public static final String STRUCTURE_CHECKER = "Structure Checker";

    public static final String REGISTRATION_SYSTEM = "Registration System";


    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";


    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";

    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";

    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";

    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";

    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";

    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";

    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";

    public static final String HBDA_PLUGIN = "HBDA Plugin";

    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";

    public static final String IUPAC_NAMING_PLUGIN = "IUPAC Naming Plugin";

    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";

    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";

    /**
     * The flag is passed to the handler unchanged; which entries it adds or removes is decided
     * there.
     */
    public static ArrayList<String> getProductList(boolean includeMarvinSoftware) {
        return LicenseHandler.getInstance().getProductList(includeMarvinSoftware);
    }

    public static ArrayList<String> getPluginList() {
        return LicenseHandler.getInstance().getPluginList();
    }


    /**
     * Returns the handler's current message text; pass it to getLicenseExceptionPanel(String) to
     * show it.
     */
    public static String getLicenseExceptionMessage() {
        return LicenseHandler.getInstance().getLicenseExceptionMessage();
    }


    /**
     * Two overloads build the panel: this one from a ready message string, the next one from the
     * LicenseException object itself.
     */
    public static JPanel getLicenseExceptionPanel(String exceptionMessage) {
        return LicenseManagerGUI.getLicenseExceptionPanel(exceptionMessage);
    }

    public static JPanel getLicenseExceptionPanel(LicenseException e) {
        return LicenseManagerGUI.getLicenseExceptionPanel(e);
    }

    public static JPanel createLicenseManagerPanel() {
        return LicenseManagerGUI.createLicenseManagerPanel();
    }


    /**
     * Hands a file path to the handler; a LicenseProcessingException raised there reaches the
     * caller unchanged.
     */
    public static void setLicenseFile(String path) throws LicenseProcessingException {
        LicenseHandler.getInstance().setLicenseFile(path);
    }

    /**
     * Same as setLicenseFile, but takes the license content itself instead of a path to it.
     */
    public static void setLicense(String licenseString) throws LicenseProcessingException {
        LicenseHandler.getInstance().setLicense(licenseString);
    }

    public static void refresh() {
        LicenseHandler.getInstance().refresh();
    }

    /**
     * Callers can pass one of the product-name constants declared above; the answer comes entirely
     * from the handler.
     */
    public static boolean isLicensed(String packageName) {
        return LicenseHandler.getInstance().isLicensed(packageName);
    }
}
