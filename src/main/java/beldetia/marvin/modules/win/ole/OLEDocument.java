package beldetia.marvin.modules.win.ole;

/**
 * An embeddable structure document of the OLE server: the structure as molfile
 * and MRV with its picture, put on or read from the Windows clipboard.
 */
public class OLEDocument extends OLEComponent {
    /**
     * Creates the server object.
     * @param comSupported whether COM can be used
     */
    public OLEDocument(boolean comSupported) {
        // The server must be registered under this program ID, or the document is unusable.
        super(comSupported, "Beldetia.OLEDocument");
    }

    /** @param mol the structure as molfile */
    public void setMOLData(String mol) {
        call("SetMOLData", mol);
    }

    /** @param mrv the structure as MRV */
    public void setMrvData(String mrv) {
        call("SetMrvData", mrv);
    }

    /** @param emf the picture as EMF bytes */
    public void setEMFPictureStream(byte[] emf) {
        call("SetEMFPictureStream", emf);
    }

    /** @param emf the picture as EMF bytes written as text */
    public void setEMFDatas(String emf) {
        call("SetEMFDatas", emf);
    }

    /** Puts the document on the clipboard. */
    public void oleToClipboard() {
        call("OleToClipboard");
    }

    /**
     * Reads a document from the clipboard.
     * @return its structure (MRV or molfile), or null if the clipboard holds none
     */
    public String oleFromClipboard() {
        // Throws IllegalStateException when the server is unusable.
        String s = call("OleFromClipboard").getString();
        // Null and the empty string both become null, so callers need to test for null only.
        return s == null || s.length() == 0 ? null : s;
    }
}
