/*
 * Swing list model backed by a replaceable java.util.List, with helpers that edit the list and
 * fire the matching add or remove events; a null list reads as empty.
 */
package beldetia.marvin.uif.dialog.model;

import java.util.Collections;
import java.util.List;

import javax.swing.AbstractListModel;

class ListModelAdapter extends AbstractListModel {
    private static final long serialVersionUID = 1L;
    private List delegate;

    public ListModelAdapter() {
        this(Collections.EMPTY_LIST);
    }

    public ListModelAdapter(final List delegate) {
        this.delegate = delegate;
    }

    public void setDelegate(final List list) {
        // Empties the model first so listeners see size 0 during the removal event, then reports
        // the new range. Example: replacing 3 rows with 2 fires intervalRemoved(0, 2) and then
        // intervalAdded(0, 1).
        final int size = getSize();
        delegate = null;
        if ( size != 0 ) {
            fireIntervalRemoved(this, 0, size-1);
        }
        setDelegateSilently(list);
        if ( getSize() != 0 ) {
            fireIntervalAdded(this, 0, getSize()-1);
        }
    }

    public List getDelegate() {
        return delegate;
    }

    public void addElement(Object element) {
        // Appends by inserting at index getSize.
        insertElement(element, getSize());
    }

    public void insertElement(Object element, int index) {
        // Edits the backing list in place, so that list must be modifiable.
        delegate.add(index, element);
        fireIntervalAdded(this, index, index);
    }

    public void removeElement(Object value) {
        final int index = delegate.indexOf(value);
        removeElement(index);
    }

    public void removeElement(int index) {
        delegate.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    public void setDelegateSilently(final List delegate) {
        // Swaps the list without firing events, so listeners are not told of the change.
        this.delegate = delegate;
    }

    public Object getElementAt(final int index) {
        return delegate != null ? delegate.get(index) : null;
    }

    public int getSize() {
        return delegate != null ? delegate.size() : 0;
    }
}
