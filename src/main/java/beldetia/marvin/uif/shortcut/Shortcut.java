package beldetia.marvin.uif.shortcut;

/**
 * A user input bound to a command in a {@link ShortcutScheme}. Shortcuts are
 * used as map keys, so implementations define equals and hashCode.
 */
public interface Shortcut {

    /**
     * Returns the text shown to the user, e.g. "Ctrl+S".
     *
     * @return the name
     */
    String getName();
}
