package beldetia.naming.n2s;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: the name converters bind their user files (custom dictionary, CAS number cache) to
 * the settings folder of the home directory when they are loaded. This loads them once per test
 * run under a temporary home whose CAS cache holds formaldehyde (50-00-0).
 */
public class NamingTestHome {

    /**
     * Set on the first call only; the synchronized init keeps parallel callers from building two
     * homes.
     */
    private static File home;

    public static synchronized File init() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("naming-home").toFile();
            File dir = new File(home, ".beldetia/naming");
            dir.mkdirs();
            // One entry per line: CAS number, tab, SMILES.
            try (FileWriter w = new FileWriter(new File(dir, "cas.cache"))) {
                w.write("50-00-0\tC=O\n");
            }
            String saved = System.getProperty("user.home");
            // user.home is switched only while N2S.getOptions loads the converters, which bind
            // their files at that point.
            System.setProperty("user.home", home.getPath());
            try {
                N2S.getOptions();
            } finally {
                // Restored even on failure, so later code sees the usual home.
                System.setProperty("user.home", saved);
            }
        }
        return home;
    }
}
