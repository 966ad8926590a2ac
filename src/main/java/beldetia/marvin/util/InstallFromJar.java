package beldetia.marvin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs a file, such as a native library, by extracting it from a jar.
 */
public class InstallFromJar {

    private InstallFromJar() {
    }

    /**
     * Extracts the entry of the given file name, in whatever folder of the jar it lies, into a
     * folder.
     * @param jar the jar file
     * @param name the file name of the entry
     * @param dir the folder to write the file into
     * @throws IOException if the jar can't be read, holds no such entry or the file can't be
     *         written
     */
    public static void extractFromJar(File jar, String name, File dir) throws IOException {
        InputStream in = new FileInputStream(jar);
        try {
            extractFromJar(in, name, new File(dir, name), jar.getPath());
        } finally {
            // The stream is closed even when the entry is missing and the overload throws.
            in.close();
        }
    }

    /**
     * Extracts the entry of the given file name, in whatever folder of the jar it lies, into a
     * file (its folder is made if needed).
     * @param jar the content of the jar
     * @param name the file name of the entry
     * @param to the file to write
     * @param jarName the name of the jar, for the error message
     * @throws IOException if the jar can't be read, holds no such entry or the file can't be
     *         written
     */
    public static void extractFromJar(InputStream jar, String name, File to, String jarName)
            throws IOException {
        // The zip stream is not closed here; the caller owns the jar stream.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
            String n = e.getName();
            // Only the part after the last '/' is compared, so "lib/x/foo.so" matches "foo.so".
            // Folder entries are skipped, and the first match in jar order wins.
            if (!e.isDirectory() && n.substring(n.lastIndexOf('/') + 1).equals(name)) {
                if (to.getParentFile() != null) {
                    to.getParentFile().mkdirs();
                }
                // The zip stream ends at the end of the current entry, so only this entry's bytes
                // are copied. An older file of that name is overwritten.
                Files.copy(zin, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }
        }
        throw new IOException(name + " not found in " + jarName);
    }
}
