package beldetia.marvin.uif.controller.impl.binding;

/**
 * The display settings that bound components follow: menu icons and
 * mnemonics, tool bar icons, text and icon size, and whether the whole
 * container is enabled. Instances are immutable.
 */
public final class ConfigurationContext {

    private final boolean menuIconsVisible;
    private final boolean mnemonicVisible;
    private final boolean toolbarIconsEnabled;
    private final boolean toolbarTextEnabled;
    private final boolean useLargeToolBarIcons;
    private final boolean enabled;

    /**
     * Creates a context of menus: tool bar buttons show icons only, small.
     *
     * @param menuIconsVisible whether menu items show icons
     * @param mnemonicVisible whether menu items show mnemonics
     */
    public ConfigurationContext(boolean menuIconsVisible, boolean mnemonicVisible) {
        // Tool bar icons on, tool bar text off, small icons, enabled.
        this(menuIconsVisible, mnemonicVisible, true, false, false, true);
    }

    /**
     * Creates a context.
     *
     * @param menuIconsVisible whether menu items show icons
     * @param mnemonicVisible whether menu items show mnemonics
     * @param toolbarIconsEnabled whether tool bar buttons show icons
     * @param toolbarTextEnabled whether tool bar buttons show text
     * @param useLargeToolBarIcons whether tool bar buttons use large icons
     * @param enabled whether the components may be enabled
     */
    public ConfigurationContext(boolean menuIconsVisible, boolean mnemonicVisible,
            boolean toolbarIconsEnabled, boolean toolbarTextEnabled,
            boolean useLargeToolBarIcons, boolean enabled) {
        this.menuIconsVisible = menuIconsVisible;
        this.mnemonicVisible = mnemonicVisible;
        this.toolbarIconsEnabled = toolbarIconsEnabled;
        this.toolbarTextEnabled = toolbarTextEnabled;
        this.useLargeToolBarIcons = useLargeToolBarIcons;
        this.enabled = enabled;
    }

    /**
     * Returns whether menu items show icons.
     *
     * @return {@code true} if they do
     */
    public boolean isMenuIconsVisible() {
        return menuIconsVisible;
    }

    /**
     * Returns whether menu items show mnemonics.
     *
     * @return {@code true} if they do
     */
    public boolean isMnemonicVisible() {
        return mnemonicVisible;
    }

    /**
     * Returns whether tool bar buttons show icons.
     *
     * @return {@code true} if they do
     */
    public boolean isToolbarIconsEnabled() {
        return toolbarIconsEnabled;
    }

    /**
     * Returns whether tool bar buttons show text.
     *
     * @return {@code true} if they do
     */
    public boolean isToolbarTextEnabled() {
        return toolbarTextEnabled;
    }

    /**
     * Returns whether tool bar buttons use large icons.
     *
     * @return {@code true} if they do
     */
    public boolean getUseLargeToolBarIcons() {
        return useLargeToolBarIcons;
    }

    /**
     * Returns whether the components may be enabled.
     *
     * @return {@code false} if the container is disabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean equals(Object o) {
        // Also false for null.
        if (!(o instanceof ConfigurationContext)) {
            return false;
        }
        ConfigurationContext c = (ConfigurationContext) o;
        return menuIconsVisible == c.menuIconsVisible && mnemonicVisible == c.mnemonicVisible
                && toolbarIconsEnabled == c.toolbarIconsEnabled
                && toolbarTextEnabled == c.toolbarTextEnabled
                && useLargeToolBarIcons == c.useLargeToolBarIcons && enabled == c.enabled;
    }

    @Override
    public int hashCode() {
        // Packs the six flags into a six-bit number, the first flag in the highest bit, so values
        // range from 0 to 63. Different contexts get different hashes. For example, flags
        // 1,0,1,0,0,1 give binary 101001, which is 41.
        int h = 0;
        for (boolean b : new boolean[] {menuIconsVisible, mnemonicVisible, toolbarIconsEnabled,
                toolbarTextEnabled, useLargeToolBarIcons, enabled}) {
            h = 2 * h + (b ? 1 : 0);
        }
        return h;
    }
}
