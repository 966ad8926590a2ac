package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DisplayProperties;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

/**
 * The input dialogs that ask for the names of new and renamed menus, tool bars
 * and items. Each returns {@code null} when cancelled or left blank.
 */
final class OptionPanelUtils {

    /**
     * Loaded when the class is first used; a missing bundle makes that first use fail.
     */
    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle(OptionPanelUtils.class.getName());

    private OptionPanelUtils() {
    }

    private static String ask(Component parent, String key, String initial) {
        // The key picks both texts, e.g. "addMenu" reads "addMenu.message" and "addMenu.title".
        // With no options given, the dialog shows a text field prefilled with initial.
        Object result = JOptionPane.showInputDialog(parent,
                BUNDLE.getString(key + ".message"), BUNDLE.getString(key + ".title"),
                JOptionPane.QUESTION_MESSAGE, null, null, initial);
        // Cancel gives null, and input of spaces only counts as blank. Other input is trimmed, so
        // "  Edit " becomes "Edit".
        if (result == null || result.toString().trim().length() == 0) {
            return null;
        }
        return result.toString().trim();
    }

    /** Returns the current name without mnemonic marks, for editing. */
    private static String nameOf(DisplayProperties properties) {
        // Without properties the field starts empty.
        return properties != null ? LabelInfo.parse(properties.getDisplayName()).getName() : null;
    }

    /**
     * Asks for the new name of an item.
     *
     * @param parent the parent component
     * @param properties the current display properties of the item
     * @return the name or {@code null}
     */
    static String showItemRenameDialog(Component parent, DisplayProperties properties) {
        return ask(parent, "renameItem", nameOf(properties));
    }

    /**
     * Asks for the name of a new menu.
     *
     * @param parent the parent component
     * @return the name or {@code null}
     */
    static String showAddMenuDialog(Component parent) {
        return ask(parent, "addMenu", null);
    }

    /**
     * Asks for the new name of a menu.
     *
     * @param parent the parent component
     * @param properties the current display properties of the menu
     * @return the name or {@code null}
     */
    static String showMenuRenameDialog(Component parent, DisplayProperties properties) {
        return ask(parent, "renameMenu", nameOf(properties));
    }

    /**
     * Asks for the name of a new tool bar.
     *
     * @param parent the parent component
     * @return the name or {@code null}
     */
    static String showAddToolbarDialog(Component parent) {
        return ask(parent, "addToolbar", null);
    }

    /**
     * Asks for the new name of a tool bar.
     *
     * @param parent the parent component
     * @param properties the current display properties of the tool bar
     * @return the name or {@code null}
     */
    static String showToolbarRenameDialog(Component parent, DisplayProperties properties) {
        return ask(parent, "renameToolbar", nameOf(properties));
    }
}
