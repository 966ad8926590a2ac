package beldetia.marvin.uif.model;

/**
 * One configuration of a window's GUI: its menu bar, pop-ups and tool bars.
 * A registry has an ID, a display name and optionally the ID of the registry
 * it was copied from.
 */
public interface GUIRegistry {

    /**
     * Returns the ID.
     *
     * @return the ID
     */
    String getID();

    /**
     * Sets the ID.
     *
     * @param id the new ID
     */
    void setID(String id);

    /**
     * Returns the ID of the registry this one was made from.
     *
     * @return the parent ID or {@code null}
     */
    String getParentID();

    /**
     * Sets the ID of the registry this one was made from.
     *
     * @param parentID the parent ID
     */
    void setParentID(String parentID);

    /**
     * Returns the name shown to the user.
     *
     * @return the display name
     */
    String getDisplayName();

    /**
     * Sets the name shown to the user.
     *
     * @param displayName the display name
     */
    void setDisplayName(String displayName);

    /**
     * Returns the menu bar model.
     *
     * @return the menu bar
     */
    ItemGroup getMenuBar();

    /**
     * Returns the IDs of the pop-up menus.
     *
     * @return the pop-up IDs
     */
    String[] getPopupIDs();

    /**
     * Returns a pop-up menu model.
     *
     * @param id the pop-up ID
     * @return the pop-up or {@code null}
     */
    ItemGroup getPopup(String id);

    /**
     * Returns the IDs of the tool bars.
     *
     * @return the tool bar IDs
     */
    String[] getToolBarIDs();

    /**
     * Returns a tool bar model.
     *
     * @param id the tool bar ID
     * @return the tool bar or {@code null}
     */
    ToolBarGroup getToolBar(String id);

    /**
     * Adds a tool bar.
     *
     * @param toolBar the tool bar
     */
    void addToolBar(ToolBarGroup toolBar);

    /**
     * Removes a tool bar.
     *
     * @param id the tool bar ID
     */
    void removeToolBar(String id);

    /**
     * Returns whether tool bars use large icons.
     *
     * @return {@code true} for large icons
     */
    boolean getUseLargeIcons();

    /**
     * Sets whether tool bars use large icons.
     *
     * @param useLargeIcons {@code true} for large icons
     */
    void setUseLargeIcons(boolean useLargeIcons);

    /**
     * Returns a deep copy of this registry.
     *
     * @return the copy
     */
    GUIRegistry clone();
}
