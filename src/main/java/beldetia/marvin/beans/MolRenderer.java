package beldetia.marvin.beans;

import beldetia.marvin.MolPrinter;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * One instance is shared by every cell of a table: each call to getTableCellRendererComponent
 * overwrites the molecule and colours, so all per-cell state must be set there before painting.
 */
public class MolRenderer extends JPanel implements TableCellRenderer {
	private static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	private MolPrinter printer;

	/**
	 * Get a MolRenderer.
	 */

	public MolRenderer() {
		super();
		setOpaque(true);
		printer = new MolPrinter();
	}

	/**
	 * Get the Component displaying the cell content.
	 */

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		setBackgroundColor(table, isSelected, hasFocus, row, column);
		setBorder(table, isSelected, hasFocus, row, column);
		// The cell value must be a Molecule or this cast throws ClassCastException.
		printer.setMol((Molecule) value);
		return this;
	}

	/**
	 * Scale the molecule to fit the panel (up to a maximum scale) and paint it.
	 */

	public void paintComponent(Graphics g) {
		double scale;
		Dimension size;

		size = this.getSize();
		scale = printer.maxScale(size);
		// Caps the zoom at 28 so small molecules in large cells are not blown up; larger scales
		// are only limited by what fits the panel size.
		if (scale > 28) scale = 28;
		printer.setScale(scale);

		printer.paint((Graphics2D)g, size);
	}
	
	/**
	 * Set the cell background color.
	 *
	 * @param table the actual table.
	 * @param isSelected true, if the cell is selected.
	 * @param hasFocus true, if the cell has the focus.
	 * @param row the cell's actual row.
	 * @param column the cell's actual column.
	 */

	protected void setBackgroundColor(JTable table, boolean isSelected,
			boolean hasFocus, int row, int column) {

		super.setBackground(isSelected ? table.getSelectionBackground() :
			table.getBackground());
		// The printer paints its own background, so it must get the same colour as the panel or
		// selection highlighting would not show behind the molecule.
		printer.setBackgroundColor(isSelected ?
				table.getSelectionBackground() :
			table.getBackground());
	}

	/**
	 * Set the cell border.
	 *
	 * @param table the actual table.
	 * @param isSelected true, if the cell is selected.
	 * @param hasFocus true, if the cell has the focus.
	 * @param row the cell's actual row.
	 * @param column the cell's actual column.
	 */

	protected void setBorder(JTable table, boolean isSelected,
			boolean hasFocus, int row, int column) {

		if (hasFocus) {
			// A focused editable cell gets the look and feel focus colours, which override the
			// background set just before.
			setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			if (table.isCellEditable(row, column)) {
				setForeground(UIManager.getColor("Table.focusCellForeground"));
				setBackground(UIManager.getColor("Table.focusCellBackground"));
			}
		} else setBorder(noFocusBorder);
	}

}
