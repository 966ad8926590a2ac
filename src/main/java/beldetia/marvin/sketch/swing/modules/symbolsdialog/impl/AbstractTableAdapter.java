package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import javax.swing.table.AbstractTableModel;

/**
 * Provides skeletal methods to transform a list of object to table model.
 * 
 *
 */
abstract class AbstractTableAdapter extends AbstractTableModel {

    private final int columnCount;
    
    private final Class<?> clazz;

    public AbstractTableAdapter(int columnCount, Class<?> clazz) {
        this.columnCount = columnCount;
        this.clazz = clazz;
    }

    /**
     * Returns the size of the list which is transformed into the table model.
     * 
     * @return the size of the list which is transformed into the table model
     */
    protected abstract int getListSize();

    /**
     * Returns the object at index {@code i} of the list which is transformed 
     * into the table model.
     * 
     * @return the object at index {@code i} of the list which is transformed 
     * into the table model
     */
    protected abstract Object get(int i);

    /**
     * Rows are the ceiling of list size over column count, e.g. 13 items in 6 columns give 3 rows,
     * the last holding one item. An empty list gives 0 rows.
     */
    @Override
    public int getRowCount() {
        return getListSize() == 0 
                ? 0
                : (getListSize() - 1) / getColumnCount() + 1; 
    }

    @Override
    public int getColumnCount() {
        return columnCount;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return clazz;
    }

    /**
     * Calculates the table row of a list element from its index.
     * 
     * @param row the index of the list element
     * 
     * @return the table row, or -1 if the index is out of range
     */
    public int toModelRow(int row) {
        // Maps a list index to its grid row, e.g. index 13 with 6 columns lands in row 2.
        return isInRange(row)
                ? row / getColumnCount()
                : -1;
    }
    
    /**
     * Calculates the table column of a list element from its index.
     * 
     * @param column the index of the list element
     * 
     * @return the table column, or -1 if the index is out of range
     */
    public int toModelColumn(int column) {
        // Maps a list index to its grid column, e.g. index 13 with 6 columns lands in column 1.
        return isInRange(column)
                ? column % getColumnCount()
                : -1;
    }

    private boolean isInRange(int i) {
        return 0 <= i && i < getListSize();
    }

    /**
     * Cells past the end of the list in the last row return null, so the renderer must accept null
     * values.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        int index = rowIndex * getColumnCount() + columnIndex;
        
        return index < getListSize() ? get(index) : null;
    }
}
