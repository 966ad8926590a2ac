package beldetia.marvin.util;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.KeyStroke;

/**
 * Helpers that build menus, buttons and actions from resource bundles. A label
 * in a bundle marks its mnemonic with <code>&amp;</code> ("&amp;File"); the
 * optional key <code>KEY.tooltip</code> gives the tool tip.
 */
public final class SwingUtil {
    private SwingUtil() {
    }

    /**
     * Creates a menu labelled from a bundle, with its mnemonic.
     * @param rb the bundle
     * @param key the label key
     * @return the menu
     */
    public static JMenu createMenu(ResourceBundle rb, String key) {
        return createMenu(rb, key, true);
    }

    /**
     * Creates a menu labelled from a bundle.
     * @param rb the bundle
     * @param key the label key
     * @param mnemonic whether the mnemonic is set (pop-ups go without)
     * @return the menu
     */
    public static JMenu createMenu(ResourceBundle rb, String key, boolean mnemonic) {
        JMenu menu = new JMenu();
        initButton(menu, rb, key, mnemonic);
        return menu;
    }

    /**
     * Sets the text, mnemonic and tool tip of a button or menu item from a bundle.
     * @param b the button
     * @param rb the bundle
     * @param key the label key
     */
    public static void initButton(AbstractButton b, ResourceBundle rb, String key) {
        initButton(b, rb, key, true);
    }

    private static void initButton(AbstractButton b, ResourceBundle rb, String key, boolean mnemonic) {
        String label = getString(rb, key);
        int i = label.indexOf('&');
        // Only the first '&' counts. A '&' at the end has no letter after it, so it stays in the
        // label and no mnemonic is set. "Save &As" gives "Save As" with mnemonic 'A'.
        if (i >= 0 && i + 1 < label.length()) {
            if (mnemonic) {
                // The upper-case letter is used because the key codes of letters are their
                // upper-case characters ('a' would be another key).
                b.setMnemonic(Character.toUpperCase(label.charAt(i + 1)));
            }
            // The '&' is removed even without a mnemonic, so pop-up menus never show it.
            label = label.substring(0, i) + label.substring(i + 1);
        }
        b.setText(label);
        String tip = getOptionalString(rb, key + ".tooltip");
        if (tip != null) {
            b.setToolTipText(tip);
        }
    }

    /**
     * Sets the name, mnemonic, tool tip and accelerator of an action from a bundle.
     * @param a the action
     * @param rb the bundle
     * @param key the label key
     * @param accelerator the key stroke, or null
     */
    public static void initAction(Action a, ResourceBundle rb, String key, KeyStroke accelerator) {
        String label = getString(rb, key);
        int i = label.indexOf('&');
        if (i >= 0 && i + 1 < label.length()) {
            // The mnemonic is stored as an Integer key code: "&Print" gives 'P', which is
            // KeyEvent.VK_P.
            a.putValue(Action.MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(label.charAt(i + 1))));
            label = label.substring(0, i) + label.substring(i + 1);
        }
        a.putValue(Action.NAME, label);
        // The command is the bundle key, not the translated label, so it is the same in every
        // locale.
        a.putValue(Action.ACTION_COMMAND_KEY, key);
        String tip = getOptionalString(rb, key + ".tooltip");
        if (tip != null) {
            a.putValue(Action.SHORT_DESCRIPTION, tip);
        }
        if (accelerator != null) {
            a.putValue(Action.ACCELERATOR_KEY, accelerator);
        }
    }

    /**
     * Returns the key stroke of a key with the platform's menu shortcut modifier
     * (Ctrl, or Command on Mac).
     * @param keyCode the key, e.g. <code>KeyEvent.VK_P</code>
     * @return the key stroke
     */
    public static KeyStroke getCommandKeyStroke(int keyCode) {
        int mask;
        try {
            // The toolkit throws HeadlessException where there is no display; Ctrl is used then.
            mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (java.awt.HeadlessException e) {
            mask = KeyEvent.CTRL_DOWN_MASK;
        }
        return KeyStroke.getKeyStroke(keyCode, mask);
    }

    /**
     * Returns constraints for the top left cell of a grid bag, anchored there,
     * with small insets.
     * @return the constraints
     */
    public static GridBagConstraints createTopLeftConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(2, 2, 2, 2);
        return c;
    }

    private static String getString(ResourceBundle rb, String key) {
        String s = getOptionalString(rb, key);
        // With a missing key or a null bundle, the key itself is shown as the label.
        return s != null ? s : key;
    }

    private static String getOptionalString(ResourceBundle rb, String key) {
        try {
            return rb != null ? rb.getString(key) : null;
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
