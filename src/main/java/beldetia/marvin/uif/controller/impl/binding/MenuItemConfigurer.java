/*
 * Sets the text, mnemonic, icon, accelerator and help ID of a menu or menu item from action
 * properties, showing mnemonics and icons only when the context allows. BindingManager uses the
 * one shared instance for bindings that are not tool bar buttons.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Applies action properties to menus and menu items: name, mnemonic and icon
 * as the context allows, and the accelerator of plain items.
 */
final class MenuItemConfigurer implements Configurer {

    private static final Configurer INSTANCE = new MenuItemConfigurer();

    private MenuItemConfigurer() {
    }

    /**
     * Returns the single instance.
     *
     * @return the configurer
     */
    static Configurer getInstance() {
        return INSTANCE;
    }

    public void configure(JComponent comp, ActionProperties properties,
            ConfigurationContext context) {
        // The component must be an AbstractButton, or the cast throws ClassCastException.
        AbstractButton button = (AbstractButton) comp;
        String name = properties.getName();
        button.setText(name);
        if (context.isMnemonicVisible()) {
            button.setMnemonic(properties.getMnemonic());
            int index = properties.getDisplayedMnemonicIndex();
            // Swing rejects a displayed index outside the text: for "Save", index 2 is set but 4
            // is skipped.
            if (index >= 0 && name != null && index < name.length()) {
                button.setDisplayedMnemonicIndex(index);
            }
        } else {
            // Mnemonic 0 clears one set under an earlier context.
            button.setMnemonic(0);
        }
        button.setIcon(context.isMenuIconsVisible() ? properties.getSmallIcon() : null);
        // JMenu extends JMenuItem but its setAccelerator throws an Error, so menus are excluded.
        if (button instanceof JMenuItem && !(button instanceof JMenu)) {
            ((JMenuItem) button).setAccelerator(properties.getAccelerator());
        }
        if (properties.getHelpID() != null) {
            button.putClientProperty("helpID", properties.getHelpID());
        }
    }
}
