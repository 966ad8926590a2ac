package beldetia.marvin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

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
        JarFile jf = new JarFile(jar);
        try {
            for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                String n = entry.getName();
                if (!entry.isDirectory() && n.substring(n.lastIndexOf('/') + 1).equals(name)) {
                    InputStream in = jf.getInputStream(entry);
                    try {
                        OutputStream out = new FileOutputStream(new File(dir, name));
                        try {
                            byte[] buf = new byte[8192];
                            for (int k; (k = in.read(buf)) > 0; ) {
                                out.write(buf, 0, k);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                    return;
                }
            }
        } finally {
            jf.close();
        }
        throw new IOException(name + " not found in " + jar);
    }
}
