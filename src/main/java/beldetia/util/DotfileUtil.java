package beldetia.util;

import java.io.File;

/**
 * The user's settings directory, where settings, caches and license files are kept.
 */
public class DotfileUtil {

    private DotfileUtil() {
    }

    /**
     * @return the settings directory, ".beldetia" in the user's home directory
     */
    public static File getDotDir() {
        return new File(System.getProperty("user.home"), ".beldetia");
    }

    /**
     * @param name a path relative to the settings directory
     * @return the file of that path in the settings directory
     */
    public static File getDotFile(String name) {
        return new File(getDotDir(), name);
    }
}
