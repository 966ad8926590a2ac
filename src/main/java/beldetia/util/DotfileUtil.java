package beldetia.util;

import java.io.File;
import java.io.IOException;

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
        // "user.home" is read on every call, so a changed property takes effect at once.
        return new File(System.getProperty("user.home"), ".beldetia");
    }

    /**
     * @param name a path relative to the settings directory
     * @return the file of that path in the settings directory
     */
    public static File getDotFile(String name) {
        return new File(getDotDir(), name);
    }

    /**
     * @param name a path relative to the settings directory
     * @return the file of that path in the settings directory, its parent folders made
     * @throws IOException if the folders cannot be made
     */
    public static File getDotFileWithEnsuredPath(String name) throws IOException {
        File f = getDotFile(name);
        File dir = f.getParentFile();
        // An existing folder is fine. mkdirs reports failure by returning false, not by throwing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder " + dir);
        }
        return f;
    }

    /**
     * @param name a path relative to the settings directory
     * @return the time the file was last changed, or 0 if it does not exist
     */
    public static long lastModified(String name) {
        // File.lastModified also returns 0 when the time cannot be read.
        return getDotFile(name).lastModified();
    }

    /**
     * Opens a file of the settings directory for reading.
     * @param name a path relative to the settings directory
     * @return the stream
     * @throws IOException if the file cannot be read
     */
    public static java.io.InputStream open(String name) throws IOException {
        // The caller must close the stream. A missing file throws FileNotFoundException.
        return new java.io.FileInputStream(getDotFile(name));
    }

    /**
     * Creates (or overwrites) a file of the settings directory, making its folders.
     * @param name a path relative to the settings directory
     * @return the stream
     * @throws IOException if the file cannot be written
     */
    public static java.io.OutputStream create(String name) throws IOException {
        // An existing file is truncated.
        return new java.io.FileOutputStream(getDotFileWithEnsuredPath(name));
    }
}
