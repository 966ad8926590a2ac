/*
 * Presents the records of an MDocStorage as rows of a two-part table. The constructor parses the
 * column spec into parallel type and key lists, and init builds the SplittedTable, renderers,
 * editors and mouse handling inside the view panel. Cell values are read on demand from the
 * storage's cache, and when a document source backs the storage, scrolling the moving part makes
 * the RecordFetcher load the rows in view. Most callbacks that report storage changes post a table
 * refresh to the event thread. Index conversions link three numberings: table cells (row times
 * column count plus column), structure cells (row times structure columns plus the structure's
 * order) and records, one per row.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.RecordFetcher;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * The spreadsheet view of a view panel: a record a row, its columns given after the name in the
 * "viewHandler" parameter, comma separated: "#" the record number, "M" the structure, "M:field"
 * a structure field, "T:field" a data field ($MolName, $GenName and $SMILES for the name, the
 * generated name and the SMILES), and "|" after the columns that stay in place when the others
 * scroll. Structures are drawn in their cells; records of a document source are fetched as they
 * come into view. Parameters "rowheight", "columnwidth" and "columnwidths" size the cells.
 */
public class SpreadsheetView extends ViewHandler {
    private static final long serialVersionUID = 1L;

    /**
     * The raw column spec, kept so getNameAndArgs can rebuild the name; null means the default
     * spec "#,M" is used.
     */
    private final String args;
    private final MDocStorage storage;
    private final RecordFetcher fetcher;
    private final CellFiller cellFiller;
    /**
     * Type character of each column, parallel to keys; a column's position in both lists is its
     * model column.
     */
    private final List<Character> types = new ArrayList<Character>();
    /**
     * Field key of each column, null when the entry is shorter than three characters, such as a
     * bare "M" or "#".
     */
    private final List<String> keys = new ArrayList<String>();
    /** The column of each structure column, in order. */
    private final List<Integer> molColumns = new ArrayList<Integer>();
    /**
     * Number of leading columns in the fixed part, set to the column count reached when "|" is
     * read; 0 leaves every column in the moving part.
     */
    private int split;
    /**
     * The panel, window, table and model are rebuilt by init and are not kept when the view is
     * serialized.
     */
    private transient ViewPanel viewPanel;
    private transient Window parentWin;
    private transient SplittedTable table;
    private transient Model model;
    /**
     * Painters keyed by structure cell index (row times structure columns plus the structure's
     * order), as setMolPainter computes it.
     */
    private final Map<Integer, MolPainter> painters = new HashMap<Integer, MolPainter>();
    private final Map<Integer, DPoint3> centers = new HashMap<Integer, DPoint3>();
    /**
     * Open detached structure windows keyed by structure cell index; an entry blocks a second
     * window for the same cell until setWinmode with mode 0 removes it.
     */
    private final Map<Integer, CallbackIface> frames = new HashMap<Integer, CallbackIface>();
    private boolean detachable = true;
    /**
     * Rows whose structure columns show nothing while their record is edited elsewhere; see
     * removeCellFromPanel.
     */
    private final java.util.Set<Integer> removed = new java.util.HashSet<Integer>();
    /**
     * Record number colors per record index: slot 0 is the background, slot 1 the foreground, and
     * either may be null for the table default.
     */
    private final Map<Integer, Color[]> idColors = new HashMap<Integer, Color[]>();
    /**
     * One renderer shared by the structure columns of both parts; init replaces it each time it
     * runs.
     */
    private transient MoleculeCellRenderer renderer;

    /**
     * Creates the view, as the view panel loads it by name.
     * @param args the columns
     * @param storage the records
     * @param scheduler the scheduler of the record fetcher, or null for a new one
     * @param endRecordIndex the record the fetcher stops at
     */
    public SpreadsheetView(String args, MDocStorage storage, SequentialScheduler scheduler, int endRecordIndex) {
        this.args = args;
        this.storage = storage;
        this.fetcher = new RecordFetcher(storage, null, null, scheduler, endRecordIndex);
        this.cellFiller = new CellFiller(this);
        // Example: "#,M,|,T:$MolName" gives types '#','M','T', keys null, null, "$MolName",
        // molColumns [1] and split 2, so the number and structure stay fixed while the name
        // scrolls.
        String spec = args != null ? args : "#,M";
        for (String col : spec.split(",")) {
            col = col.trim();
            // "|" adds no column, and a later "|" overrides an earlier one.
            if (col.equals("|")) {
                split = types.size();
            } else if (col.length() != 0) {
                char t = col.charAt(0);
                // The key starts after the type letter and one separator character, so "T:x" gives
                // "x" while "T:" alone gives null; the separator itself is not checked.
                String key = col.length() > 2 ? EncodingUtil.unescape(col.substring(2)) : null;
                if (t == 'M') {
                    // Recorded before the type is added, so it equals this column's index.
                    molColumns.add(types.size());
                }
                types.add(t);
                keys.add(key);
            }
        }
    }

    public String getNameAndArgs() {
        return args != null ? "SpreadsheetView:" + args : "SpreadsheetView";
    }

    protected void destruct() {
        // Stops pending record reads before the panel drops its components.
        fetcher.cancelPreread();
        if (viewPanel != null) {
            viewPanel.removeAll();
        }
    }

    /** The rows of the records, the columns of the view. */
    private final class Model extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        public int getRowCount() {
            // Clamped at 0 so a negative record count yields an empty table.
            return Math.max(0, getNumRecords());
        }

        public int getColumnCount() {
            return types.size();
        }

        public String getColumnName(int c) {
            char t = types.get(c);
            String k = keys.get(c);
            // A data column with no key is also titled "Structure".
            return t == '#' ? "#" : k != null ? k : "Structure";
        }

        public Class<?> getColumnClass(int c) {
            return types.get(c) == 'M' ? MDocument.class : String.class;
        }

        public boolean isCellEditable(int r, int c) {
            // Only structure cells are editable, which routes them to the MoleculeCellEditor set
            // in init.
            return types.get(c) == 'M';
        }

        public Object getValueAt(int r, int c) {
            char t = types.get(c);
            if (t == '#') {
                return storage.getDocLabel(r, null);
            }
            if (t == 'M') {
                // Rows in removed show an empty structure cell; other rows show only what is
                // cached, so an unfetched record appears empty until the fetcher loads it.
                return removed.contains(r) ? null : storage.getCachedDoc(r, keys.get(c));
            }
            // Data fields come from the record's main document; nothing is shown until it is
            // cached and its main graph is a Molecule.
            MDocument d = storage.getCachedDoc(r, null);
            if (d == null || !(d.getMainMoleculeGraph() instanceof Molecule)) {
                return null;
            }
            MProp[] v = new MProp[1];
            MFieldAccessor acc = storage.getFieldAccessor();
            acc.getFields(r, (Molecule) d.getMainMoleculeGraph(), new String[] {keys.get(c)}, v);
            // A field the record lacks shows as an empty string, while an unloaded record shows
            // null.
            return v[0] != null ? v[0].convertToString() : "";
        }

        /**
         * Writes from the table are dropped; records change through the storage setters of this
         * class.
         */
        public void setValueAt(Object v, int r, int c) {
        }
    }

    protected void init(ViewPanel vp, Window win) {
        viewPanel = vp;
        parentWin = win;
        fetcher.setErrorDisplay(vp.getErrorDisplay());
        // A fresh model and table replace any earlier ones, so init can run again after
        // deserialization cleared them.
        model = new Model();
        table = new SplittedTable(model, split);
        String p;
        // Row height and default column width are 100 pixels unless the parameters give other
        // integers; a value that is not an integer makes parseInt throw.
        int rowHeight = (p = vp.getParameter("rowheight")) != null ? Integer.parseInt(p.trim()) : 100;
        int colWidth = (p = vp.getParameter("columnwidth")) != null ? Integer.parseInt(p.trim()) : 100;
        // Entries of "columnwidths" are matched to model columns by position, across both parts.
        String[] widths = (p = vp.getParameter("columnwidths")) != null && p.trim().length() != 0
                ? p.split(",") : new String[0];
        for (int part = 0; part < table.getPartCount(); ++part) {
            JTable t = table.getPart(part);
            t.setRowHeight(rowHeight);
            // A renderer is made for the first part and reused for the second, so both parts share
            // it.
            if (part == 0 || renderer == null) {
                renderer = new MoleculeCellRenderer(vp, table);
            }
            // Paints record numbers with the per-record colors from idColors; selected rows keep
            // the selection colors.
            javax.swing.table.DefaultTableCellRenderer idRenderer = new javax.swing.table.DefaultTableCellRenderer() {
                private static final long serialVersionUID = 1L;

                public java.awt.Component getTableCellRendererComponent(JTable tb, Object v, boolean sel,
                        boolean focus, int row, int col) {
                    java.awt.Component comp = super.getTableCellRendererComponent(tb, v, sel, focus, row, col);
                    Color[] ic = idColors.get(row);
                    if (!sel) {
                        comp.setBackground(ic != null && ic[0] != null ? ic[0] : tb.getBackground());
                        comp.setForeground(ic != null && ic[1] != null ? ic[1] : tb.getForeground());
                    }
                    return comp;
                }
            };
            for (int c = 0; c < t.getColumnCount(); ++c) {
                // Model column of this part column, needed because each part numbers its columns
                // from 0.
                int mc = table.getStartColumn(part) + c;
                TableColumn col = t.getColumnModel().getColumn(c);
                // Record number columns default to 40 pixels; an entry of "columnwidths" overrides
                // only if it is all digits, so "80,,120" sets columns 0 and 2 and leaves column 1
                // at its default.
                int w = types.get(mc) == '#' ? 40 : colWidth;
                if (mc < widths.length && widths[mc].trim().matches("\\d+")) {
                    w = Integer.parseInt(widths[mc].trim());
                }
                col.setPreferredWidth(w);
                if (types.get(mc) == '#') {
                    col.setCellRenderer(idRenderer);
                }
                if (types.get(mc) == 'M') {
                    col.setCellRenderer(renderer);
                    // Each structure column gets its own editor.
                    col.setCellEditor(new MoleculeCellEditor(vp, table));
                }
            }
            final JTable tt = t;
            t.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    int r = tt.rowAtPoint(e.getPoint());
                    int c = tt.columnAtPoint(e.getPoint());
                    if (r >= 0 && c >= 0) {
                        // Converts the click into a table cell index, then a structure cell index.
                        // Example with types '#','M','T' and split 2: row 4, column 0 of the
                        // moving part is cell 4*3+2+0 = 14, and 14 % 3 = 2 is no structure column,
                        // so record 4's first structure cell 4*1 = 4 is selected; row 4, column 1
                        // of the fixed part is cell 13, structure cell 4, opened on a double
                        // click.
                        int mi = molCellIndexFromCellIndex(r * types.size()
                                + table.getStartColumn(table.getPartIndex(tt)) + c);
                        if (mi < 0) {
                            viewPanel.setSelectedCellIndex(r * getNumMoleculesInRecord());
                        } else if (e.getClickCount() == 2) {
                            viewPanel.doubleClick(mi);
                        }
                    }
                }
            });
        }
        // Any scroll or resize of the viewport requests the rows now in view.
        table.getScrollPane().getViewport().addChangeListener(e -> fetchVisible());
        JProgressBar progressBar = new JProgressBar();
        progressBar.setVisible(false);
        fetcher.setProgressBar(progressBar);
        vp.setLayout(new BorderLayout());
        vp.add(table.getScrollPane(), BorderLayout.CENTER); // first, as printing takes it
        vp.add(progressBar, BorderLayout.SOUTH);
        vp.revalidate();
        // Requests the first screenful without waiting for a scroll.
        fetchVisible();
    }

    private int[] visibleRowRange() {
        // Rows are measured on the moving part, which shares row heights and selection with the
        // fixed part.
        JTable t = table.getPart(1);
        Rectangle r = table.getScrollPane().getViewport().getViewRect();
        int first = t.rowAtPoint(r.getLocation());
        // rowAtPoint gives -1 for a point below the last row.
        int last = t.rowAtPoint(new java.awt.Point(r.x, r.y + r.height - 1));
        int n = model.getRowCount();
        if (first < 0) {
            first = 0;
        }
        if (last < 0) {
            // When the view reaches past the last row, the end is estimated from the viewport
            // height. Example: height 350, row height 100, first 0, 2 rows: min(1, 0 + 3) = 1.
            last = Math.min(n - 1, first + Math.max(1, r.height / Math.max(1, t.getRowHeight())));
        }
        // With no rows the result is {0, -1}, an empty range that callers skip.
        return new int[] {first, Math.min(last, n - 1)};
    }

    private void fetchVisible() {
        // Records are fetched only from a document source; without one the storage already holds
        // them, and before init there is no table to measure.
        if (table == null || storage.getDocSource() == null) {
            return;
        }
        int[] r = visibleRowRange();
        if (r[0] <= r[1]) {
            fetcher.enqueueFetching(this, r[0], r[1]);
        }
    }

    private void changed() {
        if (table != null) {
            // Refreshes both parts and resets the fixed part's viewport width.
            table.fireTableDataChanged();
        }
    }

    /** The tables show the cursor of the navigation mode over the structures. */
    protected void setMarvinCursor() {
        if (table == null) {
            return;
        }
        // The mode bits of the display options select the cursor: 0 gives the move cursor, 1 and 4
        // the north resize cursor, any other the hand cursor.
        int mode = (viewPanel.getDispopts() & beldetia.marvin.paint.DispOptConsts.MM_MASK)
                >> beldetia.marvin.paint.DispOptConsts.MM_OFFSET;
        java.awt.Cursor c = java.awt.Cursor.getPredefinedCursor(mode == 0 ? java.awt.Cursor.MOVE_CURSOR
                : mode == 1 || mode == 4 ? java.awt.Cursor.N_RESIZE_CURSOR : java.awt.Cursor.HAND_CURSOR);
        for (int part = 0; part < table.getPartCount(); ++part) {
            table.getPart(part).setCursor(c);
        }
    }

    /** The table is made again by {@link #init}; the one of a copy read from a stream is dropped. */
    protected void initTransientC() {
        // With table null, the methods guarded by it do nothing until init builds a new one.
        table = null;
        model = null;
    }

    public boolean isIncrementable() {
        // Records can be added only when the storage is not backed by a document source.
        return storage.getDocSource() == null;
    }

    public MDocStorage getStorage() {
        return storage;
    }

    public CellFiller getCellFiller() {
        return cellFiller;
    }

    public RecordFetcher getRecordFetcher() {
        return fetcher;
    }

    public int getColumnCount() {
        return types.size();
    }

    public int getNumRecordsInARow() {
        return 1;
    }

    protected void setNumRecords(int n) {
        // Resizes the storage and refreshes the table at once, unlike the callbacks below that
        // post the refresh.
        storage.setSize(n);
        changed();
    }

    protected void storageSizeChanged(int newSize, int diff) {
        // Posted to the event thread so the table model events fire there whatever thread reports
        // the change; the size arguments are not used.
        EventQueue.invokeLater(this::changed);
    }

    protected void storageSizeFinalized(int size) {
        storageSizeChanged(size, 0);
    }

    public int getNumMoleculesInRecord() {
        // At least 1 even with no structure column, so index arithmetic never divides by zero and
        // each record still has one structure cell.
        return Math.max(1, molColumns.size());
    }

    public String[] readTextFieldValues(int rowIndex, String[] fields) {
        // Reads only cached records; for an uncached one every entry stays null.
        MDocument d = storage.getCachedDoc(rowIndex, null);
        String[] r = new String[fields.length];
        if (d != null && d.getMainMoleculeGraph() instanceof Molecule) {
            MProp[] v = new MProp[fields.length];
            storage.getFieldAccessor().getFields(rowIndex, (Molecule) d.getMainMoleculeGraph(), fields, v);
            for (int i = 0; i < r.length; ++i) {
                r[i] = v[i] != null ? v[i].convertToString() : null;
            }
        }
        return r;
    }

    protected void setMainDocumentInRecord(int rowIndex, MDocument mainDocument) {
        // Documents are stored only when the storage has no document source; the refresh is posted
        // in either case.
        if (storage.getDocSource() == null && rowIndex >= 0) {
            storage.setDoc(rowIndex, mainDocument);
        }
        EventQueue.invokeLater(this::changed);
    }

    protected void initMainDocumentInRecord(int rowIndex, boolean inEDT) {
        EventQueue.invokeLater(this::changed);
    }

    protected void setDocument(int rowIndex, int docIndex, MDocument doc) {
        // docIndex is ignored; each document goes in as the record's main one.
        setMainDocumentInRecord(rowIndex, doc);
    }

    private String molKey(int docIndex) {
        // Maps a structure's order within a record to its column's key; an order beyond the
        // structure columns gives null, the key of the main document.
        return docIndex < molColumns.size() ? keys.get(molColumns.get(docIndex)) : null;
    }

    protected MDocument getCachedDocument(int rowIndex, int docIndex) {
        return storage.getCachedDoc(rowIndex, molKey(docIndex));
    }

    public MolPainter getMolPainter(int index) {
        return painters.get(index);
    }

    protected void setMolPainter(int rowIndex, int docIndex, MolPainter mp) {
        // Same structure cell numbering as the painters map keys.
        painters.put(rowIndex * getNumMoleculesInRecord() + docIndex, mp);
    }

    public void setMolCenter(int index, DPoint3 c) {
        centers.put(index, c);
    }

    public DPoint3 getMolCenter(int index) {
        return centers.get(index);
    }

    protected void molLoaded(MDocument doc, int rowIndex) {
        EventQueue.invokeLater(this::changed);
    }

    protected void setValueAt(Object value, int row, String fieldName) {
        // Only whole-record writes, with no field name, reach the storage; field writes just
        // refresh.
        if (fieldName == null && row >= 0) {
            // A write past the end grows the storage to hold it, but only when there is no
            // document source.
            if (row >= storage.getSize() && storage.getDocSource() == null) {
                storage.setSize(row + 1);
            }
            storage.setDoc(row, (MDocument) value);
        }
        EventQueue.invokeLater(this::changed);
    }

    public void setAtomSetSeq(int atomSetIndex, int atomSet, int seq) {
        // The first argument is used as the record index; the atom changes only if the record is
        // cached and the index is within its primary molecule's atoms.
        MDocument d = storage.getCachedDoc(atomSetIndex, null);
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        if (m != null && atomSet >= 0 && atomSet < m.getAtomCount()) {
            m.getAtom(atomSet).setSetSeq(seq);
            repaintMols();
        }
    }

    public void setBondSetSeq(int i, int index, int seq, int atomSet) {
        // Same checks as for atoms, against the bond count.
        MDocument d = storage.getCachedDoc(i, null);
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        if (m != null && index >= 0 && index < m.getBondCount()) {
            m.getBond(index).setSetSeq(seq);
            repaintMols();
        }
    }

    public void setBondSetSeqAll(int bsIndex, int seq) {
        MDocument d = storage.getCachedDoc(bsIndex, null);
        Molecule m = d != null ? d.getPrimaryMolecule() : null;
        if (m != null) {
            // Every bond of the record's primary molecule gets the same sequence.
            for (int k = 0; k < m.getBondCount(); ++k) {
                m.getBond(k).setSetSeq(seq);
            }
            repaintMols();
        }
    }

    protected void setWinScale(double scaleFactor) {
        repaintMols();
    }

    protected void setWinScale(int column, double scaleFactor) {
        repaintMols();
    }

    protected void setDetachable(boolean d) {
        detachable = d;
    }

    /**
     * Opens a structure in a window of its own (mode 1) or forgets its window (mode 0).
     * @param mode 1 to open, 0 when the window closes
     * @param index the structure cell
     */
    protected void setWinmode(int mode, int index) {
        // Mode 0 only forgets the window; any other mode opens one.
        if (mode == 0) {
            frames.remove(index);
            return;
        }
        int n = getNumMoleculesInRecord();
        // The structure cell splits into record and structure order; with two structure columns,
        // cell 5 is record 2, structure 1.
        MDocument doc = getCachedDocument(index / n, index % n);
        // Nothing opens when detaching is off, the structure is not cached or the cell already has
        // a window.
        if (!detachable || doc == null || frames.containsKey(index)) {
            return;
        }
        CallbackIface f = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", parentWin);
        frames.put(index, f);
        f.callback("setIndex", Integer.valueOf(index));
        f.callback("setMolPanel", viewPanel);
        f.callback("setSketchDoc", doc);
        // The window gets a 3D panel only when the main graph is three-dimensional.
        int dim = doc.getMainMoleculeGraph() != null && doc.getMainMoleculeGraph().getDim() == 3 ? 3 : 2;
        f.callback("newPanel", new Object[] {Integer.valueOf(dim), null});
    }

    public Window getFrame(int index) {
        CallbackIface f = frames.get(index);
        // Null when the window's callback object is not itself a Window.
        return f instanceof Window ? (Window) f : null;
    }

    protected void updateRecord(int rowIndex) {
        EventQueue.invokeLater(this::changed);
    }

    protected void repaintMolComponent(int rowIndex) {
        repaintMols();
    }

    protected void repaintMols() {
        if (table != null) {
            // Repainting the scroll pane redraws both parts, since the fixed part is its row
            // header.
            table.getScrollPane().repaint();
        }
    }

    protected void repaintText() {
        repaintMols();
    }

    /** Makes the rows high enough that {@code rows} of them fill the table. */
    protected void setVisibleSize(int rows, int cols) {
        // Rows of 0 or less would divide by zero below, so they are ignored; the column count is
        // not used.
        if (table == null || rows <= 0) {
            return;
        }
        int h = table.getScrollPane().getViewport().getHeight();
        if (h > 0) {
            for (int part = 0; part < table.getPartCount(); ++part) {
                // Example: a 400 pixel viewport and 3 rows give rows 133 pixels high; the height
                // never drops below 16.
                table.getPart(part).setRowHeight(Math.max(16, h / rows));
            }
        }
    }

    public void setAnimated(int rowIndex, boolean animationEnabled) {
        if (renderer != null) {
            renderer.setAnimated(rowIndex, animationEnabled);
        }
        repaintMols();
    }

    /** @return the canvas drawing an animated structure cell, or null (cells are drawn by the renderer) */
    public ViewCanvas getCanvas(int index) {
        // Null when no renderer exists yet.
        return renderer != null ? renderer.getAnimatedCanvas(index) : null;
    }

    public void updateVisibleCells(int row) {
        changed();
    }

    /** The structures of a record being edited in the sketcher are not shown meanwhile. */
    protected void removeCellFromPanel(int row) {
        // getValueAt then returns null for this row's structure columns.
        removed.add(row);
        repaintMols();
    }

    protected void addCanvasAgain(int row, int rowVisible) {
        removed.remove(row);
        repaintMols();
    }

    public int getVisibleRows() {
        if (table == null) {
            return 0;
        }
        int[] r = visibleRowRange();
        // 0 when the table is empty, since the range is then {0, -1}.
        return Math.max(0, r[1] - r[0] + 1);
    }

    public int getVisibleCols() {
        return types.size();
    }

    /** Sets the background of a record's number. */
    public void setRecordIDBackground(int cellIndex, Color c) {
        // The structure cell becomes a record index, so all structure cells of a record share one
        // color.
        idColor(recordIndexFromMolCellIndex(cellIndex))[0] = c;
        repaintMols();
    }

    /** Sets the color of a record's number. */
    public void setRecordIDForeground(int cellIndex, Color c) {
        idColor(recordIndexFromMolCellIndex(cellIndex))[1] = c;
        repaintMols();
    }

    private Color[] idColor(int rec) {
        Color[] c = idColors.get(rec);
        if (c == null) {
            // Created on first use; unset slots stay null and the number renderer uses the table
            // colors for them.
            idColors.put(rec, c = new Color[2]);
        }
        return c;
    }

    protected void visibleCells(boolean enabled) {
        // Disabling does nothing.
        if (enabled) {
            fetchVisible();
            changed();
        }
    }

    /**
     * Moves the selected row with the arrow and page keys; Enter opens its structure.
     */
    protected void keyPressed(int keyCode) {
        // Selection is read and set on the moving part; the shared selection model moves the fixed
        // part with it.
        JTable t = table.getPart(1);
        int n = model.getRowCount();
        int sel = t.getSelectedRow();
        int next;
        switch (keyCode) {
        case KeyEvent.VK_UP: next = sel - 1; break;
        case KeyEvent.VK_DOWN: next = sel + 1; break;
        // Page keys move by the number of rows in view, at least one.
        case KeyEvent.VK_PAGE_UP: next = sel - Math.max(1, getVisibleRows()); break;
        case KeyEvent.VK_PAGE_DOWN: next = sel + Math.max(1, getVisibleRows()); break;
        case KeyEvent.VK_HOME: next = 0; break;
        case KeyEvent.VK_END: next = n - 1; break;
        case KeyEvent.VK_ENTER:
            if (sel >= 0) {
                // Opens the first structure cell of the selected row.
                viewPanel.doubleClick(sel * getNumMoleculesInRecord());
            }
            return;
        default: return;
        }
        // Clamped to the rows; with no rows next becomes 0 and the test below skips the selection.
        next = Math.max(0, Math.min(n - 1, next));
        if (next < n) {
            t.setRowSelectionInterval(next, next);
            t.scrollRectToVisible(t.getCellRect(next, 0, true));
        }
    }

    public int getTopLeft() {
        // Returned as a table cell index, the first cell of the top visible row: row 4 with 3
        // columns gives 12.
        return table != null ? visibleRowRange()[0] * types.size() : 0;
    }

    public void setTopLeft(int topLeft) {
        if (table == null) {
            return;
        }
        // Inverse of getTopLeft: 14 with 3 columns gives row 4; a row past the end is clamped to
        // the last row, and the horizontal position is kept.
        int row = topLeft / Math.max(1, types.size());
        JTable t = table.getPart(1);
        Rectangle r = t.getCellRect(Math.min(row, Math.max(0, model.getRowCount() - 1)), 0, true);
        table.getScrollPane().getViewport().setViewPosition(new java.awt.Point(
                table.getScrollPane().getViewport().getViewPosition().x, r.y));
        fetchVisible();
    }

    public int getScrollBarRowIncrement() {
        return 1;
    }

    public void setScrollBarsValue(int maxRows, int totalRowCount) {
        // The second argument is taken as a row and turned into a cell index for setTopLeft.
        setTopLeft(totalRowCount * types.size());
    }

    public int[] getScrollBarsMax() {
        if (table == null) {
            return new int[] {0, 0};
        }
        return new int[] {table.getScrollPane().getHorizontalScrollBar().getMaximum(),
                          table.getScrollPane().getVerticalScrollBar().getMaximum()};
    }

    public void setScrollBarsMax(int numCol, int preferredRowCount) {
        changed();
    }

    public boolean setSelectedCellIndex(int index) {
        // -1 is accepted, meaning no selection, but leaves the table's selection as it is.
        if (index < -1 || index >= getNumRecords() * getNumMoleculesInRecord()) {
            return false;
        }
        if (table != null && index >= 0) {
            int row = index / getNumMoleculesInRecord();
            // The whole row is selected in both parts through the shared selection model.
            table.getPart(1).setRowSelectionInterval(row, row);
        }
        return true;
    }

    public void unselectMoleculeCell(int index) {
        repaintMols();
    }

    /** @return the structure cell of a table cell (row * columns + column), or -1 */
    public int molCellIndexFromCellIndex(int cellIndex) {
        int cols = types.size();
        int row = cellIndex / cols;
        // The column within the row is looked up among the structure columns, and its order there
        // is the structure's place in the record. Example with types '#','M','T': cell 13 is row
        // 4, column 1, structure 0, so structure cell 4.
        int k = molColumns.indexOf(cellIndex % cols);
        return k < 0 ? -1 : row * getNumMoleculesInRecord() + k;
    }

    public int recordIndexFromCellIndex(int cellIndex) {
        return cellIndex / types.size();
    }

    public int recordIndexFromMolCellIndex(int index) {
        return index / getNumMoleculesInRecord();
    }

    public String fieldKeyFromMolCellIndex(int col) {
        // The argument is a structure cell index; its remainder picks the structure column whose
        // key is returned.
        return molKey(col % getNumMoleculesInRecord());
    }

    public int rowFromRecordIndex(int recordIndex) {
        // Identity, since each row holds one record.
        return recordIndex;
    }

    public int getCellCount() {
        // Records times structures per record, matching the structure cell numbering.
        return getNumRecords() * getNumMoleculesInRecord();
    }

    public String getMultiPageSupportedPrintProviderClassName() {
        return "beldetia.marvin.modules.print.SpreadsheetMPageTable";
    }
}
