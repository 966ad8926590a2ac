/*
 * Presents the direct items of one ItemGroup as list rows and keeps them in step with that group.
 * It listens to the group for added, moved and removed items. It also listens to each item's
 * display properties, so a rename repaints the list. Replacing the group or the row list moves
 * both kinds of listener from the old objects to the new ones.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class ItemListAdapter extends ListModelAdapter {
    private ItemGroupListener listener;
    private PropertyChangeListener propertyListener;
    private ItemGroup group;

    public ItemListAdapter(final ItemGroup group) {
        listener = new GroupChangeHandler();
        propertyListener = new PropertyChangeHandler();
        setGroup(group);
    }

    private void addListener(final Item item) {
        // Removing first means an item registered twice, as happens through both setDelegate and
        // setGroup, keeps only one listener.
        removeListener(item);
        if (item != null && item.getDisplayProperties() != null) {
            item.getDisplayProperties().addPropertyChangeListener(propertyListener);
        }
    }

    private void removeListener(final Item item) {
        if (item != null && item.getDisplayProperties() != null) {
            item.getDisplayProperties().removePropertyChangeListener(propertyListener);
        }
    }


    // change notifications are being performed
    public void setGroup(final ItemGroup group) {
        if (this.group != null) {
            this.group.removeItemGroupListener(listener);
        }
        this.group = group;

        setDelegate(getValidItems(this.group));
        if (this.group != null) {
            this.group.addItemGroupListener(listener);
        }
        // setDelegate has already attached these property listeners; repeating the call adds none
        // because addListener removes before adding.
        addListeners(getDelegate());
    }

    public void setDelegate(final List list) {
        if (null == list) {
            return;
        }
        removeListeners(super.getDelegate());
        super.setDelegate(list);
        addListeners(super.getDelegate());
    }

    private void addListeners(List list) {
        if (null == list) {
            return;
        }
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            addListener((Item) iter.next());

        }
    }

    private void removeListeners(List list) {
        for (Iterator iter = list.iterator(); iter.hasNext();) {
            removeListener((Item) iter.next());

        }
    }

    /**
     * Copies the group's items into a fresh list, so row edits never write into the group; a null
     * group gives an empty list.
     */
    private static List getValidItems(final ItemGroup group) {
        if (group == null) {
            return Collections.EMPTY_LIST;
        } else {
            List res = new ArrayList();
            for (int i = 0; i < group.getItemCount(); ++i) {
                res.add(group.getItem(i));
            }
            return res;
        }
    }

    private void rebuildList() {
        setDelegate(getValidItems(group));
    }

    /////////////////// handling /////////////////////

    private class PropertyChangeHandler implements PropertyChangeListener {
        public void propertyChange(final PropertyChangeEvent evt) {
            // Any property change may alter a row's text, so every row is reported as changed.
            fireContentsChanged(this, 0, getSize());
        }
    }

    private class GroupChangeHandler implements ItemGroupListener {
        public void itemAdded(final GroupEvent e) {
            addListener(e.getChild());
            // The row index is the child's position among the group's current items.
            insertElement(e.getChild(), getValidItems(e.getGroup()).indexOf(e.getChild()));
        }

        public void itemMoved(final GroupEvent e) {
            // A move reorders rows, so the whole list is rebuilt from the group.
            rebuildList();
        }

        public void itemRemoved(final GroupEvent e) {
            removeListener(e.getChild());
            removeElement(e.getChild());
        }
    }

}
