/*
 * Combo box model that lists every ItemGroup nested under a root group, flattened depth-first with
 * each group before its own subgroups; plain items are left out. It listens to the root and to
 * each listed group, and rebuilds the list when a subgroup is added, moved or removed anywhere
 * inside. It also listens to the selected group's display properties, so the combo box redraws
 * when that group is renamed.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;

class ItemTreeAdapter extends ListModelAdapter implements ComboBoxModel {
    private Object selectedObject;
    private ItemGroupListener listener;
    private PropertyChangeListener changeHandler;
    private ItemGroup root;

    public ItemTreeAdapter() {
        this(null);
    }

    public ItemTreeAdapter(final ItemGroup root) {
        listener = new GroupChangeHandler();
        changeHandler = new PropertyChangeHandler();
        setItems(root);
    }

    /**
     * A selection that is no longer in the new list is dropped, and an empty selection falls to
     * the first row. Example: a root holding A (a group containing subgroup B), plain item x and
     * group C gives rows A, B, C.
     */
    public void setItems(final ItemGroup root) {
        final List list = new ArrayList();
        collectItems(root, list);
        if (!list.contains(selectedObject)) {
            setSelectedItem(null);
        }
        // Runs before the rows are swapped, because removeListeners walks the current rows to
        // detach from them.
        removeListeners();
        this.root = root;
        setDelegate(list);
        registerListeners();
        if (getSize() == 0) {
            setSelectedItem(null);
        } else if (getSelectedItem() == null) {
            setSelectedItem(getElementAt(0));
        }
    }

    private void removeListeners() {
        if (root != null) {
            root.removeItemGroupListener(listener);
        }
        // Every row is an ItemGroup because collectItems adds only groups.
        for (int i = 0; i < getSize(); ++i) {
            ((ItemGroup) getElementAt(i)).removeItemGroupListener(listener);
        }
    }

    private void registerListeners() {
        if (root != null) {
            root.addItemGroupListener(listener);
        }
        for (int i = 0; i < getSize(); ++i) {
            ((ItemGroup) getElementAt(i)).addItemGroupListener(listener);
        }
    }

    public ItemGroup getSelectedGroup() {
        return (ItemGroup) getSelectedItem();
    }

    public Object getSelectedItem() {
        return selectedObject;
    }

    public void setSelectedItem(final Object item) {
        // The property listener moves from the old selection to the new one, so only the selected
        // group is observed; -1, -1 is the combo box signal that the selection changed.
        if (getSelectedGroup() != null && getSelectedGroup().getDisplayProperties() != null) {
            getSelectedGroup().getDisplayProperties().removePropertyChangeListener(changeHandler);
        }
        selectedObject = item;
        if (getSelectedGroup() != null && getSelectedGroup().getDisplayProperties() != null) {
            getSelectedGroup().getDisplayProperties().addPropertyChangeListener(changeHandler);
        }
        fireContentsChanged(this, -1, -1);
    }

    private class GroupChangeHandler implements ItemGroupListener {

        public void itemAdded(final GroupEvent e) {
            check(e);
        }

        public void itemMoved(final GroupEvent e) {
            check(e);
        }

        public void itemRemoved(final GroupEvent e) {
            check(e);
        }

        private void check(final GroupEvent e) {
            // Only group children change the flattened list; plain items are ignored.
            if ( e.getChild() instanceof ItemGroup) {
                rebuild();
            }
        }
    }

    private void collectItems(final ItemGroup group, final List list) {
        if (group == null) {
            return;
        }
        for (int i = 0; i < group.getItemCount(); ++i) {
            final Item item = group.getItem(i);
            if (item instanceof ItemGroup) {
                list.add(item);
                // Recursing right after adding the group gives the parent-before-children order.
                collectItems((ItemGroup)item, list);
            }
        }
    }

    private void rebuild() {
        setItems(root);
    }

    private class PropertyChangeHandler implements PropertyChangeListener {
        public void propertyChange(final PropertyChangeEvent evt) {
            fireContentsChanged(ItemTreeAdapter.this, -1, -1);
        }
    }
}
