package beldetia.marvin.beans;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.common.swing.MolPanel;

import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ResourceBundle;

import javax.swing.JRootPane;

/**
 * The base of the Marvin beans: a root pane holding a molecule panel in its content pane, with
 * the panel's menu bar as its own. The bean passes the panel's keys, actions, menu bar changes
 * and property changes on to the program it is in.
 */
public abstract class MarvinPane extends JRootPane implements KeyListener {
    private static final long serialVersionUID = 1L;

    /**
     * Loads a resource bundle; keys it lacks answer with the key itself.
     * @param name the base name, usually a class name
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        return MolPanel.getResourceBundle(name);
    }

    /**
     * Gets the molecule panel of the bean.
     * @return the panel
     */
    public abstract MolPanel getMolPanel();

    /**
     * Gets the user's settings.
     * @return the settings
     */
    public UserSettings getUserSettings() {
        // Every method here asks getMolPanel() again on each call, so a subclass must return its
        // panel from then on.
        return getMolPanel().getUserSettings();
    }

    /**
     * Sets the debug level.
     * @param level the level, 0 for none
     */
    public void setDebug(int level) {
        getMolPanel().setDebug(level);
    }

    /** Shows the busy cursor. */
    public void beginHourglass() {
        getMolPanel().beginHourglass();
    }

    /** Takes the busy cursor back. */
    public void endHourglass() {
        getMolPanel().endHourglass();
    }

    /**
     * Adds a listener of the panel's commands (such as "close").
     * @param l the listener
     */
    public void addActionListener(ActionListener l) {
        getMolPanel().addActionListener(l);
    }

    /**
     * Removes a listener of the panel's commands.
     * @param l the listener
     */
    public void removeActionListener(ActionListener l) {
        getMolPanel().removeActionListener(l);
    }

    /**
     * Adds a listener told when the panel puts up a new menu bar.
     * @param l the listener
     */
    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        getMolPanel().addMenuBarChangeListener(l);
    }

    /**
     * Tells whether the user cancels exiting (to save the drawing first).
     * @return true if exiting is cancelled
     */
    public boolean isExitCanceled() {
        return getMolPanel().isExitCanceled();
    }

    /**
     * Exits the panel: its windows close and its settings are stored.
     */
    public void exit() {
        // The panel closes its windows and stores its settings.
        getMolPanel().exit();
    }

    /**
     * Shows an error.
     * @param message the message
     * @param t the cause, or null
     */
    public void showErrorDialog(String message, Throwable t) {
        getMolPanel().getErrorDisplay().error(message, t);
    }

    /**
     * Sets the parameters of the panel, given as "name=value" lines.
     * @param params the parameters
     */
    public void setParams(String params) {
        // Parsed by Properties.load: each line is "name=value", "name:value" or "name value", and
        // lines starting with # or ! are comments.
        java.util.Properties p = new java.util.Properties();
        try {
            p.load(new java.io.StringReader(params));
        } catch (java.io.IOException e) {
            // A StringReader does not fail on reading, but load declares IOException; it is
            // wrapped unchecked here.
            throw new IllegalArgumentException(e);
        }
        // Only the parsed properties are handed over; the panel is not restarted here.
        getMolPanel().setProperties(p);
    }

    /** Passes a key to the panel. */
    public void keyPressed(KeyEvent e) {
        getMolPanel().keyPressed(e);
    }

    /** Passes a key to the panel. */
    public void keyReleased(KeyEvent e) {
        getMolPanel().keyReleased(e);
    }

    /** Passes a key to the panel. */
    public void keyTyped(KeyEvent e) {
        getMolPanel().keyTyped(e);
    }
}
