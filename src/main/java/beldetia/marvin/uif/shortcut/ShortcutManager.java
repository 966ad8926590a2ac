package beldetia.marvin.uif.shortcut;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the shortcut schemes of a window, one of which is active.
 */
public class ShortcutManager {

    private final Map<String, ShortcutScheme> schemes = new LinkedHashMap<String, ShortcutScheme>();
    private ShortcutScheme active;

    /**
     * Returns the schemes in the order they were added.
     *
     * @return the schemes
     */
    public ShortcutScheme[] getShortcutSchemes() {
        return schemes.values().toArray(new ShortcutScheme[schemes.size()]);
    }

    /**
     * Returns the scheme of an ID.
     *
     * @param id the scheme ID
     * @return the scheme or {@code null}
     */
    public ShortcutScheme getShortcutScheme(String id) {
        return schemes.get(id);
    }

    /**
     * Adds a scheme; the first scheme added becomes active.
     *
     * @param scheme the scheme
     */
    public void addShortcutScheme(ShortcutScheme scheme) {
        schemes.put(scheme.getID(), scheme);
        if (active == null) {
            setActive(scheme.getID());
        }
    }

    /**
     * Makes a scheme the active one.
     *
     * @param id the scheme ID
     */
    public void setActive(String id) {
        ShortcutScheme scheme = schemes.get(id);
        if (scheme == null) {
            throw new IllegalArgumentException("No shortcut scheme " + id);
        }
        if (active != null) {
            active.setActive(false);
        }
        active = scheme;
        active.setActive(true);
    }

    /**
     * Tells whether a scheme may be removed: it must be editable, not active
     * and no other scheme may inherit from it.
     *
     * @param scheme the scheme
     * @return {@code true} if it may be removed
     */
    public boolean canRemove(ShortcutScheme scheme) {
        if (scheme == null || !scheme.isEditable() || scheme.isActive()) {
            return false;
        }
        for (ShortcutScheme s : schemes.values()) {
            if (s.getParent() == scheme) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes a scheme that {@link #canRemove} allows to remove.
     *
     * @param id the scheme ID
     */
    public void removeShortcutSchema(String id) {
        ShortcutScheme scheme = schemes.get(id);
        if (!canRemove(scheme)) {
            throw new IllegalStateException("Shortcut scheme " + id + " cannot be removed");
        }
        schemes.remove(id);
    }
}
