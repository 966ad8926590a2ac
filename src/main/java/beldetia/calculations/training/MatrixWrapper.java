package beldetia.calculations.training;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This class is responsible to handle a descriptor matrix which excludes some elements.
 */
public class MatrixWrapper implements DescriptorMatrix {

	/**
	 * This field holds a reference to the wrapped matrix.
	 */
	private DescriptorMatrix matrix;

	/**
	 * This field represents a list of row indexes which must be excluded from the data matrix.
	 */
	private ArrayList<Integer> excludedRows;

	/**
	 * This constant represents the error message.
	 */
	private static final String errorMessage = "Matrix can't be modified.";

	/**
	 * The class constructor.
	 */
	public MatrixWrapper (DescriptorMatrix matrix) {
		this.excludedRows = new ArrayList<Integer> ();
		this.matrix = matrix;
	}

	// inherit docs
	public boolean insertRow(int rowIndex, double[] rowValues) {
		throw new IllegalStateException (errorMessage);
	}

	// inherit docs
	public double[] removeRow(int rowIndex) throws IndexOutOfBoundsException {
		throw new IllegalStateException (errorMessage);
	}

	// inherit docs
	public double[] getRow(int rowIndex) throws IndexOutOfBoundsException {
		// Maps a visible index to the underlying row; for example with rows 1 and 3 excluded,
		// visible 0,1,2 map to 0,2,4.
		int index = rowIndex;
		int i = 0;
		// skip every excluded row up to the shifted index (the list is kept sorted)
		while (i < excludedRows.size() && excludedRows.get(i) <= index) {
			index++;
			i++;
		}
		return matrix.getRow(index);
	}

	// inherit docs
	public double getValueAt(int rowIndex, int columnIndex) throws IndexOutOfBoundsException {
		return getRow(rowIndex)[columnIndex];
	}

	// inherit docs
	public void setValueAt(int rowIndex, int columnIndex, double value) throws IndexOutOfBoundsException {
		throw new IllegalStateException (errorMessage);
	}

	// inherit docs
	public int getColumnCount() {
		return matrix.getColumnCount();
	}

	// inherit docs
	public int getRowCount() {
		// Assumes every excluded index is a real row of the wrapped matrix; otherwise the count is
		// too small.
		return matrix.getRowCount() - excludedRows.size();
	}

	// inherit docs
	public void transpose() {
		throw new IllegalStateException (errorMessage);
	}

	/**
	 * A true state includes the row and a false state excludes it; duplicates are ignored and the
	 * list is kept sorted for getRow.
	 */
	public void setState (int row, boolean state) {
		if (state) {
			// Boxing makes this remove the value rather than the element at that position.
			excludedRows.remove (new Integer (row));
		} else {
			if (!excludedRows.contains (row)) {
				excludedRows.add (row);
				Collections.sort (excludedRows);
			}
		}
	}

	/**
	 * Returns the live list, so outside edits skip the duplicate check and the sorting.
	 */
	public ArrayList<Integer> getExcludedRowIndexes () {
		return excludedRows;
	}
}
