package beldetia.marvin.util;

import java.io.InputStream;

/**
 * Facts about the environment the program runs in. Only the member that the license reader needs
 * is here yet; the owners of the other callers add theirs.
 */
public class Environment {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /** True on Microsoft Windows. */
    public static final boolean MSWINDOWS = OS_NAME.startsWith("windows");

    /** True on Mac OS. */
    public static final boolean MACOS = OS_NAME.startsWith("mac");

    /** True on Linux. */
    public static final boolean LINUX = OS_NAME.startsWith("linux");

    private Environment() {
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
}
