/*
 * Finds, extracts and loads the native InChI library for the current platform. The static
 * initializer runs configure and then install as soon as the class is first used. configure
 * chooses the mapped library file name and the target directory. install downloads the platform's
 * native jar from a code base URL, or extracts the library from a local jar, and then loads it
 * with System.load. A failure is kept in instErr and a success sets loaded, and init reports
 * whichever of the two happened. install relies on configure having set inchiDir and libname
 * first.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.marvin.util.Environment;
import beldetia.marvin.util.InstallFromJar;
import beldetia.util.DotfileUtil;
import beldetia.util.FindCodeBase;

import java.io.File;
import java.io.IOException;
import java.net.URL;


/**
 * A class to handle installation of InChi native libraries.
 *
 */
public class Inchi {

    /**
     * version specific constant to use for arranging jar files in directory structure
     */
    public static final String INCHI_VERSION = "1_3jni";

    /**
     * Directory the library is extracted into. It stays null until configure runs, so calling
     * install earlier fails on the first dereference.
     */
    private static File inchiDir = null;

    /**
     * Platform-mapped file name; for example System.mapLibraryName("inchi") gives "libinchi.so" on
     * Linux and "inchi.dll" on Windows.
     */
    private static String libname = null;

    private static boolean loaded = false;

    /**
     * First exception thrown by configure or install. Once it is set, init returns false and never
     * retries.
     */
    private static Exception instErr = null;

    public static void configure() throws SecurityException {

        // The check comes before any system property or file is touched, so an untrusted context
        // gets no further than this.
        if (Environment.UNTRUSTED) {
            throw new SecurityException("Non secure context: InChi library is not accessible");
        }

        libname = System.mapLibraryName("inchi");
        String archName = System.getProperty("os.arch");
        // The 64-bit test only looks at the suffix, so "amd64" selects inchi64 while "x86" keeps
        // the plain name. On macOS the plain name is always used.
        if (Environment.LINUX && archName != null && archName.endsWith("64")) {
            libname = System.mapLibraryName("inchi64");
        }
        if (Environment.MSWINDOWS && archName != null && archName.endsWith("64")) {
            libname = System.mapLibraryName("inchi64");
        }

        // The version is part of the directory name, so libraries of different versions are kept
        // in separate directories.
        inchiDir = DotfileUtil.getDotFile("lib/inchi-" + INCHI_VERSION);
    }

    public static void install() throws IOException {
        // A code base URL takes precedence over any local jar. Without one, extraction runs only
        // when the library file is missing, so a file that is already present is reused as it is.
        if (!inchiDir.exists()) {
            if (!inchiDir.mkdirs()) {
                throw new IOException("Cannot create " + inchiDir.getAbsolutePath());
            }
        }
        URL codeBase = Environment.getCodeBase();
        if (codeBase != null) {
            install(codeBase);
            return;
        }

        File libFile = new File(inchiDir, libname);
        if (!libFile.exists()) {
            String srcDir;
            try {
                // Check native bridge installed separately
                Class.forName("beldetia.inchi.natives.InchiNative");
                srcDir = FindCodeBase.getCodeBaseDir("/beldetia/inchi/natives/InchiNative.class");
            } catch (Throwable e) {
                srcDir = FindCodeBase.getCodeBaseDir();
            }
            String jarName = null;
            // Under Web Start a URL source is downloaded instead of read locally. A local Web
            // Start jar gets the "RM" prefix, for example "RMinchi-native-linux64-1_3jni.jar".
            if (Environment.JAVAWEBSTART && FindCodeBase.isURL(srcDir)) {
                install(new URL(srcDir));
                return;
            } else if (Environment.JAVAWEBSTART) {
                jarName = getNativeJarName("RM", null);
            } else {
                jarName = getNativeJarName(null, null);
            }
            File src = new File(srcDir, jarName);
            InstallFromJar.extractFromJar(src, libname, inchiDir);
        }

        // If the file is still unreadable, nothing is loaded and no error is raised. A link
        // failure becomes an IOException, so the caller records it; any other exception is only
        // printed.
        if (libFile.canRead()) {
            try {
                System.load(libFile.getCanonicalPath());
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("Cannot load " + libFile.getAbsolutePath(), e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private static void install(URL codeBase) throws IOException {
        File libFile = new File(inchiDir, libname);
        // Downloads the jar into inchiDir next to the library and extracts from that copy. The
        // download is skipped entirely when the library file already exists.
        if (!libFile.exists()) {
            String jarName = getNativeJarName(null, null);
            URL unilibUrl = new URL(codeBase, jarName);
            File dst = new File(inchiDir, jarName);
            Environment.downloadURL(unilibUrl, dst);
            InstallFromJar.extractFromJar(dst, libname, inchiDir);
        }

        if (libFile.canRead()) {
            try {
                System.load(libFile.getCanonicalPath());
            } catch (UnsatisfiedLinkError e) {
                throw new IOException("Cannot load " + libFile.getAbsolutePath(), e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getNativeDinamicLinkLibraryName() {
        return libname;
    }

    public String getInChIDirectory() {
        return inchiDir.getAbsolutePath();
    }


    /**
     * prepare native jar name for the current platform
     *
     * @param prefix prepended to the name under Java Web Start, if not null
     * @param suffix appended to the name under Java Web Start, if not null
     * @return the native jar name
     */
    public static String getNativeJarName(final String prefix, final String suffix) throws IOException {
        // The platform part of the name is chosen first. Any other platform throws IOException,
        // and the prefix and suffix are applied only under Web Start; for example 32-bit Windows
        // with prefix "RM" gives "RMinchi-native-windows-1_3jni.jar".
        String filename = null;
        if (Environment.MSWINDOWS) {
            String archName = System.getProperty("os.arch");
            if (archName != null && archName.endsWith("64")) {
                filename = "inchi-native-windows64-" + INCHI_VERSION+".jar";
            } else {
                filename = "inchi-native-windows-" + INCHI_VERSION+".jar";
            }
        } else if (Environment.MACOS) {
            filename = "inchi-native-macosx-" + INCHI_VERSION+".jar";
        } else if (Environment.LINUX) {
            String archName = System.getProperty("os.arch");
            if (archName != null && archName.endsWith("64")) {
                filename = "inchi-native-linux64-" + INCHI_VERSION+".jar";
            } else {
                filename = "inchi-native-linux-" + INCHI_VERSION+".jar";
            }
        } else {
            throw new IOException("Unsupported platform: no InChi library for this platform");
        }
        if (Environment.JAVAWEBSTART) {
            if (prefix != null) {
                filename = prefix + filename;
            }
            if (suffix != null) {
                filename = filename + suffix;
            }
        }
        return filename;
    }

    public static boolean init() {
        // Returns true once the library has loaded and false after any recorded failure. A failure
        // is never retried.
        if (null != instErr) {
            return false;
        }
        if (!loaded) {
            try {
                configure();
                install();
                loaded = true;
            } catch (Exception e) {
                instErr = e;
                return false;
            }
        }
        return true;
    }

    private static Object syncLock = new Object();

    static {
        // Exceptions are stored rather than thrown, so a failed install leaves the class usable
        // and is reported through init instead.
        try {
            configure();
            install();
            loaded = true;
        } catch (Exception e) {
            instErr = e;
        }
    }


}
