package beldetia.marvin.uif.shortcut;

import java.util.EventListener;

/**
 * Listens to shortcuts added to and removed from a {@link ShortcutScheme}.
 */
public interface ShortcutListener extends EventListener {

    /**
     * Called after a shortcut was added or removed.
     *
     * @param e the event
     */
    void shortcutChanged(ShortcutEvent e);
}
