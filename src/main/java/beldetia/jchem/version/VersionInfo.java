package beldetia.jchem.version;

/**
 * Version of the search and database tools, printed in the headers of their command line
 * programs. They are released with the rest of the toolkit and carry its version.
 */
public class VersionInfo {

    /** The version string, "unknown" if the build recorded none. */
    public static final String JCHEM_VERSION = beldetia.marvin.version.VersionInfo.MARVIN_VERSION;
}
