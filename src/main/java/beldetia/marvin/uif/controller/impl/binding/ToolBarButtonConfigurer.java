package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.util.swing.DropDownToggleButton;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Responsible to apply the action properties based on the defined State
 * settings.
 * 
 */
class ToolBarButtonConfigurer implements Configurer {
    /**
     * Static Singleton instance.
     */
    private static Configurer INSTANCE = new ToolBarButtonConfigurer();

    private ToolBarButtonConfigurer() {
        super();
    }

    /**
     * Returns the single instance of the UI configurer responsible to apply the
     * action properties to a button based on the toolbar state.
     * 
     * @return Configurer
     */
    public static Configurer getInstance() {
        return INSTANCE;
    }

    /**
     * Configures a button with action properties defined by the associated
     * action properties and toolbar state.
     * 
     */
    public void configure(JComponent comp, ActionProperties properties,
            ConfigurationContext context) {
        AbstractButton button = (AbstractButton) comp;

        // Text off clears the label, but a missing icon below restores the name so the button is
        // never blank.
        if (context.isToolbarTextEnabled()) {
            button.setText(properties.getName());
        } else {
            button.setText(null);
        }
        // Drop-down toggle buttons always show an icon, even when toolbar icons are disabled.
        if (context.isToolbarIconsEnabled()
                || button instanceof DropDownToggleButton) {

            Icon icon;

            // Large icons fall back to the small icon when none is defined.
            if (context.getUseLargeToolBarIcons()
                    && properties.getLargeIcon() != null) {
                icon = properties.getLargeIcon();
            } else {
                icon = properties.getSmallIcon();
            }

            button.setIcon(icon);

            if (icon == null) {
                button.setText(properties.getName());
            }
        } else {
            button.setIcon(null);
        }

        // Toolbar buttons never get a mnemonic.
        button.setMnemonic('\0');

        // The tooltip falls back to the name when no short description exists.
        if (properties.getShortDescription() != null) {
            button.setToolTipText(properties.getShortDescription());
        } else {
            button.setToolTipText(properties.getName());
        }

        if (properties.getHelpID() != null) {
            button.putClientProperty("helpID", properties.getHelpID());
        }
    }
}
