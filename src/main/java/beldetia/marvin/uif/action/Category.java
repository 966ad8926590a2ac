package beldetia.marvin.uif.action;

import java.io.Serializable;

/**
 * A named group of actions, shown in the configuration dialogs.
 */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Neither value is checked for null.
     */
    private final String id;
    private final String displayName;

    /**
     * Creates a category.
     *
     * @param id the ID
     * @param displayName the name shown to the user
     */
    public Category(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Returns the ID.
     *
     * @return the ID
     */
    public String getID() {
        return id;
    }

    /**
     * Returns the name shown to the user.
     *
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // Lists and combo boxes render items by toString, so they show the display name.
        return displayName;
    }
}
