package beldetia.marvin.uif.util.swing;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * AbstractTableAdapter adapts a ListModel to the TableModel
 * interface, delegating all method calls to a ListModel instance.
 * You should subclass this class if you intend to provide a
 * TableModel interface to a ListModel.
 */
public abstract class AbstractTableAdapter
    extends AbstractTableModel implements TableModel {

    private ListModel delegate;
    private String[] columnNames;

    /**
     * Creates a new AbstractTableAdapter instance. The ListModel instance
     * passed as <pre>delegate</pre> should contain objects that can be
     * passed explicitly to the methods of this class.
     *
     * @param delegate ListModel instance delegated in all calls from this
     * class.
     */
    public AbstractTableAdapter(ListModel delegate) {
	this(delegate, null);
    }

    /**
     * Creates a new AbstractTableAdapter instance. The ListModel instance
     * passed as <pre>delegate</pre> should contain objects that can be
     * passed explicitly to the methods of this class. The additional
     * parameter <pre>columnNames</pre> set the column names of the table.
     *
     * @param delegate ListModel instance delegated in all calls from this
     * class.
     */
    public AbstractTableAdapter(ListModel delegate, String[] columnNames) {
	this.delegate = delegate;
	// The array is cloned, so later changes to the caller's array cannot change the column
	// headers.
	this.columnNames = columnNames == null ? null : columnNames.clone();
	// The listener is never removed, so the delegate keeps this adapter reachable for as long as
	// the delegate itself lives.
	delegate.addListDataListener(new ListChangeHandler());
    }

    public int getRowCount() {
	return delegate.getSize();
    }

    public int getColumnCount() {
	// A null columnNames array, as from the one-argument constructor, throws NullPointerException
	// here, so a subclass using that constructor must override this method and getColumnName.
	return columnNames.length;
    }

    public String getColumnName(int column) {
	return columnNames[column];
    }

    protected Object getRow(int row) {
	return delegate.getElementAt(row);
    }

    private class ListChangeHandler
	implements ListDataListener {

        public void contentsChanged(ListDataEvent e) {
	    // ListDataEvent indices map one to one onto table rows, because each list element is one
	    // table row.
	    fireTableRowsUpdated(e.getIndex0(), e.getIndex1());
	}

        public void intervalAdded(ListDataEvent e) {
	    fireTableRowsInserted(e.getIndex0(), e.getIndex1());
	}

        public void intervalRemoved(ListDataEvent e) {
	    fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
	}
    }
}
