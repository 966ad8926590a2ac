package beldetia.marvin.io.formats.name.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

/**
 * Maps whose values are computed on first use and then kept.
 */
public class CachedMap {

    private CachedMap() {
    }

    /**
     * A string map kept in a file, one "key TAB value" line an entry. A key missing from it is
     * computed by {@link #compute(String)}, and the answer is added to the map and to the file.
     */
    public abstract static class CachedStringMap {

        private final File file;
        private HashMap<String, String> map;

        public CachedStringMap(File file) {
            this.file = file;
        }

        /**
         * Computes the value of a key that is not in the cache.
         * @return the value, or null if there is none (not kept)
         * @throws IOException if the value cannot be computed now (not kept)
         */
        public abstract String compute(String key) throws IOException;

        /**
         * @return the value of the key, from the cache or computed; null if it has none or
         * cannot be computed
         */
        public synchronized String get(String key) {
            // The file is read once, on the first get, under this object's lock.
            if (map == null) {
                map = load();
            }
            // A cached value returns without calling compute.
            String value = map.get(key);
            if (value != null) {
                return value;
            }
            try {
                value = compute(key);
            } catch (IOException ex) {
                return null;
            }
            // Null answers and IOExceptions are not kept, so they are computed again on the next
            // get. A value with a line feed would break the one-line-per-entry file, so it is
            // returned but not kept.
            if (value != null && value.indexOf('\n') == -1) {
                map.put(key, value);
                // The map keeps the entry even if the append fails. That entry is then missing
                // after the next load.
                append(key, value);
            }
            return value;
        }

        private HashMap<String, String> load() {
            HashMap<String, String> m = new HashMap<String, String>();
            // A missing file is an empty cache; the first append creates it.
            if (!file.isFile()) {
                return m;
            }
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while ((line = r.readLine()) != null) {
                        int tab = line.indexOf('\t');
                        // Lines without a tab or with an empty key are skipped. The value is
                        // everything after the first tab, further tabs included.
                        if (tab > 0) {
                            m.put(line.substring(0, tab), line.substring(tab + 1));
                        }
                    }
                } finally {
                    r.close();
                }
            } catch (IOException ex) {
                // A read error keeps the entries read so far and does not make get fail.
                System.err.println("Cannot read cache " + file + ": " + ex);
            }
            return m;
        }

        private void append(String key, String value) {
            try {
                // The file is opened in append mode and closed again for each new entry.
                Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                try {
                    w.write(key + "\t" + value + "\n");
                } finally {
                    w.close();
                }
            } catch (IOException ex) {
                System.err.println("Cannot write cache " + file + ": " + ex);
            }
        }
    }
}
