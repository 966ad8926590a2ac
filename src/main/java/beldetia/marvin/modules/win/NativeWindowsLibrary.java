package beldetia.marvin.modules.win;

import beldetia.marvin.util.InstallFromJar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * A Windows library (DLL) the toolkit ships for each processor architecture inside a jar on the
 * class path: it is unpacked into a folder of the user's and loaded. "%arch%" in the names
 * stands for x86 or x64. Off Windows, or when the library cannot be had, the subclass is told
 * through {@link #initializationFailed()}.
 */
public abstract class NativeWindowsLibrary {

    /** The path of the unpacked library. */
    protected String dllPath;

    /**
     * Unpacks (if needed) and loads the library.
     * @param libName the file name of the library
     * @param jarName the class path name of the jar holding it
     * @param dllDir the folder it is unpacked into
     */
    protected NativeWindowsLibrary(String libName, String jarName, File dllDir) {
        // An os.arch containing "64" picks x64. Anything else, including a missing property, picks
        // x86.
        String arch = System.getProperty("os.arch", "").contains("64") ? "x64" : "x86";
        String lib = libName.replace("%arch%", arch);
        File dll = new File(dllDir, lib);
        // Set before the Windows check, so subclasses can read it even when initialization fails.
        dllPath = dll.getPath();
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
            // This runs inside the superclass constructor, before subclass field initializers run.
            // A field set here can be overwritten by an initializer.
            initializationFailed();
            return;
        }
        try {
            // An existing file is loaded as it is and not unpacked again.
            if (!dll.exists()) {
                unpack("/" + jarName.replace("%arch%", arch), lib, dll);
            }
            // System.load needs an absolute path.
            System.load(dll.getAbsolutePath());
        } catch (IOException | LinkageError | SecurityException e) {
            initializationFailed();
        }
    }

    private static void unpack(String jar, String entry, File to) throws IOException {
        // The leading "/" makes the resource path absolute on the class path.
        InputStream in = NativeWindowsLibrary.class.getResourceAsStream(jar);
        if (in == null) {
            throw new IOException("No " + jar + " on the class path");
        }
        try {
            InstallFromJar.extractFromJar(in, entry, to, jar);
        } finally {
            // The stream is closed even when extraction throws.
            in.close();
        }
    }

    /** Called when the library cannot be loaded; the subclass then does nothing. */
    protected abstract void initializationFailed();

    /** @return whether the library was loaded */
    public abstract boolean isUsable();
}
