package beldetia.marvin.modules.win.ole;

/**
 * The version information of the OLE server. Holding one keeps the server
 * loaded between clipboard operations.
 */
public class OLELibInfo extends OLEComponent {
    /**
     * Creates the server object.
     * @param comSupported whether COM can be used
     */
    public OLELibInfo(boolean comSupported) {
        // The server must be registered under this program ID, or the object is unusable.
        super(comSupported, "Beldetia.OLELibInfo");
    }

    /**
     * Returns the version of the OLE server.
     * @return the version, e.g. "5.4.0"
     */
    public String getVersion() {
        // Throws IllegalStateException when the server is unusable, so check isUsable first.
        return call("GetVersion").getString();
    }
}
