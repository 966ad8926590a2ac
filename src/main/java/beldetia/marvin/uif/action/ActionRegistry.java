package beldetia.marvin.uif.action;

import javax.swing.Action;

/**
 * Holds the actions of a window by ID, their categories and the properties
 * (faces) each action shows in a given context such as "menu" or "toolbar".
 */
public interface ActionRegistry {

    /**
     * Returns the action of an ID.
     *
     * @param id the action ID
     * @return the action or {@code null}
     */
    Action getAction(String id);

    /**
     * Returns the ID of an action.
     *
     * @param action the action
     * @return the ID or {@code null} if the action is not registered
     */
    String getID(Action action);

    /**
     * Tells whether an ID has an action.
     *
     * @param id the action ID
     * @return {@code true} if the ID is registered
     */
    boolean hasAction(String id);

    /**
     * Registers an action with no category.
     *
     * @param id the action ID
     * @param action the action
     */
    void register(String id, Action action);

    /**
     * Registers an action in a category.
     *
     * @param id the action ID
     * @param categoryID the category ID, may be {@code null}
     * @param action the action
     */
    void register(String id, String categoryID, Action action);

    /**
     * Removes the action of an ID.
     *
     * @param id the action ID
     */
    void remove(String id);

    /**
     * Returns a category.
     *
     * @param categoryID the category ID
     * @return the category or {@code null}
     */
    Category getCategory(String categoryID);

    /**
     * Registers a category.
     *
     * @param category the category
     */
    void registerCategory(Category category);

    /**
     * Returns the category ID of an action.
     *
     * @param id the action ID
     * @return the category ID or {@code null}
     */
    String getActionCategoryID(String id);

    /**
     * Returns the properties an action shows in a context.
     *
     * @param id the action ID
     * @param context the context ("menu", "popup", "toolbar"...) or
     *     {@code null} for the default
     * @return the properties or {@code null} if the ID is not registered
     */
    ActionProperties getActionFace(String id, String context);

    /**
     * Returns the IDs of the categories.
     *
     * @return the category IDs
     */
    String[] getCategoryIDs();

    /**
     * Returns the IDs of the actions.
     *
     * @return the action IDs
     */
    String[] getActionIDs();

    /**
     * Adds a configurer that fills the action faces.
     *
     * @param configurer the configurer
     */
    void addConfigurer(PropertiesConfigurer configurer);

    /**
     * Adds a listener of registrations and removals.
     *
     * @param listener the listener
     */
    void addRegistryListener(RegistryListener listener);

    /**
     * Removes a registry listener.
     *
     * @param listener the listener
     */
    void removeRegistryListener(RegistryListener listener);
}
