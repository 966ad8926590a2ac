package beldetia.calculations.training;

/**
 * A matrix of descriptor values: one row for each training example, one column for each
 * descriptor.
 */
public interface DescriptorMatrix {

	/**
	 * Returns the number of columns.
	 */
	int getColumnCount();

	/**
	 * Returns the number of rows.
	 */
	int getRowCount();

	/**
	 * Returns a row.
	 * @param rowIndex the row index
	 */
	double[] getRow(int rowIndex) throws IndexOutOfBoundsException;

	/**
	 * Returns an element.
	 */
	double getValueAt(int rowIndex, int columnIndex) throws IndexOutOfBoundsException;

	/**
	 * Sets an element.
	 */
	void setValueAt(int rowIndex, int columnIndex, double value) throws IndexOutOfBoundsException;

	/**
	 * Inserts a row.
	 * @param rowIndex the index of the new row
	 * @param rowValues the values, one for each column
	 * @return true if the row was inserted
	 */
	boolean insertRow(int rowIndex, double[] rowValues);

	/**
	 * Removes a row.
	 * @return the removed row
	 */
	double[] removeRow(int rowIndex) throws IndexOutOfBoundsException;

	/**
	 * Swaps the rows and the columns.
	 */
	void transpose();
}
