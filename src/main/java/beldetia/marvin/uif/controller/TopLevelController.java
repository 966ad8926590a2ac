package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * Builds and keeps up to date a menu bar, pop-up or tool bar from an item
 * group and the actions of a registry.
 *
 * @param <E> the type of the managed component
 */
public interface TopLevelController<E extends JComponent> {

    /**
     * Returns the managed component, building it on first use.
     *
     * @return the component
     */
    E getComponent();

    /**
     * Returns whether menu items show their icons.
     *
     * @return {@code true} if icons are shown
     */
    boolean getShowMenuIcons();

    /**
     * Sets whether menu items show their icons.
     *
     * @param showMenuIcons {@code true} to show icons
     */
    void setShowMenuIcons(boolean showMenuIcons);

    /**
     * Returns whether menu items show their mnemonics.
     *
     * @return {@code true} if mnemonics are shown
     */
    boolean getShowMnemonic();

    /**
     * Sets whether menu items show their mnemonics.
     *
     * @param showMnemonic {@code true} to show mnemonics
     */
    void setShowMnemonic(boolean showMnemonic);

    /**
     * Returns whether the component is enabled.
     *
     * @return {@code true} if enabled
     */
    boolean isEnabled();

    /**
     * Enables or disables the component.
     *
     * @param enabled {@code true} to enable
     */
    void setEnabled(boolean enabled);

    /**
     * Releases the component, its items and their bindings.
     */
    void dispose();
}
