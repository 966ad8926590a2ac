package beldetia.marvin.io.formats.name.nameexport;

/**
 * Settings of the name export, held in static fields and reset to the defaults when an export
 * opens.
 */
public class Options {

    /** Retained full names (such as "acetylene") replace the systematic ones. */
    public static boolean traditionalFullNames = false;

    /** Only the common (traditional) name is given; a structure without one fails. */
    public static boolean common = false;

    /** Every common name of the structure is given, one a line. */
    public static boolean all = false;

    /** Superscripts are written as Unicode characters instead of markup. */
    public static boolean unicode = false;

    /**
     * Hydrogens replaced by substituents count as hydrogens of the parent when its saturated
     * atoms are found (for the "hydro" prefixes of the substituted skeleton).
     */
    static boolean indicateSubstitutedHydrogens = true;

    /** Traditional names are given where the dictionary holds one, else the systematic name. */
    static boolean traditionalNames = false;

    /**
     * Not instantiable; the settings are static and shared by every export in the process.
     */
    private Options() {
    }

    /**
     * Sets every option to its default: systematic IUPAC names, markup superscripts.
     */
    public static void resetToDefault() {
        traditionalFullNames = false;
        common = false;
        all = false;
        unicode = false;
        traditionalNames = false;
    }

    /**
     * Selects traditional names.
     */
    public static void traditional() {
        // Leaves common and all as they are.
        traditionalNames = true;
        traditionalFullNames = true;
    }

    /**
     * Selects systematic IUPAC names.
     */
    public static void IUPAC() {
        // Leaves common and all as they are.
        traditionalNames = false;
        traditionalFullNames = false;
    }
}
