package beldetia.marvin.modelling.debug;

import java.util.ArrayList;
import java.util.List;

/**
 * Identifiers and records of the structures that the HTML debug output of 3D cleaning shows.
 */
public class CleanDebug {

    private static int counter = 0;

    /**
     * @return a new identifier, unique within the run, for a debug page element
     */
    public static synchronized String getNewStringID() {
        // Synchronized so concurrent callers never get the same id. The first id is "cd1".
        return "cd" + (++counter);
    }

    /**
     * Collects the structure files shown on a debug page, with their directives and descriptions.
     */
    public static class MolAppletRecorder {
        private final List<String[]> records = new ArrayList<String[]>();

        /**
         * Records a structure file.
         * @param file the file name
         * @param directives the display directives, or null
         * @param description the description
         */
        public void add(String file, String directives, String description) {
            // A null directives value is stored as is.
            records.add(new String[] {file, directives, description});
        }
    }
}
