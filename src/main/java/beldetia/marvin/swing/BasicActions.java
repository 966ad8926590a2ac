package beldetia.marvin.swing;

import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JMenu;

/**
 * The menus and actions every window of the toolkit has: File, Edit, View and
 * Structure menus, the recent files submenu, and closing the window.
 */
public class BasicActions {
    /** Labels of the basic menus and actions. */
    public static final ResourceBundle RESOURCES = getResourceBundle(BasicActions.class.getName());

    /**
     * A window that copies, cuts and pastes.
     */
    public interface CCCPListener {
        /** Copies the selection. */
        void doCopy();

        /** Cuts the selection. */
        void doCut();

        /** Pastes the clipboard. */
        void doPaste();
    }

    /**
     * Null until addWindowCloseAction is called; each call replaces it.
     */
    private MAction windowCloseAction;

    /**
     * Loads a resource bundle by its base name. A key that the bundle lacks (or
     * a bundle that is not shipped) answers with the key itself, so that a
     * window still shows a label.
     * @param name the base name, e.g. a class name
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        ResourceBundle rb;
        // A missing bundle is not an error: every key then answers with itself.
        try {
            rb = ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            rb = null;
        }
        final ResourceBundle found = rb;
        // The wrapper never throws MissingResourceException for a key, so callers need no try
        // around getString.
        return new ResourceBundle() {
            protected Object handleGetObject(String key) {
                // The containsKey check keeps a missing key from reaching the real bundle, which
                // would throw.
                if (found != null && found.containsKey(key)) {
                    return found.getObject(key);
                }
                // The key itself is the label, e.g. a missing "close" shows as "close".
                return key;
            }

            public Enumeration<String> getKeys() {
                // Only the real bundle's keys are listed; keys that fall back to themselves are
                // not enumerated.
                return found != null ? found.getKeys() : Collections.<String>emptyEnumeration();
            }
        };
    }

    /**
     * Creates the File menu.
     * @return the menu
     */
    public static JMenu createFileMenu() {
        return SwingUtil.createMenu(RESOURCES, "file");
    }

    /**
     * Creates the Edit menu.
     * @param mnemonic whether the menu gets its mnemonic
     * @return the menu
     */
    public static JMenu createEditMenu(boolean mnemonic) {
        return SwingUtil.createMenu(RESOURCES, "edit", mnemonic);
    }

    /**
     * Creates the View menu.
     * @return the menu
     */
    public static JMenu createViewMenu() {
        return SwingUtil.createMenu(RESOURCES, "view");
    }

    /**
     * Creates the Structure menu.
     * @param mnemonic whether the menu gets its mnemonic
     * @return the menu
     */
    public static JMenu createStructureMenu(boolean mnemonic) {
        return SwingUtil.createMenu(RESOURCES, "structure", mnemonic);
    }

    /**
     * Creates the (empty) submenu of recently opened files.
     * @return the menu
     */
    public static JMenu createRecentFileListMenu() {
        return SwingUtil.createMenu(RESOURCES, "recentFiles");
    }

    /**
     * Creates the Close action of a window: it tells the listener that the
     * window is closing, then disposes the window.
     * @param w the window
     * @param l the listener of the window
     */
    public void addWindowCloseAction(final Window w, final WindowListener l) {
        // The accelerator comes from SwingUtil.getCommandKeyStroke for VK_W.
        windowCloseAction = new MAction("close", RESOURCES.getString("close"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_W)) {
            private static final long serialVersionUID = 1L;

            protected void doAction(ActionEvent e) {
                // The listener is told before dispose, while the window still exists; dispose
                // itself sends no WINDOW_CLOSING.
                l.windowClosing(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
                w.dispose();
            }
        };
    }

    /**
     * Returns the Close action made by {@link #addWindowCloseAction}.
     * @return the action, or null if none was made
     */
    public MAction getWindowCloseAction() {
        return windowCloseAction;
    }
}
