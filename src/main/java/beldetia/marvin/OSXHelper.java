package beldetia.marvin;

import java.awt.Desktop;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

/**
 * Passes the application events of the Mac desktop on to property change listeners: a file to
 * open ("apple.OpenFile", its path as the new value) and quitting ("apple.Quit").
 */
public class OSXHelper {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    /**
     * Only reached through getNewInstance, which checks desktop support before getDesktop is
     * called.
     */
    private OSXHelper() {
        Desktop d = Desktop.getDesktop();
        if (d.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            d.setOpenFileHandler(e -> {
                for (File f : e.getFiles()) {
                    // One event is fired per file. With a null old value PropertyChangeSupport
                    // never suppresses the event, so a path opened twice is reported both times.
                    support.firePropertyChange("apple.OpenFile", null, f.getPath());
                }
            });
        }
        if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            d.setQuitHandler((e, response) -> {
                // Listeners run synchronously here, before the quit response is given.
                support.firePropertyChange("apple.Quit", null, Boolean.TRUE);
                // the windows that could be closed are closed; the rest cancels quitting
                response.cancelQuit();
            });
        }
    }

    /**
     * Creates the helper; the desktop's handlers are set to it.
     * @return the helper
     * @throws UnsupportedOperationException if there is no desktop
     */
    public static OSXHelper getNewInstance() {
        if (!Desktop.isDesktopSupported()) {
            throw new UnsupportedOperationException("No desktop");
        }
        return new OSXHelper();
    }

    /**
     * Adds a listener of the application events.
     * @param l the listener
     */
    public void addListener(PropertyChangeListener l) {
        support.addPropertyChangeListener(l);
    }

    /**
     * Removes a listener.
     * @param l the listener
     */
    public void removeListener(PropertyChangeListener l) {
        support.removePropertyChangeListener(l);
    }
}
