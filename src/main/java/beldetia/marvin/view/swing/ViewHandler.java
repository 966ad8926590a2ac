/*
 * Defines the shared base for view handlers, which connect a view panel to document storage, a
 * record fetcher and the cells that paint molecules. Most behaviour is left to subclasses as
 * abstract hooks for records, painters, windows, scrolling and cell selection. Optional features
 * have defaults that do nothing or return null, false, 0 or -1. The concrete logic here derives
 * the shown record count from storage and fetcher, maps a flat molecule-cell index to a row and
 * document slot, passes the debug flag on to the scheduler, and marks a storage entry fixed when
 * certain editor windows close.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.io.Serializable;

import javax.swing.AbstractButton;

public abstract class ViewHandler implements Serializable {

	/**
	 * Visible-document tracker kept only so subclasses and callers can get and set it; nothing in
	 * this class reads it.
	 */
	private VisibleDocuments visibleDocs;
	private boolean debug = false;

	public abstract String getNameAndArgs();
	protected abstract void destruct();

	protected abstract void init(ViewPanel viewPanel, Window parentWin);
	protected abstract void setMarvinCursor();
	protected abstract void initTransientC();
	public abstract boolean isIncrementable();

	protected boolean getDebug()
	{
		return debug;
	}
	protected void setDebug(boolean debug)
	{
		this.debug = debug;
		// The scheduler comes from the record fetcher, so getRecordFetcher must not return null
		// here; a null scheduler just skips passing the flag on.
		SequentialScheduler s = getScheduler();
		if (s != null)
			s.setDebug(debug);
	}
	public abstract MDocStorage getStorage();
	public abstract CellFiller getCellFiller();
	public SequentialScheduler getScheduler()
	{
		return getRecordFetcher().getScheduler();
	}
	public abstract RecordFetcher getRecordFetcher();
	public abstract int getColumnCount();
	public abstract int getNumRecordsInARow();
    /**
     * The count is the smaller of the records the fetcher has reached and the records the storage
     * can hold, both measured from the storage offset; with no storage it is 0.
     */
    public int getNumRecords()
	{
		MDocStorage ds = getStorage();
		if (ds != null) {
			MDocSource mds = ds.getDocSource();
			int o = ds.getOffset();
			int s = ds.getSize();
			// When a document source is present, its maximum record count minus the offset
			// replaces the storage size; for example a maximum of 100 and an offset of 10 give 90,
			// and a fetcher end index of 50 then gives min(40, 90) = 40.
			if (mds != null) {
				s = mds.getRecordCountMax() - o;
			}
		    // size of the documents list relative to the stored source,
			// limited to the records fetched by the record fetcher
			return Math.min(getRecordFetcher().getEndRecordIndex() - o, s);
		}
		return 0;
	}
	protected abstract void setNumRecords(int numRecords);
    protected abstract void storageSizeChanged(int start, int diff);
    protected abstract void storageSizeFinalized(int totalDiff);
	public abstract int getNumMoleculesInRecord();
	public abstract String[] readTextFieldValues(int rowIndex, String[] fields);
	protected abstract void setMainDocumentInRecord(int rowIndex, MDocument mainDocument);
	protected abstract void initMainDocumentInRecord(int rowIndex, boolean inEDT);
	protected abstract void setDocument(int rowIndex, int docIndex, MDocument doc);
	protected abstract MDocument getCachedDocument(int rowIndex, int docIndex);
	public abstract MolPainter getMolPainter(int index);
	protected abstract void setMolPainter(int rowIndex, int docIndex, MolPainter mp);
    /**
     * Splits a flat molecule-cell index into a row and a document slot within that row; with 3
     * molecules per record, index 7 and a row of 2 give slot 7 - 2*3 = 1.
     */
    public final void setMolPainter(int index, MolPainter mp)
	{
        int row = recordIndexFromMolCellIndex(index);
        setMolPainter(row, index - row * getNumMoleculesInRecord(), mp);
	}
	public abstract void setMolCenter(int crdSetIndex, DPoint3 molCenter);
 public abstract DPoint3 getMolCenter(int aCrdSetIndex);
	protected abstract void molLoaded(MDocument doc, int rowIndex);
	protected abstract void setValueAt(Object value, int row, String fieldName);
	public abstract void setAtomSetSeq(int atomSetIndex, int atomSet, int seq);
	public abstract void setBondSetSeq(int i, int index, int seq, int atomSet);
	public abstract void setBondSetSeqAll(int bsIndex, int aPaintSeq);
    protected abstract void setWinScale(double scaleFactor);
	protected abstract void setWinScale(int aColumn, double aScaleFactor);
	protected abstract void setDetachable(boolean detachable);
	protected abstract void setWinmode(int cellIndex, int newmode);
	public abstract Window getFrame(int index);
	protected abstract void updateRecord(int rowIndex);
	protected abstract void repaintMolComponent(int rowIndex);
	protected abstract void repaintMols();
	protected abstract void repaintText();
    protected abstract void setVisibleSize(int rows, int cols);
	public abstract void setAnimated(int rowIndex, boolean animationEnabled);
	public abstract ViewCanvas getCanvas(int index);
	/**
	 * Default does nothing; subclasses that can turn their table contents on and off override it.
	 */
	protected void setTableContentsEnabled(boolean en) {}
	public VisibleDocuments getVisibleDocs() {
				return visibleDocs;
	}
	public void setVisibleDocs(VisibleDocuments aVisibleDocs) {
				this.visibleDocs = aVisibleDocs;
	}
	public abstract void updateVisibleCells(int fetchSteps);

	protected abstract void removeCellFromPanel(int row);
    protected abstract void addCanvasAgain(int row, int row_visible);
    public abstract int getVisibleRows();
	public abstract int getVisibleCols();
	/**
	 * The default -1 means the handler does no mapping between absolute and visible cell indices.
	 */
	public int getVisibleCellIndex(int index)
	{
		return -1;
	}
	public int getAbsoluteCellIndex(int cellIndex)
	{
		return -1;
	}

    /**
     * The methods from here to the button lookups are optional per-cell features; by default
     * setters do nothing and getters return null, false or -1.
     */
    public void setBorderWidth(int width) {}
	public String getL(int cellIndex) { return null; }
	public void setL(int cellIndex, String l) {}
	public abstract void setRecordIDBackground(int cellIndex, Color c);
	public abstract void setRecordIDForeground(int cellIndex, Color c);
	public void setActionB(int cellIndex, String actionB) {}
	public void setActionC(int cellIndex, String actionCstr) {}
	public boolean getC(int cellIndex) { return false; }
	public void setC(int cellIndex, boolean c) {}
	public String getT(int cellIndex) { return null; }
	public void setT(int cellIndex, String t) {}
	public AbstractButton getVisibleButtonB(int cellIndex) { return null; }
	public AbstractButton getVisibleButtonC(int cellIndex) { return null; }
	public int indexOfButtonC(AbstractButton c) { return -1; }
	public int indexOfButtonB(AbstractButton b) { return -1; }
	public void unsetWinmode(int oldCursorRow, MolPainter mp, double aScaleFactor) {}
	protected void setVisibleCell(int absIndex) {}
	public void setVisibleCanvas(MolPainterCommon component, int absIndex, int visIndex) {}
	abstract protected void visibleCells(boolean enabled);
	abstract protected void keyPressed(int keyCode);
	protected void mouseReleasedOver(MolButton over) {}
    public abstract int getTopLeft();
	public abstract void setTopLeft(int topLeft);
	public abstract int getScrollBarRowIncrement();
	public abstract void setScrollBarsValue(int maxRows, int totalRowCount);
	public abstract int[] getScrollBarsMax();
	public abstract void setScrollBarsMax(int numCol, int preferredRowCount);
	public void setVerticalScrollBarMaximum(int v) {}
	/**
	 * A new {-1, -1} array on each call signals that the handler reports no scroll bar minimum or
	 * value.
	 */
	public  int[] getScrollBarsMin() {
		return new int[] {-1, -1};
	}
	public  int[] getScrollBarsValue() {
		return new int[] {-1, -1};
	}
	public abstract boolean setSelectedCellIndex(int index);
	public abstract void unselectMoleculeCell(int index);
	public abstract int molCellIndexFromCellIndex(int selectedCellIndex);
	public abstract int recordIndexFromCellIndex(int index);
	public abstract int recordIndexFromMolCellIndex(int index);
	public abstract String fieldKeyFromMolCellIndex(int col);
	public abstract int rowFromRecordIndex(int recordIndex);
	/**
	 * Default of 0 cells for handlers that do not keep a cell count.
	 */
	public int getCellCount()
	{
		return 0;
	}
	/**
	 * -1 signals that no best scale is computed by default.
	 */
	public double getBestTabScale(int width, int height)
	{
		return -1;
	}
	/**
	 * Detaches the canvas from its listeners so it can be discarded.
	 */
	protected static void destroyViewCanvas(ViewCanvas cv) {
		cv.removeFromListeners();
	}
	/**
	 * Acts only on "windowClosing" events whose source is the given component; other events and
	 * sources are ignored.
	 */
	protected void handlePropertyChange(PropertyChangeEvent event, Component comp) {
      String propName = event.getPropertyName();
		Object newValue = event.getNewValue();
		if( event.getSource() == comp ) {
	      if( propName.equals("windowClosing") )
			{
            // The window name ends in a cell index after a known prefix: "sketchInView" is 12
            // characters and "EditMolfileFrame-import" is 23, so "sketchInView5" yields 5.
            String s1 = newValue.toString();
            try {
					int cind = -1;
               if (s1.startsWith("sketchInView"))
						cind = Integer.parseInt(s1.substring(12));
               else
						if (s1.startsWith("EditMolfileFrame-import"))
							cind = Integer.parseInt(s1.substring(23));
               // Any other prefix leaves the index at -1 and nothing is marked; a suffix that is
               // not a number throws NumberFormatException, which is caught and likewise leaves
               // storage untouched.
               if (cind >= 0)
						getStorage().setFixed(cind);
            } catch (NumberFormatException e) {
	         }
			}
		}
	}

	/**
	 * Returns the name of the print provider class which supports multipage sheet printouts.
	 *
	 * @return The name of the print provider class with multipage printout support, or <code>null</code>.
	 */
	public abstract String getMultiPageSupportedPrintProviderClassName();

}
