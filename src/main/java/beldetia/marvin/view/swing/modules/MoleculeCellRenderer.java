/*
 * Renders molecule cells of a split table. update maps the table position to a molecule index in
 * the same way as the editor. It then picks the animated canvas registered for that molecule
 * through setAnimated, or else the one shared default canvas. The chosen canvas gets the handler's
 * center and painter and is wrapped in a new panel that paints the grid lines. Animated canvases
 * sit in an array that is rebuilt one element larger or smaller on each add or removal.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A {@link TableCellRenderer}, which renders a molecule in
 * a cell of a {@link javax.swing.JTable}. 
 */
public class MoleculeCellRenderer implements TableCellRenderer {

    private ViewPanel viewPanel;
    private SplittedTable splittedTable;

    /**
     * Default rendering by ViewCanvas.
     */
    private ViewCanvas defaultCanvas;

    /**
     * Special cell renderings.
     */
    private ViewCanvas[] animatedCanvases;

    public MoleculeCellRenderer(ViewPanel vpan, SplittedTable splittedTable) {
	defaultCanvas = new ViewCanvas(vpan);
	this.viewPanel = vpan;
	this.splittedTable = splittedTable;
	animatedCanvases = new ViewCanvas[0];
    }

    /**
     * Declare that a cell renderer is animated, or not.
     */
    public void setAnimated(int i, boolean animated) {
	// A search for i comes first; when i is present and animated is true, nothing changes.
	int m = animatedCanvases.length;
	for (int j = 0; j < m; j++) {
	    if (animatedCanvases[j].getCellIndex() == i) {
		if (animated) {
		    return;  // nothing to do
		}
		// Removal copies the elements around j; for example, [a, b, c] with j = 1 becomes [a, c].
		ViewCanvas[] a = new ViewCanvas[m - 1];
		System.arraycopy(animatedCanvases, 0, a, 0, j);
		System.arraycopy(animatedCanvases, j+1, a, j, m - j - 1);
		animatedCanvases = a;
		break;
	    }
	}
	// Reached only when i was absent or has just been removed with animated false, so each index
	// has at most one canvas. The new canvas starts with no document and a painter of its own
	// built on the panel's shared painterCommon.
	if (animated) {
	    ViewCanvas[] a = new ViewCanvas[m + 1];
	    System.arraycopy(animatedCanvases, 0, a, 0, m);
	    a[m] = new ViewCanvas(viewPanel);
	    a[m].setDocument(null, new MolPainter(viewPanel.painterCommon), i);
	    animatedCanvases = a;
	}
    }

    /**
     * Get animated rendered.
     */
    public ViewCanvas getAnimatedCanvas(int i) {
	// A linear search that returns null when no animated canvas exists for i.
	for (int j = 0; j < animatedCanvases.length; j++) {
	    ViewCanvas canvas = animatedCanvases[j];
	    if (canvas.getCellIndex() == i) {
		return canvas;
	    }
	}
	return null;
    }

    JComponent update(final JTable table, Object value, int rowIndex, int vColIndex, boolean hasFocus) {
	int partIndex = splittedTable.getPartIndex(table);
	int columnModelIndex = table.getColumnModel().getColumn(vColIndex).getModelIndex();
	int cellIndex = splittedTable.getStartColumn(partIndex) + rowIndex * splittedTable.getColumnCount() + columnModelIndex;

	ViewHandler viewHandler = viewPanel.getViewHandler();
	int moleculeIndex = viewHandler.molCellIndexFromCellIndex(cellIndex);
	ViewCanvas canvas = getAnimatedCanvas(moleculeIndex);
	// The default canvas is shared by every cell that is not animated and is reconfigured on each
	// call, so it shows only the most recently rendered cell.
	if (canvas == null) {
	    canvas = defaultCanvas;
	}

	canvas.initCellRendering();
	// The selection background is used only for the focused cell; other cells pass null.
	canvas.setMolbg(hasFocus ? table.getSelectionBackground() : null);
	canvas.setCenter(viewHandler.getMolCenter(moleculeIndex));

	MolPainter molPainter = viewHandler.getMolPainter(moleculeIndex);
	// A value that is neither null nor an MDocument leaves the canvas's previous document in
	// place.
	if (value == null) {
	    canvas.setDocument(null, molPainter, moleculeIndex);
	} else if (value instanceof MDocument) {
	    canvas.setDocument((MDocument) value, molPainter, moleculeIndex);
	}

	// The canvas's window action is enabled only while the view panel is detachable.
	canvas.getWindowAction().setEnabled(viewPanel.isDetachable());

	final boolean inLastColumn = columnModelIndex == table.getColumnCount() - 1;

	// A new panel is built on every call, and adding the canvas to it takes the canvas out of the
	// panel from the previous call.
	final JPanel p = new JPanel() {
		public void paint(Graphics g0) {
		    Dimension dim = getSize();
		    super.paint(g0);
		    g0.setColor(table.getGridColor());
		    g0.drawLine(0, dim.height - 1, dim.width - 1, dim.height - 1);
		    if (inLastColumn) {
			g0.drawLine(dim.width - 1, 0, dim.width - 1, dim.height - 1);
		    }
		}
	    };
	p.setLayout(new GridLayout(1, 1));
	p.add(canvas);
	return p;
    }

    /**
     * @return A new panel holding the ViewCanvas that renders the cell.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex) {
	return update(table, value, rowIndex, vColIndex, hasFocus);
    }

}
