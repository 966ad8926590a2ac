package beldetia.calculations.training;

import java.util.ArrayList;

/**
 * An implementation of a matrix that is backed by an explicit ArrayList of rows (double[]).
 * Transposing this matrix does not increase the size of the datamodel.
 *
 */

public class FullMatrix implements DescriptorMatrix {

	/**
	 * Rows are held by reference, so changes a caller makes to an inserted or returned array show
	 * up in the matrix.
	 */
	private ArrayList<double[]> rows;
	private int columnCount, rowCount;

	public FullMatrix(int columnCount) {
		this.columnCount = columnCount;
		this.rowCount = 0;
		rows = new ArrayList<double[]>();
	}

	/**
	 * The row count is set up front, and every row is created as a zero-filled array of
	 * columnCount values.
	 */
	public FullMatrix(int rowCount, int columnCount) {
		this.columnCount = columnCount;
		this.rowCount = rowCount;
		rows = new ArrayList<double[]>(rowCount);
		for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			rows.add(new double[columnCount]);
		}
	}
	
	// inherit docs
	public int getColumnCount() {
		return columnCount;
	}

	// inherit docs
	public double[] getRow(int rowIndex) throws IndexOutOfBoundsException {
		return rows.get(rowIndex);
	}

	// inherit docs
	public int getRowCount() {
		return rowCount;
	}

	// inherit docs
	public double getValueAt(int rowIndex, int columnIndex) throws IndexOutOfBoundsException {
		return rows.get(rowIndex)[columnIndex];
	}

	// inherit docs
	public boolean insertRow(int rowIndex, double[] rowValues) {
		// A row whose length differs from the column count is rejected without being stored.
		if (rowValues.length != columnCount) return false;
		// An index outside 0..rowCount appends the row at the end instead of throwing.
		if (rowIndex < 0 || rowIndex > rowCount) rowIndex = rowCount;
		rows.add(rowIndex, rowValues);
		++rowCount;
		return true;
	}

	// inherit docs
	public double[] removeRow(int rowIndex) throws IndexOutOfBoundsException {
		double[] result = rows.remove(rowIndex);
		--rowCount;
		return result;
	}

	// inherit docs
	public void setValueAt(int rowIndex, int columnIndex, double value) throws IndexOutOfBoundsException {
		rows.get(rowIndex)[columnIndex] = value;
	}

	public void transpose() {
		// Builds a new row for every old column, so for example a 3x2 matrix becomes 2 rows of
		// length 3; the old row arrays are dropped.
		ArrayList<double[]> newRows = new ArrayList<double[]>(columnCount);
		for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
			newRows.add(columnIndex, new double[rowCount]);
			for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
				newRows.get(columnIndex)[rowIndex] = rows.get(rowIndex)[columnIndex];
			}
		}
		rows = newRows;

		// The counts are swapped only after the data has been copied, because the copy loops read
		// the old counts.
		int i = columnCount;
		columnCount = rowCount;
		rowCount = i;
	}

	public String toString () {
		StringBuffer result = new StringBuffer ();
		for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
			for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
				result.append (rows.get(rowIndex)[columnIndex] + "\t");
			}
			result.append ("\n");
		}
		return result.toString();
	}
}
