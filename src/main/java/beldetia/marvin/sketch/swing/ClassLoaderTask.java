package beldetia.marvin.sketch.swing;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runnable loading classes via Class.forName() calls, so that
 * the static initializers of the classes are executed.
 */
public class ClassLoaderTask implements Runnable {
    /**
     * Each entry is passed to Class.forName as is, so it must be a fully qualified binary class
     * name.
     */
    private String[] names;

    public ClassLoaderTask(final String name) {
        this(new String[]{name});
    }

    public ClassLoaderTask(final String[] names) {
        this.names = names;
    }

    /**
     * Loads and initializes the classes.
     * Classes that cannot be found are logged as warnings.
     */
    public void run() {
        for (int i = 0; i < names.length; ++i) {
            try {
                // Class.forName with one argument also runs the static initializer, which is the
                // whole point of this task.
                Class.forName(names[i]);
            } catch (ClassNotFoundException ex) {
                // A missing class is logged and skipped, so the remaining names in the array still
                // get loaded.
                Logger.getLogger(ClassLoaderTask.class.getName()).log(Level.WARNING, "Class not found: " + names[i]);
            }
        }
    }
}
