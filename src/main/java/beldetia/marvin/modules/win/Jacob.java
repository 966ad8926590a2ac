package beldetia.marvin.modules.win;

import beldetia.marvin.modules.win.ole.OLEDocument;
import beldetia.marvin.modules.win.ole.OLELibInfo;
import beldetia.marvin.util.Environment;

/**
 * Access to Windows COM through the JACOB library: whether it can be used here,
 * and the objects of the OLE server that puts structures on the Windows
 * clipboard as embeddable documents. Off Windows, or without the JACOB native
 * library, it is not supported and the clipboard goes through Java alone.
 */
public final class Jacob {
    private static Jacob instance;

    private final boolean supported;

    private Jacob() {
        // The && stops on non-Windows systems, so the native library is only ever loaded on
        // Windows.
        supported = Environment.MSWINDOWS && loadNativeLibrary();
    }

    private static boolean loadNativeLibrary() {
        try {
            com.jacob.com.LibraryLoader.loadJacobLibrary();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the single instance.
     * @return the instance
     */
    public static synchronized Jacob getInstance() {
        // Synchronized, so two threads never create two instances and the native load runs at most
        // once.
        if (instance == null) {
            instance = new Jacob();
        }
        return instance;
    }

    /**
     * Tells whether COM can be used: on Windows with the JACOB native library.
     * @return whether it is supported
     */
    public boolean isSupported() {
        return supported;
    }

    /**
     * Creates the OLE document object of the OLE server.
     * @return the document; {@link OLEDocument#isUsable()} tells whether the server answered
     */
    public OLEDocument getOLEDocument() {
        // Each call creates a new server object, which the caller releases with release().
        return new OLEDocument(supported);
    }

    /**
     * Creates the library information object of the OLE server.
     * @return the object; {@link OLELibInfo#isUsable()} tells whether the server answered
     */
    public OLELibInfo getOLELibInfo() {
        return new OLELibInfo(supported);
    }
}
