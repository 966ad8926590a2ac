package beldetia.checkers.registry.configuration.reader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the fixers that the checker registry offers from
 * <code>/beldetia/checkers/registry/configuration/reader/resource/fixers.txt</code>: one fixer a
 * line, its class name (simple names are in <code>beldetia.fixers</code>), then optionally the
 * codes of the external errors it mends. Lines starting with <code>#</code> are comments.
 */
public class DefaultConfigurationReader {

    private static final String FIXER_LIST = "/beldetia/checkers/registry/configuration/reader/resource/fixers.txt";

    private Map<String, List<String>> fixers;

    /**
     * @return each fixer class name with the external error codes it mends, in the order of the list
     */
    public Map<String, List<String>> getFixerClassNames() {
        // Read once per reader and cached. A missing resource leaves an empty map, and so does a
        // read error; neither is retried.
        if (fixers == null) {
            fixers = new LinkedHashMap<String, List<String>>();
            InputStream in = getClass().getResourceAsStream(FIXER_LIST);
            if (in != null) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0 || line.startsWith("#")) {
                            continue;
                        }
                        // The line is trimmed and non-empty, so fields[0] is never empty.
                        String[] fields = line.split("\\s+");
                        List<String> codes = new ArrayList<String>();
                        for (int i = 1; i < fields.length; i++) {
                            codes.add(fields[i]);
                        }
                        // Insertion order gives the file order. A class listed twice keeps its
                        // first position but gets only the later codes.
                        fixers.put(fields[0], codes);
                    }
                    reader.close();
                } catch (IOException e) {
                    // Entries read before the failure are dropped too, so a partial list is never
                    // used.
                    fixers.clear();
                }
            }
        }
        return fixers;
    }
}
