/*
 * Supplies the editor component for one molecule cell of a table that belongs to a split table.
 * getTableCellEditorComponent turns the table's row and column into a flat cell index and maps it
 * to a molecule index through the view panel's handler. It then loads this canvas with the
 * handler's stored center and painter, creating and storing a painter when none exists. paint
 * redraws the table's grid lines over the canvas. Stopping an edit notifies listeners and then
 * writes the canvas center back to the handler, while cancelling only notifies listeners.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * A {@link TableCellEditor}, which renders a molecule when it is edited.
 */

public class MoleculeCellEditor extends ViewCanvas implements TableCellEditor {

    /**
     * For synchronizing the rendering with the table's scrolling.
     */
    private SplittedTable splittedTable;

    /**
     * Holds the registered CellEditorListeners as class/listener pairs, which the fire methods
     * walk.
     */
    private EventListenerList listenerList = new EventListenerList();
    /**
     * One event object, with this editor as its source, is reused for every notification.
     */
    private ChangeEvent changeEvent = new ChangeEvent(this);

    /**
     * Both this field and inLastColumn are set in getTableCellEditorComponent and read in paint,
     * so they describe the cell edited most recently.
     */
    private Color gridColor;
    private boolean inLastColumn = false;

    public MoleculeCellEditor(ViewPanel vpan, SplittedTable splittedTable) {
	super(vpan);
	this.splittedTable = splittedTable;
    }
    
    /**
     * @ignore
     */
    public void paint(Graphics g0) {
	Dimension dim = getSize();
	super.paint(g0);
	g0.setColor(gridColor);
	// The bottom line sits at height - 1 because pixel rows run from 0 to height - 1.
	g0.drawLine(0, dim.height - 1, dim.width - 1, dim.height - 1);
	// Only the last column gets a right border, so neighbouring cells do not draw the same line
	// twice.
	if (inLastColumn) {
	    g0.drawLine(dim.width - 1, 0, dim.width - 1, dim.height - 1);
	}
    }

    /**
     * @ignore
     */
    public void addCellEditorListener(CellEditorListener l) {
	listenerList.add(CellEditorListener.class, l);
    }

    /**
     * @ignore
     */
    public void removeCellEditorListener(CellEditorListener l) {
	listenerList.remove(CellEditorListener.class, l);
    }

    /**
     * @ignore
     */
    protected void fireEditingStopped() {
	// getListenerList returns a flat array of [class, listener, class, listener, ...], so a
	// matching class entry at i means the listener is at i + 1.
	Object listeners[] = listenerList.getListenerList();
	// Notify the listeners that are interested in this event.
	for (int i = 0; i < listeners.length; ++i) {
	    if (listeners[i] == CellEditorListener.class) {
		((CellEditorListener) listeners[i + 1]).editingStopped(changeEvent);
	    }
	}
    }

    /**
     * @ignore
     */
    protected void fireEditingCanceled() {
	Object listeners[] = listenerList.getListenerList();
	// Notify the listeners that are interested in this event.
	for (int i = 0; i < listeners.length; ++i) {
	    if (listeners[i] == CellEditorListener.class) {
		((CellEditorListener) listeners[i + 1]).editingCanceled(changeEvent);
	    }
	}
    }

    /**
     * @ignore
     */
    public void cancelCellEditing() {
	fireEditingCanceled();
    }

    /**
     * @ignore
     */
    public boolean stopCellEditing() {
	fireEditingStopped();
	// Stores the edited center under the index held by this canvas, so the renderer draws the
	// molecule at its new position after the edit; the edit always reports success.
	viewPanel.getViewHandler().setMolCenter(getCellIndex(), getCenter());
	return true;
    }

    /**
     * @ignore
     */
    public boolean isCellEditable(EventObject event) {
	return true;
    }

    /**
     * @ignore
     */
    public boolean shouldSelectCell(EventObject event) {
	return true;
    }

    /**
     * @ignore
     */
    public Object getCellEditorValue() {
	return getDocument();
    }

    /**
     * @ignore
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int vColIndex) {
	int partIndex = splittedTable.getPartIndex(table);
	int columnModelIndex = table.getColumnModel().getColumn(vColIndex).getModelIndex();
	// Worked example: a part starting at 0, 3 columns per row, row 2 and model column 1 give 0 + 2
	// * 3 + 1 = 7.
	int cellIndex = splittedTable.getStartColumn(partIndex) + rowIndex * splittedTable.getColumnCount() + columnModelIndex;
	// A value of any other type is edited as a null document.
	MDocument document = (value instanceof MDocument) ? (MDocument) value : null;

	initCellRendering();
	ViewHandler viewHandler = viewPanel.getViewHandler();
	int moleculeIndex = viewHandler.molCellIndexFromCellIndex(cellIndex);
	setCenter(viewHandler.getMolCenter(moleculeIndex));

	MolPainter molPainter = viewHandler.getMolPainter(moleculeIndex);
	// The painter is stored in the handler so that later edits and renders of this molecule reuse
	// it.
	if (molPainter == null) {
	    molPainter = viewPanel.createMolPainter(document);
	    viewHandler.setMolPainter(moleculeIndex, molPainter);
	}

        viewPanel.setSelectedCellIndex(moleculeIndex);
	viewPanel.setWinmode(0, moleculeIndex);
	// Editing is disabled while the handler reports a frame for this molecule.
	setEnabled(viewHandler.getFrame(moleculeIndex) == null);
	setDocument(document, molPainter, moleculeIndex);

	gridColor = table.getGridColor();
	// The model index is compared with the view's column count to decide whether the right border
	// is drawn.
	inLastColumn = columnModelIndex == table.getColumnCount() - 1;

	return this;
    }
}
