/*
 * Preloads icons by name at construction: the constructor runs the loop at once on the calling
 * thread. Each icon found in IconRepository is asked for its height; each name with no icon is
 * logged as a warning.
 */
package beldetia.marvin.uif.resource;

import java.util.logging.Logger;

import javax.swing.Icon;

public class IconLoaderTask implements Runnable {
    private static final Logger logger = Logger.getLogger(IconLoaderTask.class.getName());

    private final String[] names;

    /**
     * A null array makes the loop throw NullPointerException here, during construction.
     */
    public IconLoaderTask(String[] names) {
        this.names = names;
        // starts in current thread
        run();
    }

    @Override
    public void run() {
        for (String name : names) {
            Icon icon = IconRepository.getIcon(name);
            if (icon != null) {
                // force to load the icon to the memory
                icon.getIconHeight();
            } else {
                logger.warning("Missing icon: " + name);
            }
        }
    }
}
