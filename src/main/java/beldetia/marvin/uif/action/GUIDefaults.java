package beldetia.marvin.uif.action;

/**
 * The default display settings of menus. Mac OS X menus show neither icons
 * nor mnemonics; elsewhere both are shown.
 */
public final class GUIDefaults {

    /**
     * The same 16 pixels for width and height on every platform.
     */
    private static final int MENU_ICON_SIZE = 16;

    private GUIDefaults() {
    }

    private static boolean isMac() {
        // A missing "os.name" reads as "" and so as not Mac. "Mac OS X" lowercased starts with
        // "mac".
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    /**
     * Returns whether menu items show their icons by default.
     *
     * @return {@code false} on Mac OS X, {@code true} elsewhere
     */
    public static boolean getDefaultMenuIconVisible() {
        return !isMac();
    }

    /**
     * Returns whether menu items show their mnemonics by default.
     *
     * @return {@code false} on Mac OS X, {@code true} elsewhere
     */
    public static boolean getDefaultMnemonicVisible() {
        return !isMac();
    }

    /**
     * Returns the size in pixels of menu icons.
     *
     * @return the icon width and height
     */
    public static int getDefaultMenuIconSize() {
        return MENU_ICON_SIZE;
    }
}
