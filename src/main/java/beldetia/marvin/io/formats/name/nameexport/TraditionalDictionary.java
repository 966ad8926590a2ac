package beldetia.marvin.io.formats.name.nameexport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The traditional names that replace systematic ones, read from the resource
 * <code>traditional.txt</code> beside this class (lines of systematic name TAB traditional name,
 * <code>#</code> starting a comment).
 */
class TraditionalDictionary {

    private static Map<String, String> dict;

    private TraditionalDictionary() {
    }

    /**
     * Synchronized so the file is read once, even with concurrent first callers.
     */
    private static synchronized Map<String, String> getDict() {
        if (dict == null) {
            Map<String, String> d = new LinkedHashMap<String, String>();
            InputStream in = TraditionalDictionary.class.getResourceAsStream("traditional.txt");
            // A missing resource leaves the dictionary empty, with no error.
            if (in != null) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        int tab = line.indexOf('\t');
                        // Comment lines and lines without a tab or with an empty key are skipped.
                        // The value is trimmed but the key is not. A repeated key replaces the
                        // earlier value but keeps its first position.
                        if (!line.startsWith("#") && tab > 0) {
                            d.put(line.substring(0, tab), line.substring(tab + 1).trim());
                        }
                    }
                } catch (IOException e) {
                    // dict stays null after a read failure, so the next call reads the file again.
                    throw new IUPACNamer.Failure("traditional names not readable: " + e.getMessage());
                }
            }
            dict = d;
        }
        return dict;
    }

    /**
     * @return the pairs of systematic name and the traditional name that replaces it
     */
    static Set<Map.Entry<String, String>> getEntries() {
        return getDict().entrySet();
    }

    /**
     * @param name a systematic name
     * @return its traditional name, or null if it has none
     */
    static String getTraditionalName(String name) {
        return getDict().get(name);
    }
}
