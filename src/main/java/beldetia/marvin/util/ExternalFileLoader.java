package beldetia.marvin.util;

import beldetia.util.FindCodeBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds a configuration file that the user put outside the program's jar:
 * the path as given (absolute, or relative to the working folder), then
 * relative to the code base folder and to its parent.
 */
public class ExternalFileLoader {
    private final String path;

    /**
     * @param path the file path, e.g. "plugins/plugins.properties"
     */
    public ExternalFileLoader(String path) {
        this.path = path;
    }

    /**
     * Looks for the file outside the jar.
     * @return the file, or null if there is none (or the code may not read files)
     */
    public File getFileOutJar() {
        // Without file access (Environment.UNTRUSTED) nothing is looked up, and the caller gets
        // null as if no file existed.
        if (Environment.UNTRUSTED || path == null) {
            return null;
        }
        File f = new File(path);
        if (f.isFile()) {
            return f;
        }
        // An absolute path means the same file from any folder, so the code base search cannot
        // find it.
        if (f.isAbsolute()) {
            return null;
        }
        String base = FindCodeBase.getCodeBaseDir();
        // A code base given as a URL has no local folder to search.
        if (base != null && !FindCodeBase.isURL(base)) {
            File dir = new File(base);
            // Two tries: the code base folder, then its parent. With base "/opt/app/lib" and
            // "plugins/x.properties" this is "/opt/app/lib/plugins/x.properties", then
            // "/opt/app/plugins/x.properties". A null parent at the root stops early.
            for (int i = 0; i < 2 && dir != null; ++i) {
                f = new File(dir, path);
                if (f.isFile()) {
                    return f;
                }
                dir = dir.getParentFile();
            }
        }
        return null;
    }

    /**
     * Opens the file found by {@link #getFileOutJar()}.
     * @return the stream, or null if there is no such file
     * @throws IOException if the file cannot be opened
     */
    public InputStream openFileOutJar() throws IOException {
        File f = getFileOutJar();
        return f != null ? new BufferedInputStream(new FileInputStream(f)) : null;
    }
}
