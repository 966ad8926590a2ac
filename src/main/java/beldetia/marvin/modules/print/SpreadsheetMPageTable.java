/*
 * Prints a spreadsheet view as a table spread over several pages. The columns come from the view
 * handler's argument string, which the table model parses into column types and names. The rows
 * come from the parent's docStorage window of rowPerPage documents starting at shift. The first
 * print call builds a hidden panel holding the header and the table, with equal row heights; each
 * later call moves the window on one page with nextPage before printing the panel again. Molecule
 * cells are painted by a ViewPanel-based renderer, and text and record-number cells by
 * TextCellRenderer.
 */
package beldetia.marvin.modules.print;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.TextCellRenderer;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.prop.MStringProp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

class SpreadsheetMPageTable extends MultiPageTable {
    /**
     * Column type codes stored in cellTypes, which also choose each column's class and default
     * name.
     */
    private static final int T_RECORD_NUMBER = 0;
    private static final int T_MOLECULE = 1;
    private static final int T_TEXT = 2;

    private PageTableModel tableModel;
    private JTable table;
    private JPanel tablePanel = null;


    public SpreadsheetMPageTable(ViewPanel vp, File file, Integer maxrec) {
        super(vp, file, maxrec);
        tableModel = new PageTableModel();
        // docStorage must exist before the table asks the model for rows or values.
        initDocStorage();
        String svh = null;
        String s = vp.getViewHandler().getNameAndArgs();
        // Any handler without the "SpreadsheetView:" prefix leaves svh null, which selects the
        // default columns.
        if (s.startsWith("SpreadsheetView:")) {
            svh = s.substring("SpreadsheetView:".length());
        }
        tableModel.createHeader(svh);

    }

    /**
     *  returns the row per page number
     * @return row per page number
     */

    public int getMaxRecPerPage() {
        return rowPerPage;
    }

    protected void initTablePanel(int width, int heigth) {
        tablePanel = new JPanel();
        // The table reports rowPerPage rows whatever the model's count is, so every page keeps the
        // same row layout.
        table = new JTable(tableModel) {
            public int getRowCount() {
                return getMaxRecPerPage();
            }
        };

        table.setDefaultRenderer(String.class, new TextCellRenderer(
                0, null, null));
        table.setDefaultRenderer(Integer.class, new TextCellRenderer(
                1, null, null));
        MViewCellRenderer mvr = new MViewCellRenderer();

        table.setDefaultRenderer(MDocument.class, mvr);
        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(table.getTableHeader(), BorderLayout.PAGE_START);
        tablePanel.add(table, BorderLayout.CENTER);
        // Integer division: a height of 648 over 10 rows gives 64 per row and leaves 8 points
        // unused.
        int heightPerRow = (heigth) / rowPerPage;
        tablePanel.setPreferredSize(new Dimension(width, heigth));
        table.setRowHeight(heightPerRow);
        tablePanel.validate();

    }

    /**
     * pack makes the frame displayable and lays out the panel so it can be printed, without
     * showing it on screen.
     */
    private void displayTablePanel() {
        final JFrame f = new JFrame();
        f.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        f.getContentPane().add(tablePanel);
        f.pack();
    }

    /**
     *  determines if it is the first page
     * @return is it the first page ?
     */

    public boolean isFirstPage() {
        return shift == 0;
    }

    /**
     *  increases the page number
     */

    public void nextPage() {

        // The panel is hidden or invalidated while the document window moves, and shown or
        // validated again afterwards.
        boolean isTablePanelVisible = tablePanel.isVisible();
        if (isTablePanelVisible) {
            tablePanel.setVisible(false);
        } else {
            tablePanel.invalidate();
        }
        hasMorePages();
        // shift moves forward by one page, and storage reloads the window of rowPerPage documents
        // starting there, with a cache of two pages.
        shift += getMaxRecPerPage();
        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
        if (maxrec != -1) {
            if (shift > maxrec) {
                docStorage.setSize(shift - maxrec);
            }
        }
        hasMorePages();
        if (isTablePanelVisible) {
            tablePanel.setVisible(true);
        } else {
            tablePanel.validate();
        }
    }

    /**
     *  decreases the page number
     */

    public void previousPage() {


        // Nothing stops shift from going below zero here; isFirstPage reports when the window is
        // already at the start.
        shift -= getMaxRecPerPage();
        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());

    }

    /**
     * checks the row number range
     * @return does have more pages ?
     */

    public boolean hasMorePages() {
        // With 10 rows per page and maxrec 25, the result is true after page indices -1, 0 and 1
        // (0, 10 and 20 are below 25) and false after page 2 (30).
        return ((previousPage + 1) * getMaxRecPerPage()) < maxrec;
    }

    /**
     * creates one page in the table
     * @param g base painter for the drawing
     * @param pageFormat Java pageformat
     * @param pageIndex the index of the page to print
     * @return PAGE_EXISTS or NO_SUCH_PAGE constants
     * @exception PrinterException thrown in the problem case
     */

    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
        Graphics2D g2d = (Graphics2D) g;

        if (!hasMorePages()) {
            return Printable.NO_SUCH_PAGE;
        }

        // The window is moved on once per accepted call, not according to the value of pageIndex.
        if (pageIndex == previousPage) {
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex;

        Dimension tableSize = new java.awt.Dimension();
        tableSize.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        // The first call sizes the panel to the imageable area; each later call advances the rows
        // instead.
        if (tablePanel == null) {
            initTablePanel(tableSize.width, tableSize.height);
            displayTablePanel();
        } else {
            nextPage();
        }

        tablePanel.print(g2d);

        return Printable.PAGE_EXISTS;
    }

    class MViewCellRenderer extends ViewPanel implements TableCellRenderer {
        public MViewCellRenderer() {
            super(null, 2, null);
            super.init();
        }

        /**
         * A null value gives a null component. The single renderer instance is reused for every
         * cell: its preferred size is set to an even share of the table width and the row height,
         * and it shows the document's main molecule graph in slot 0.
         */
        public Component getTableCellRendererComponent(JTable table, Object val, boolean isSelected, boolean hasFocus, int row, int column) {
            if (val == null) {
                return null;
            }
            int rowHeight = table.getRowHeight(row);
            int numOfcolumns = table.getColumnCount();
            int colWidth = (table.getWidth()) / numOfcolumns;
            this.setPreferredSize(new Dimension(colWidth, rowHeight));

            Molecule mainM = (Molecule) ((MDocument) val).getMainMoleculeGraph();
            if (mainM != null) {
                setM(0, mainM);
            }
            return this;
        }
    }

    class PageTableModel extends AbstractTableModel {

        /**
         * Contains the column names
         */
        private String[] cellOptions = null;

        /**
         * Contains the cell types
         */
        private int[] cellTypes = null;

        public PageTableModel() {
        };

        /**
         * Sets the columns of the table
         * @param headerDesc Comma separated properties, specific key words
         */
        private void createHeader(String headerDesc) {
            // getColumnCount reads cellTypes, so the default gives two columns: record number and
            // structure.
            if (headerDesc == null) {
                cellOptions = new String[]{null, null, "$MolName"};
                cellTypes = new int[]{T_RECORD_NUMBER, T_MOLECULE};
            } else {
                // The first ",|" is removed and escaped commas are masked. For example,
                // "#,M,T:a\,b,logP" gives types {0,1,2,2} and names null, null, "a,b", null.
                String s = headerDesc.replaceFirst(",\\|","");
                String commaMask = "@#%";
                // escaped commas are masked so they do not split the tokens
                boolean replaceR = s.indexOf("\\,") != -1;
                if (replaceR) {
                    s = s.replaceAll("\\\\,",commaMask);
                }
                StringTokenizer st = new StringTokenizer(s, ",");
                cellOptions = new String[st.countTokens()];
                cellTypes = new int[st.countTokens()];
                String token;
                for (int i = 0; i < cellTypes.length; i++) {
                    token = st.nextToken();
                    if (replaceR) {
                        token = token.replaceAll(commaMask,",");
                    }
                    if (token.equals("#")) {
                        cellTypes[i] = T_RECORD_NUMBER;
                        cellOptions[i] = null;
                    } else if (token.equals("M")) {
                        cellTypes[i] = T_MOLECULE;
                        cellOptions[i] = null;
                    } else if (token.startsWith("T:")) {
                        cellTypes[i] = T_TEXT;
                        cellOptions[i] = token.substring("T:".length());
                    } else {
                        cellTypes[i] = T_TEXT;
                        cellOptions[i] = null;
                    }
                }
            }
        }

        /**
         * Returns the name of the data column
         * @param column Column number
         * @return The name of the column
         */
        public String getColumnName(int column) {

            // An explicit name from a "T:" token wins; otherwise the type picks "structure", "#"
            // or "*".
            String type = cellOptions[column];
            if (type != null) {
                return type;
            } else {
                if (cellTypes[column] == T_MOLECULE) {
                    return "structure";
                } else if (cellTypes[column] == T_RECORD_NUMBER) {
                    return "#";
                } else {
                    return "*";
                }
            }
        }

        /**
         * notes the column type
         * @param columnIndex Column number
         * @return The class of the column
         */

        public Class getColumnClass(int columnIndex) {
            if (cellTypes[columnIndex] == T_RECORD_NUMBER) {
                return Integer.class;
            } else if (cellTypes[columnIndex] == T_MOLECULE) {
                return MDocument.class;
            } else if (cellTypes[columnIndex] == T_TEXT) {
                return String.class;
            } else {
                return super.getColumnClass(columnIndex);
            }
        }

        /**
         * Returns the number of columns
         * @return The number of the columns
         */
        public int getColumnCount() {

            return cellTypes.length;
        }

        /**
         * Returns the number of rows
         * @return The number of the rows
         */
        public int getRowCount() {
            // With maxrec 25, shift 20 and a storage size of 10, this gives 5 rows. An empty
            // source still reports one row.
            int rows;
            int docStorageSize = docStorage.getSize();
            if (maxrec == -1) {
                rows = docStorageSize;
            } else {
                rows = Math.min(docStorageSize, maxrec - shift);
            }
            if (rows == 0) {
                rows = 1;
            }
            return rows;
        }

        /**
         * Returns the value of the given cell
         * @param rowIndex
         * @param columnIndex
         * @return The object at the given position
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The range check uses the absolute record index, while getDoc and the field accessor
            // take the row index within the current window.
            if (!isInRowIndexRange(shift + rowIndex)) {
                return null;
            }
            Object o = null;
            try {
                MDocument md = docStorage.getDoc(rowIndex, null, null);
                String colName;

                // Values are chosen by column name. "#" is the 1-based absolute record number, so
                // shift 20 and row 3 give 24.
                colName = getColumnName(columnIndex);
                if (colName.equals("structure")) {
                    return md;
                } else if (colName.equals("#")) {
                    return new Integer(shift + rowIndex + 1);
                } else if (colName.equals("$MolName")) {
                    return md.getPrimaryMolecule().getName();
                } else if (colName.equals("$SMILES")) {
                    try {
                        return md.exportToFormat("smiles");
                    } catch (MolExportException e) {
                        return null;
                    }
                } else if (colName.equals("$GenName")) {
                    String ret = null;
                    // When the export fails, the loop walks the cause chain and keeps the message
                    // of the last throwable as the cell text.
                    if (LicenseHandler.getInstance().isLicensed("Structure to Name Plugin")) {
                        Molecule pMol = md.getPrimaryMolecule();
                        try {
                        	ret = pMol.exportToFormat("name");
                        } catch (MolExportException e) {
                            // use the message of the innermost cause
                            for (Throwable t = e; t != null; t = t.getCause()) {
                            	ret = t.getMessage();
                            }
                        }
                    }
                    return ret;
                } else {
                    // Other names are looked up among the main molecule's field keys, and the last
                    // matching key wins. An MStringProp is unwrapped to its value; any other
                    // property type is returned as it is.
                    MFieldAccessor docMolFields = docStorage.getFieldAccessor();
                    Molecule mainMol = (Molecule)md.getMainMoleculeGraph();
                    String[] mkeys = docMolFields.getKeys(rowIndex, mainMol);
                    MProp[] mvals = new MProp[mkeys.length];
                    docMolFields.getFields(rowIndex, mainMol, mkeys, mvals);
                    for (int k=0; k<mvals.length; k++) {
                        String akey = mkeys[k];
                        if (akey.equals(colName)) {
                            o = mvals[k];
                        }
                    }
                    if (o instanceof MStringProp) {
                        o = ((MStringProp) o).getPropValue();

                    }
                }
            } catch (Exception e) {
            }
            // Any exception in the lookup is swallowed, and o is returned as it stood, normally
            // null.
            return o;
        }

        /**
         * With no limit (maxrec -1), every non-negative index is in range; otherwise the index
         * must be below maxrec.
         */
        boolean isInRowIndexRange(int rowIndex) {
            if (rowIndex < 0) {
                return false;
            }
            if (maxrec != -1) {
                return maxrec > rowIndex;
            } else {
                return true;
            }
        }
    }
}
