package beldetia.marvin.uif.model;

/**
 * An ordered group of items: a menu, a pop-up, a menu bar or a tool bar.
 * Changes are reported to {@link ItemGroupListener}s.
 */
public interface ItemGroup extends Item {

    /**
     * Appends an item. An item whose ID is already in the group is not added.
     *
     * @param item the item
     */
    void add(Item item);

    /**
     * Inserts an item at the given index. An item whose ID is already in the
     * group is not added.
     *
     * @param item the item
     * @param index the index, 0 to the item count
     */
    void add(Item item, int index);

    /**
     * Removes an item.
     *
     * @param item the item
     */
    void remove(Item item);

    /**
     * Moves the item at one index to another.
     *
     * @param indexFrom the current index
     * @param indexTo the new index
     */
    void move(int indexFrom, int indexTo);

    /**
     * Returns the item at the given index.
     *
     * @param index the index
     * @return the item
     */
    Item getItem(int index);

    /**
     * Returns the number of items.
     *
     * @return the item count
     */
    int getItemCount();

    /**
     * Returns the index of an item.
     *
     * @param item the item
     * @return the index or -1
     */
    int indexOf(Item item);

    /**
     * Returns the index of the item with the given ID.
     *
     * @param id the item ID
     * @return the index or -1
     */
    int indexOf(String id);

    /**
     * Adds a listener of item additions, moves and removals.
     *
     * @param l the listener
     */
    void addItemGroupListener(ItemGroupListener l);

    /**
     * Removes a group listener.
     *
     * @param l the listener
     */
    void removeItemGroupListener(ItemGroupListener l);
}
