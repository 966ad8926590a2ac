package beldetia.marvin.uif.model;

import java.util.EventObject;

/**
 * Tells which item of which group was added, moved or removed.
 */
public class GroupEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Item child;
    private final int index;

    /**
     * Creates an event.
     *
     * @param group the changed group
     * @param child the item concerned
     * @param index the index of the item after the change, or its former index
     *     when it was removed
     */
    public GroupEvent(ItemGroup group, Item child, int index) {
        super(group);
        this.child = child;
        // For a removal the index is where the item used to be, so removing the last item gives an
        // index equal to the group's new item count.
        this.index = index;
    }

    /**
     * Returns the changed group.
     *
     * @return the group
     */
    public ItemGroup getGroup() {
        // The constructor only accepts an ItemGroup as source, so this cast holds for every event
        // made here.
        return (ItemGroup) getSource();
    }

    /**
     * Returns the item concerned.
     *
     * @return the item
     */
    public Item getChild() {
        return child;
    }

    /**
     * Returns the index of the item.
     *
     * @return the index
     */
    public int getIndex() {
        return index;
    }
}
