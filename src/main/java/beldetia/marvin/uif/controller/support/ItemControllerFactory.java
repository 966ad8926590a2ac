package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.Item;

/**
 * Makes the controllers of items.
 */
public interface ItemControllerFactory {

    /**
     * Makes the controller of an item shown in menus.
     *
     * @param item the item
     * @return the controller, or {@code null} if the item has no action
     */
    MenuItemController createMenuController(Item item);

    /**
     * Makes the controller of an item shown in tool bars.
     *
     * @param item the item
     * @return the controller, or {@code null} if the item has no action
     */
    ToolBarItemController createToolBarController(Item item);

    /**
     * Adds a listener of controller changes.
     *
     * @param listener the listener
     */
    void addFactoryListener(FactoryListener listener);

    /**
     * Removes a listener of controller changes.
     *
     * @param listener the listener
     */
    void removeFactoryListener(FactoryListener listener);
}
