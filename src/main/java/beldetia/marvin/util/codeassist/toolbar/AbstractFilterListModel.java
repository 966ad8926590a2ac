package beldetia.marvin.util.codeassist.toolbar;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * List model that holds all its elements but shows only those that pass the filter of the
 * subclass. {@link #filter()} applies the filter again, for example after the filter text
 * changed.
 */
public abstract class AbstractFilterListModel extends AbstractListModel {
    private static final long serialVersionUID = 1L;

    private final List<Object> elements = new ArrayList<Object>();
    private final List<Object> shown = new ArrayList<Object>();

    /**
     * Tells whether the element is shown.
     * @param o the element
     * @return true if the element passes the filter
     */
    protected abstract boolean filter(Object o);

    /**
     * Adds an element at the end; it is shown if it passes the filter.
     * @param o the element
     */
    public void addElement(Object o) {
        elements.add(o);
        if (filter(o)) {
            shown.add(o);
            // Appending keeps shown in element order, since a new element comes after all earlier
            // ones.
            fireIntervalAdded(this, shown.size() - 1, shown.size() - 1);
        }
    }

    /**
     * Applies the filter to all elements again.
     */
    public void filter() {
        // Removal of the whole old range is reported before the new range is added. Each event is
        // skipped when its range is empty, because an interval needs at least one index.
        int oldSize = shown.size();
        shown.clear();
        if (oldSize > 0) {
            fireIntervalRemoved(this, 0, oldSize - 1);
        }
        for (Object o : elements) {
            if (filter(o)) {
                shown.add(o);
            }
        }
        if (!shown.isEmpty()) {
            fireIntervalAdded(this, 0, shown.size() - 1);
        }
    }

    public int getSize() {
        return shown.size();
    }

    public Object getElementAt(int index) {
        return shown.get(index);
    }
}
