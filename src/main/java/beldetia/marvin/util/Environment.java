package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.CodeSource;

/**
 * Facts about the environment the program runs in.
 */
public class Environment {

    /**
     * When os.name is not set, the default gives no match, so all three OS flags are false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /** True on Microsoft Windows. */
    public static final boolean MSWINDOWS = OS_NAME.startsWith("windows");

    /** True on Mac OS. */
    public static final boolean MACOS = OS_NAME.startsWith("mac");

    /** True on Linux. */
    public static final boolean LINUX = OS_NAME.startsWith("linux");

    /** True when the program was started by Java Web Start. */
    public static final boolean JAVAWEBSTART = System.getProperty("javawebstart.version") != null;

    /** True when a security manager forbids reading the system properties (a sandbox). */
    public static final boolean UNTRUSTED = isUntrusted();

    /** True when the program runs as an applet in a browser; an applet's start sets it. */
    public static boolean APPLET = false;

    /**
     * True when the program was most likely started from a command line (it has a console), so
     * that files are looked for from the current folder.
     */
    public static final boolean LIKELY_COMMAND_LINE = System.console() != null;

    /** True when pictures may be put on the clipboard (not in a sandbox). */
    public static final boolean IMAGECOPY_ENABLED = !UNTRUSTED;

    private Environment() {
    }

    /**
     * The security manager API is marked for removal; this hides that warning only.
     */
    @SuppressWarnings("removal")
    private static boolean isUntrusted() {
        SecurityManager sm = System.getSecurityManager();
        if (sm == null) {
            return false;
        }
        try {
            // Being refused access to the system properties is what counts as running in a
            // sandbox.
            sm.checkPropertiesAccess();
            return false;
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * Returns the remote code base, the folder URL that the program's code is loaded from when it
     * does not come from the local file system.
     * @return the code base URL, or null if the code is local
     */
    public static URL getCodeBase() {
        CodeSource cs = Environment.class.getProtectionDomain().getCodeSource();
        URL loc = cs != null ? cs.getLocation() : null;
        // A local file location, or none at all, means there is no remote code base.
        if (loc == null || "file".equals(loc.getProtocol())) {
            return null;
        }
        try {
            // Resolving "." against the location gives its folder, for example .../lib/app.jar
            // gives .../lib/.
            return new URL(loc, ".");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Downloads the contents of a URL into a file.
     * @param url the source
     * @param dst the file to write
     * @throws IOException if reading or writing fails
     */
    public static void downloadURL(URL url, File dst) throws IOException {
        InputStream in = url.openStream();
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream. It returns 0 only for an empty buffer,
                // which this is not.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                // The nested finally blocks close the output before the input. The input is closed
                // even if the file cannot be opened.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Opens a resource relative to a class, as Class.getResourceAsStream does.
     * @param c the class the resource name is relative to
     * @param name the resource name; one starting with "/" is absolute
     * @return the stream, or null if the resource does not exist or may not be read
     */
    public static InputStream getResourceAsStream(Class<?> c, String name) {
        try {
            return c.getResourceAsStream(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    private static boolean skinEnabled;

    /**
     * Installs the Plastic look and feel of the programs' windows; on a Mac the native look is
     * kept unless forced.
     * @param forced true to install it on a Mac too
     */
    public static void installPlasticLookAndFeel(boolean forced) {
        // && binds tighter than ||, so a headless run never installs the look, on a Mac or not.
        if (MACOS && !forced || java.awt.GraphicsEnvironment.isHeadless()) {
            return;
        }
        try {
            javax.swing.UIManager.setLookAndFeel(new com.jgoodies.looks.plastic.PlasticXPLookAndFeel());
            // Records the outcome, so setSkinEnabled can skip a switch to the state already in
            // use.
            skinEnabled = true;
        } catch (javax.swing.UnsupportedLookAndFeelException e) {
            skinEnabled = false;
        }
    }

    /**
     * Switches the skin (the Plastic look and feel) of the windows made from now on on or off;
     * off gives the look of the system.
     * @param enabled true for the skin
     */
    public static void setSkinEnabled(boolean enabled) {
        // Nothing changes when the state is already as asked or when there is no display.
        if (enabled == skinEnabled || java.awt.GraphicsEnvironment.isHeadless()) {
            return;
        }
        if (enabled) {
            installPlasticLookAndFeel(true);
        } else {
            try {
                javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
                // Set only after the switch succeeds. On failure, skinEnabled stays true and the
                // skin stays in use.
                skinEnabled = false;
            } catch (Exception e) {
                // the current look stays
            }
        }
    }

    /**
     * Tells whether results can be shown in the 3D viewer (MarvinSpace): its classes must be there
     * and the program must have a display.
     * @return true if the 3D viewer can be used
     */
    public static boolean isMSpaceEnabled() {
        if (java.awt.GraphicsEnvironment.isHeadless()) {
            return false;
        }
        try {
            // false: the class is only looked up, not initialized, so its static setup does not
            // run.
            Class.forName("beldetia.marvin.space.gui.MSpace", false, Environment.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            // A class that is present but cannot be linked also counts as missing.
            return false;
        }
    }

    /**
     * Tells whether structures can go on the clipboard as OLE documents: on Windows, with the
     * COM library of JACOB.
     * @return whether OLE is supported
     */
    public static boolean isOLESupported() {
        // && short-circuits, so the Jacob class is never touched off Windows.
        return MSWINDOWS && beldetia.marvin.modules.win.Jacob.getInstance().isSupported();
    }

    /**
     * Tells whether the clipboard formats come from the shipped configuration alone, leaving out
     * a <code>beldetia/marvin/datatransfer.properties</code> on the class path. The system
     * property <code>beldetia.marvin.datatransfer.default</code> set to true asks for that.
     * @return whether only the shipped configuration is used
     */
    public static boolean isUseDefaultDatatransferConfig() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case; an unset
        // property gives false.
        return Boolean.getBoolean("beldetia.marvin.datatransfer.default");
    }
}
