package beldetia.marvin.uif.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

/**
 * A group of items kept in a list. An ID can be in the group only once.
 */
public class DefaultItemGroup extends DefaultItem implements ItemGroup {

    private static final long serialVersionUID = 1L;

    private List<Item> items = new ArrayList<Item>();
    /**
     * Not serialized and made on first use, so listeners are lost when a group is read or cloned.
     */
    private transient EventListenerList listenerList;

    /**
     * Creates an empty group with empty display properties.
     *
     * @param id the ID of the group and of its action, if any
     */
    public DefaultItemGroup(String id) {
        super(id);
    }

    /**
     * Creates an empty group.
     *
     * @param id the ID of the group and of its action, if any
     * @param displayProperties the display properties
     */
    public DefaultItemGroup(String id, DisplayProperties displayProperties) {
        super(id, displayProperties);
    }

    private EventListenerList getListenerList() {
        if (listenerList == null) {
            listenerList = new EventListenerList();
        }
        return listenerList;
    }

    /** {@inheritDoc} */
    public void add(Item item) {
        add(item, items.size());
    }

    /** {@inheritDoc} */
    public void add(Item item, int index) {
        // An item whose ID is already present is ignored and fires no event. An index below 0 or
        // above the size throws.
        if (indexOf(item.getID()) != -1) {
            return;
        }
        items.add(index, item);
        // The parent is set before the event, so listeners already see it.
        item.setParent(this);
        fireGroupEvent(new GroupEvent(this, item, index), 0);
    }

    /** {@inheritDoc} */
    public void remove(Item item) {
        // Found by equals, while add checks for duplicates by ID.
        int index = items.indexOf(item);
        if (index == -1) {
            return;
        }
        items.remove(index);
        item.setParent(null);
        // The event carries the index the item had before it was removed.
        fireGroupEvent(new GroupEvent(this, item, index), 2);
    }

    /** {@inheritDoc} */
    public void move(int indexFrom, int indexTo) {
        if (indexFrom == indexTo) {
            return;
        }
        // indexTo counts in the list after the removal. For example, moving 0 to 2 in [a, b, c, d]
        // gives [b, c, a, d]. The parent is not changed.
        Item item = items.remove(indexFrom);
        items.add(indexTo, item);
        fireGroupEvent(new GroupEvent(this, item, indexTo), 1);
    }

    /** {@inheritDoc} */
    public Item getItem(int index) {
        return items.get(index);
    }

    /** {@inheritDoc} */
    public int getItemCount() {
        return items.size();
    }

    /** {@inheritDoc} */
    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    /** {@inheritDoc} */
    public int indexOf(String id) {
        // A null ID never matches, even an item whose ID is null.
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (id.equals(items.get(i).getID())) {
                return i;
            }
        }
        return -1;
    }

    /** {@inheritDoc} */
    public void addItemGroupListener(ItemGroupListener l) {
        getListenerList().add(ItemGroupListener.class, l);
    }

    /** {@inheritDoc} */
    public void removeItemGroupListener(ItemGroupListener l) {
        getListenerList().remove(ItemGroupListener.class, l);
    }

    /**
     * Notifies the listeners.
     *
     * @param e the event
     * @param type 0 for an addition, 1 for a move, 2 for a removal
     */
    private void fireGroupEvent(GroupEvent e, int type) {
        // getListeners returns a new array, so a listener may remove itself while events are being
        // fired.
        ItemGroupListener[] listeners = getListenerList().getListeners(ItemGroupListener.class);
        for (ItemGroupListener l : listeners) {
            if (type == 0) {
                l.itemAdded(e);
            } else if (type == 1) {
                l.itemMoved(e);
            } else {
                l.itemRemoved(e);
            }
        }
    }

    /**
     * Returns a deep copy of this group: its items are copied too.
     *
     * @return the copy
     */
    @Override
    public DefaultItemGroup clone() {
        // super.clone copies the display properties and clears parent and support. Without the
        // next lines the copy would share the item list.
        DefaultItemGroup copy = (DefaultItemGroup) super.clone();
        copy.listenerList = null;
        copy.items = new ArrayList<Item>();
        for (Item item : items) {
            Item child = item.clone();
            copy.items.add(child);
            child.setParent(copy);
        }
        return copy;
    }

    private void readObject(java.io.ObjectInputStream in)
            throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Parents are transient, so they are set again after reading.
        for (Item item : items) {
            item.setParent(this);
        }
    }
}
