/*
 * Shows the records of a view panel's storage in a grid of reused cell panels, laid out from the
 * "layout" and "param" parameters. All per-record state (labels, texts, buttons, check boxes,
 * painters, centers, label colors, open windows, removed canvases) lives in maps keyed by record
 * index or component number, never in the cells; fill copies that state into whichever cell shows
 * the record. Scrolling only moves topLeft, then asks the record fetcher for the newly visible
 * records and refills every cell; the fetcher and storage callbacks repaint through the event
 * dispatch thread. init must run before the other methods, because it makes the cells and scroll
 * bar; setVisibleSize rebuilds by calling destruct and then init.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.RecordFetcher;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * The grid view of a view panel: the records in rows of cells, "cols" cells a row, of which
 * "visibleRows" rows are shown at a time with a scroll bar for the others. A cell holds the
 * components the "layout" parameter lists (<code>:n:m</code>, then for each component its type
 * L label, M molecule, T text, B button or C check box, and its grid y, x, height, width, anchor
 * (c, n, ne, e, se, s, sw, w, nw), fill (n, h, v, b) and x and y weights), sized by the "param"
 * parameter (<code>:M:width:height</code>, <code>:L:size</code>, <code>:T:size</code>, a "b"
 * after a size for bold). Text components of cell i are numbered i * (texts a cell) + k.
 * Records of a document source are fetched by the record fetcher as they come into view.
 */
public class GridBagView extends ViewHandler {
    private static final long serialVersionUID = 1L;

    /** A component of the cell layout. */
    private static final class Part {
        /**
         * The letter from the layout; makeCell turns M, L, B and C into their components and any
         * other letter into a text area.
         */
        char type;
        GridBagConstraints gbc = new GridBagConstraints();
        /**
         * Used only by M parts, as the canvas's preferred size and as the fallback size in
         * getBestTabScale; stays 100 by 100 when "param" gives no size.
         */
        int width = 100, height = 100;
        /**
         * Used by every part but M, through Font.deriveFont in makeCell.
         */
        float fontSize = 12;
        boolean bold;
    }

    /** The components of a visible cell. */
    private final class Cell {
        /**
         * The components of one grid position, reused for whichever record scrolls into it.
         */
        final JPanel panel = new JPanel(new GridBagLayout());
        JLabel label;
        ViewCanvas canvas;
        final List<JTextArea> texts = new ArrayList<JTextArea>();
        final List<JButton> buttons = new ArrayList<JButton>();
        JCheckBox check;
        /**
         * The record shown, set by fill, or -1 for an empty cell. Button and check box listeners
         * read it at click time, so they act on the record shown then.
         */
        int record = -1;
    }

    private final String args;
    private final MDocStorage storage;
    private final RecordFetcher fetcher;
    private final CellFiller cellFiller;
    private transient ViewPanel viewPanel;
    private transient Window parentWin;
    private final List<Part> parts = new ArrayList<Part>();
    /**
     * The number of T parts, which is the multiplier in the text numbering.
     */
    private int textsPerCell;
    /**
     * Kept at least 1 by init, since it divides row and index arithmetic throughout.
     */
    private int cols = 1;
    /**
     * The "rows" parameter, used for the minimum number of cells without a document source and as
     * the default visibleRows when it is positive.
     */
    private int rowsParam;
    private int visibleRows = 1;
    /**
     * Record index of the top left cell; setTopLeft keeps it a multiple of cols between 0 and
     * lastTopLeft.
     */
    private int topLeft;
    private boolean detachable = true;
    private int borderWidth;
    private transient JPanel cellsPanel;
    private transient JScrollBar scrollBar;
    private transient JProgressBar progressBar;
    /**
     * Holds visibleRows * cols cells after init; it is empty before init and after destruct, so
     * loops over it do nothing then.
     */
    private transient Cell[] cells = new Cell[0];
    /**
     * Label text by record index.
     */
    private final Map<Integer, String> labels = new HashMap<Integer, String>();
    /**
     * Text by text number, record * textsPerCell + k.
     */
    private final Map<Integer, String> texts = new HashMap<Integer, String>();
    /** Button labels, commands and kinds ("%P" a play/pause toggle), by button number. */
    private final Map<Integer, String> buttonLabels = new HashMap<Integer, String>();
    private final Map<Integer, String> buttonCommands = new HashMap<Integer, String>();
    private final Map<Integer, String> buttonKinds = new HashMap<Integer, String>();
    /**
     * The number of B parts; button number n is record * buttonsPerCell + position in the cell.
     */
    private int buttonsPerCell;
    private final Map<Integer, Boolean> checks = new HashMap<Integer, Boolean>();
    /**
     * One painter per record, so a rotation stored in a painter stays with its record when the
     * cell is reused for another.
     */
    private final Map<Integer, MolPainter> painters = new HashMap<Integer, MolPainter>();
    /**
     * The molecule centers handed to the canvas in fill.
     */
    private final Map<Integer, DPoint3> centers = new HashMap<Integer, DPoint3>();
    /**
     * The label's background and foreground by record; a null element falls back to the default in
     * fill.
     */
    private final Map<Integer, Color[]> idColors = new HashMap<Integer, Color[]>();
    /**
     * Records open in a window of their own; fill disables the canvas of such a record.
     */
    private final Map<Integer, CallbackIface> frames = new HashMap<Integer, CallbackIface>();
    /**
     * Records whose canvas is hidden; only the presence of the key is read.
     */
    private final Map<Integer, Boolean> removed = new HashMap<Integer, Boolean>();

    /**
     * Creates the view, as the view panel loads it by name.
     * @param args the arguments after the name in the "viewHandler" parameter, or null
     * @param storage the records
     * @param scheduler the scheduler of the record fetcher, or null for a new one
     * @param endRecordIndex the record the fetcher stops at
     */
    public GridBagView(String args, MDocStorage storage, SequentialScheduler scheduler, int endRecordIndex) {
        this.args = args;
        this.storage = storage;
        // The fetcher's callback posts the scroll bar update, so the Swing scroll bar is changed
        // on the event dispatch thread whatever thread the fetcher calls from.
        this.fetcher = new RecordFetcher(storage, new Runnable() {
            public void run() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        updateScrollBar();
                    }
                });
            }
        }, null, scheduler, endRecordIndex);
        this.cellFiller = new CellFiller(this);
    }

    public String getNameAndArgs() {
        // For example, args "x" gives "GridBagView:x", and null gives the bare name.
        return args != null ? "GridBagView:" + args : "GridBagView";
    }

    protected void destruct() {
        // Cancels prereading first, so the fetcher stops before the cells it fills are dropped.
        fetcher.cancelPreread();
        for (Cell c : cells) {
            if (c.canvas != null) {
                destroyViewCanvas(c.canvas);
            }
        }
        // With no cells, visibleCell finds nothing, so later refresh calls do nothing until init
        // runs again.
        cells = new Cell[0];
        if (viewPanel != null) {
            viewPanel.removeAll();
        }
    }

    // ------------------------------------------------------------ layout

    protected void init(ViewPanel vp, Window win) {
        viewPanel = vp;
        parentWin = win;
        fetcher.setErrorDisplay(vp.getErrorDisplay());
        // The layout is parsed first, because fieldCount and setCellField below depend on the
        // parts.
        parseLayout(vp.getParameter("layout|layout0"), vp.getParameter("param|param0"));
        String p;
        // A value that is not a number throws NumberFormatException here.
        cols = (p = vp.getParameter("cols")) != null ? Math.max(1, Integer.parseInt(p.trim())) : 1;
        rowsParam = (p = vp.getParameter("rows")) != null ? Integer.parseInt(p.trim()) : 1;
        // With a document source, the storage size is the record count; without one there are at
        // least rows * cols cells. For example, "rows" 3, "cols" 4 and 5 stored records give 12,
        // and the storage grows to 12.
        int n = storage.getDocSource() != null ? storage.getSize() : Math.max(storage.getSize(), rowsParam * cols);
        if (storage.getDocSource() == null && storage.getSize() < n) {
            storage.setSize(n);
        }
        // Rounds up: 10 records in 4 columns need 3 rows.
        int rowsNeeded = (n + cols - 1) / cols;
        // The "visibleRows" parameter wins; otherwise a positive "rows", otherwise enough rows for
        // every record; then it is floored at 1.
        visibleRows = (p = vp.getParameter("visibleRows")) != null ? Integer.parseInt(p.trim())
                : rowsParam > 0 ? rowsParam : Math.max(1, rowsNeeded);
        visibleRows = Math.max(1, visibleRows);
        // a panel opened from another one (a cell in a window of its own) has the other's
        // parameters, but not its cells
        if (storage.getDocSource() == null && vp.getParentMolPanel() == null) {
            vp.initMolArrays(n, 1);
            for (int i = 0; i < n; ++i) {
                String cell = vp.getParameter("cell" + i);
                if (cell != null) {
                    // The limit -1 keeps trailing empty fields so positions stay aligned; for
                    // example "mol|A|x" gives molecule "mol", field 1 "A" and field 2 "x". An
                    // empty first field leaves the molecule unset.
                    String[] f = cell.split("\\|", -1);
                    if (f[0].length() != 0) {
                        vp.setMolString(i, f[0]);
                    }
                    for (int k = 1; k < f.length; ++k) {
                        setCellField(i, k, f, k);
                    }
                }
                // The separate cell<i>_<k> parameters are read after the combined one, so they
                // override its fields.
                for (int k = 1; k <= fieldCount(); ++k) {
                    String v = vp.getParameter("cell" + i + "_" + k);
                    if (v != null) {
                        setCellField(i, k, new String[] {v}, 0);
                    }
                }
                String l = vp.getParameter("l" + i);
                if (l != null) {
                    labels.put(i, l);
                }
                // Stored under text number i, which is record i's text only when a cell has a
                // single text part.
                String t = vp.getParameter("t" + i);
                if (t != null) {
                    texts.put(i, t);
                }
            }
        }
        vp.setLayout(new BorderLayout());
        // A fixed grid of visibleRows by cols cells; records are shown by refilling these, not by
        // adding components.
        cellsPanel = new JPanel(new GridLayout(visibleRows, cols));
        cellsPanel.setBackground(vp.getBackground());
        cells = new Cell[visibleRows * cols];
        for (int i = 0; i < cells.length; ++i) {
            cells[i] = makeCell();
            cellsPanel.add(cells[i].panel);
        }
        vp.add(cellsPanel, BorderLayout.CENTER);
        scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        // The scroll bar value is a row. Comparing it with topLeft skips the call when setTopLeft
        // itself moved the bar, since setTopLeft updates topLeft before setting the value.
        scrollBar.addAdjustmentListener(e -> {
            if (scrollBar.getValue() * cols != topLeft) {
                setTopLeft(scrollBar.getValue() * cols);
            }
        });
        vp.add(scrollBar, BorderLayout.EAST);
        progressBar = new JProgressBar();
        // Hidden until the fetcher, which is given it next, shows it.
        progressBar.setVisible(false);
        fetcher.setProgressBar(progressBar);
        vp.add(progressBar, BorderLayout.SOUTH);
        // topLeft survives a destruct and init from setVisibleSize, so it is clamped to the new
        // grid.
        topLeft = Math.max(0, Math.min(topLeft, lastTopLeft()));
        updateScrollBar();
        setMarvinCursor();
        vp.revalidate();
        // Records of a document source are requested before filling; fill shows only cached
        // documents, so unread records stay empty until the fetcher delivers them and refresh
        // runs.
        if (storage.getDocSource() != null) {
            fetchVisible();
        }
        refreshCells();
    }

    private void parseLayout(String layout, String param) {
        parts.clear();
        if (layout == null) {
            // One molecule part filling a one-by-one grid.
            layout = ":1:1:M:0:0:1:1:c:b:1:1";
        }
        // the parts may be separated by spaces too: ":2:2 :M:0:0:1:2:c:b:10:20 :L:1:0:..."
        List<String> tl = new ArrayList<String>();
        // Empty tokens are dropped, so leading colons and spaces between groups do no harm.
        for (String x : layout.split(":")) {
            if (x.trim().length() != 0) {
                tl.add(x.trim());
            }
        }
        String[] t = tl.toArray(new String[tl.size()]);
        // t[0] and t[1] give the cell's grid size, which is not read; GridBagLayout sizes the grid
        // from the constraints.
        int k = 2; // the rows and columns of the cell's grid
        // Reads groups of nine tokens while a whole group remains and starts with a letter. For
        // the default, t has 11 tokens and k = 2 gives one group, since 10 < 11.
        while (k + 8 < t.length && Character.isLetter(t[k].charAt(0))) {
            Part part = new Part();
            part.type = t[k].charAt(0);
            GridBagConstraints c = part.gbc;
            c.gridy = Integer.parseInt(t[k + 1]);
            c.gridx = Integer.parseInt(t[k + 2]);
            c.gridheight = Integer.parseInt(t[k + 3]);
            c.gridwidth = Integer.parseInt(t[k + 4]);
            c.anchor = anchor(t[k + 5]);
            String f = t[k + 6];
            // An unknown fill letter gives NONE.
            c.fill = f.equals("b") ? GridBagConstraints.BOTH : f.equals("h") ? GridBagConstraints.HORIZONTAL
                    : f.equals("v") ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
            c.weightx = Double.parseDouble(t[k + 7]);
            c.weighty = Double.parseDouble(t[k + 8]);
            parts.add(part);
            k += 9;
        }
        textsPerCell = count('T');
        buttonsPerCell = count('B');
        if (param == null) {
            return;
        }
        // the k-th parameter group of a type goes to the k-th component of that type
        Map<Character, Integer> seen = new HashMap<Character, Integer>();
        List<String> ql = new ArrayList<String>();
        for (String x : param.split(":")) {
            if (x.trim().length() != 0) {
                ql.add(x.trim());
            }
        }
        String[] q = ql.toArray(new String[ql.size()]);
        for (int i = 0; i < q.length; ++i) {
            if (q[i].length() != 1 || "LMTBC".indexOf(q[i].charAt(0)) < 0) {
                continue;
            }
            char type = q[i].charAt(0);
            int nth = seen.containsKey(type) ? seen.get(type) : 0;
            seen.put(type, nth + 1);
            Part part = nthPart(type, nth);
            // A group for which the layout has no such part is counted but ignored.
            if (part == null || i + 1 >= q.length) {
                continue;
            }
            if (type == 'M') {
                part.width = Integer.parseInt(q[i + 1]);
                // A height is taken only when the next token is all digits; otherwise it stays
                // 100.
                if (i + 2 < q.length && q[i + 2].matches("\\d+")) {
                    part.height = Integer.parseInt(q[i + 2]);
                }
            } else {
                String s = q[i + 1];
                part.bold = s.endsWith("b");
                // Everything but digits and dots is dropped, so "10b" gives size 10 and bold; with
                // no digits the size stays 12.
                String num = s.replaceAll("[^0-9.]", "");
                if (num.length() != 0) {
                    part.fontSize = Float.parseFloat(num);
                }
            }
        }
    }

    /** The fields of a "cell" parameter after its molecule: labels, texts, buttons (three each). */
    private int fieldCount() {
        // For example, the parts L, M, T, T, B give 1 + 0 + 1 + 1 + 3 = 6 fields.
        int n = 0;
        for (Part p : parts) {
            n += p.type == 'B' ? 3 : p.type == 'M' ? 0 : 1;
        }
        return n;
    }

    /**
     * Sets field k (from 1) of record i's cell: the labels come first, then the texts, the
     * buttons (label, kind, command) and the check boxes; f[j] is the value.
     */
    private void setCellField(int i, int k, String[] f, int j) {
        // For the parts L, T, T, B: k 1 is the label, k 2 and 3 are texts 0 and 1, k 4 to 6 are
        // button 0's label, kind and command, and k 7 or more is the check box.
        int nl = count('L'), nt = count('T'), nb = count('B');
        int x = k - 1;
        if (x < nl) {
            // Only the first label field is stored; fields of further L parts are read but not
            // kept.
            if (x == 0) {
                labels.put(i, f[j]);
            }
        } else if ((x -= nl) < nt) {
            texts.put(i * textsPerCell + x, f[j]);
        } else if ((x -= nt) < 3 * nb) {
            int b = x / 3;
            int pos = x % 3;
            // The same numbering as buttonsPerCell, since nb counts the B parts.
            int n = i * nb + b;
            (pos == 0 ? buttonLabels : pos == 1 ? buttonKinds : buttonCommands).put(n, f[j]);
        } else {
            // Boolean.valueOf gives true only for "true", in any case.
            checks.put(i, Boolean.valueOf(f[j]));
        }
    }

    private int count(char type) {
        int n = 0;
        for (Part p : parts) {
            if (p.type == type) {
                ++n;
            }
        }
        return n;
    }

    private Part nthPart(char type, int nth) {
        for (Part p : parts) {
            // The post-decrement counts matches from 0, so nth 1 returns the second part of that
            // type.
            if (p.type == type && nth-- == 0) {
                return p;
            }
        }
        return null;
    }

    private static int anchor(String s) {
        // "c" and any unknown value give CENTER.
        switch (s) {
        case "n": return GridBagConstraints.NORTH;
        case "ne": return GridBagConstraints.NORTHEAST;
        case "e": return GridBagConstraints.EAST;
        case "se": return GridBagConstraints.SOUTHEAST;
        case "s": return GridBagConstraints.SOUTH;
        case "sw": return GridBagConstraints.SOUTHWEST;
        case "w": return GridBagConstraints.WEST;
        case "nw": return GridBagConstraints.NORTHWEST;
        default: return GridBagConstraints.CENTER;
        }
    }

    private Cell makeCell() {
        final Cell cell = new Cell();
        cell.panel.setBackground(viewPanel.getBackground());
        if (borderWidth > 0) {
            cell.panel.setBorder(BorderFactory.createLineBorder(viewPanel.getBorderColor(), borderWidth));
        }
        for (Part part : parts) {
            JComponent comp;
            // The panel's font, or a 12 point dialog font, is restyled to the part's weight and
            // size.
            Font font = viewPanel.getFont() != null ? viewPanel.getFont() : new Font("Dialog", Font.PLAIN, 12);
            font = font.deriveFont(part.bold ? Font.BOLD : Font.PLAIN, part.fontSize);
            switch (part.type) {
            case 'M':
                cell.canvas = new ViewCanvas(viewPanel);
                cell.canvas.setPreferredSize(new Dimension(part.width, part.height));
                // The minimum is capped at 16 pixels, so the grid can shrink the cell below its
                // preferred size.
                cell.canvas.setMinimumSize(new Dimension(Math.min(part.width, 16), Math.min(part.height, 16)));
                comp = cell.canvas;
                break;
            case 'L':
                cell.label = new JLabel("", SwingConstants.CENTER);
                cell.label.setOpaque(true);
                cell.label.setFont(font);
                comp = cell.label;
                break;
            case 'B':
                final JButton button = new JButton();
                // The button's position in the cell, captured for the listener.
                final int b = cell.buttons.size();
                cell.buttons.add(button);
                button.setFont(font);
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Computed at click time from the record shown then, so after scrolling
                        // the button acts on the new record.
                        int n = cell.record * buttonsPerCell + b;
                        // Only buttons of kind "%P" toggle here: "Pause" becomes "Play" with
                        // command "play", and any other label becomes "Pause" with command
                        // "pause"; fill then shows the new label.
                        if ("%P".equals(buttonKinds.get(n))) {
                            boolean pause = "Pause".equals(buttonLabels.get(n));
                            buttonLabels.put(n, pause ? "Play" : "Pause");
                            buttonCommands.put(n, pause ? "play" : "pause");
                            fill(cell, cell.record);
                        }
                    }
                });
                comp = button;
                break;
            case 'C':
                cell.check = new JCheckBox();
                cell.check.setOpaque(false);
                // Stores the state under the record shown at click time.
                cell.check.addActionListener(e -> checks.put(cell.record, cell.check.isSelected()));
                comp = cell.check;
                break;
            default:
                // Reached for T and for every letter not handled above.
                JTextArea ta = new JTextArea();
                ta.setEditable(false);
                ta.setLineWrap(true);
                ta.setOpaque(false);
                ta.setFont(font);
                cell.texts.add(ta);
                comp = ta;
                break;
            }
            cell.panel.add(comp, part.gbc);
        }
        return cell;
    }

    // ------------------------------------------------------------ records and cells

    private int numRecords() {
        // Clamps a negative count to 0, so the range arithmetic below stays non-negative.
        return Math.max(0, getNumRecords());
    }

    private int lastTopLeft() {
        // For example, 10 records, 4 columns and 2 visible rows give 3 rows, so the last top left
        // is (3 - 2) * 4 = 4.
        int rows = (numRecords() + cols - 1) / cols;
        return Math.max(0, rows - visibleRows) * cols;
    }

    private void updateScrollBar() {
        if (scrollBar == null) {
            return;
        }
        int rows = (numRecords() + cols - 1) / cols;
        // The maximum is at least the visible rows, so the extent fits; the bar is shown only when
        // some rows do not fit.
        scrollBar.setValues(topLeft / cols, visibleRows, 0, Math.max(rows, visibleRows));
        scrollBar.setVisible(rows > visibleRows);
    }

    private void fetchVisible() {
        // The last visible record index; nothing is fetched when the visible range is empty.
        int last = Math.min(topLeft + cells.length, numRecords()) - 1;
        if (storage.getDocSource() != null && topLeft <= last) {
            fetcher.enqueueFetching(this, topLeft, last);
        }
    }

    /** Shows the records from the top left cell on in the visible cells. */
    private void refreshCells() {
        int n = numRecords();
        for (int i = 0; i < cells.length; ++i) {
            // Cells past the last record get -1 and are emptied.
            fill(cells[i], topLeft + i < n ? topLeft + i : -1);
        }
    }

    private void fill(Cell c, int rec) {
        c.record = rec;
        // Reads the cache only; a record not yet read gives null here.
        MDocument doc = rec >= 0 ? storage.getCachedDoc(rec, null) : null;
        if (c.canvas != null) {
            // An empty or removed record hides its canvas, which still receives the document and
            // painter.
            boolean hide = rec < 0 || removed.containsKey(rec);
            c.canvas.setVisible(!hide);
            c.canvas.setCenter(rec >= 0 ? centers.get(rec) : null);
            c.canvas.setDocument(doc, rec >= 0 ? painterFor(rec, doc) : null, rec);
            // A disabled canvas ignores presses and drags, so a record open in its own window is
            // not changed from its cell.
            c.canvas.setEnabled(rec >= 0 && !frames.containsKey(rec));
        }
        if (c.label != null) {
            String l = rec >= 0 ? labels.get(rec) : null;
            c.label.setText(l != null ? l : "");
            Color[] ic = rec >= 0 ? idColors.get(rec) : null;
            // Without a label color, the background is the panel's and the text is black.
            c.label.setBackground(ic != null && ic[0] != null ? ic[0] : c.panel.getBackground());
            c.label.setForeground(ic != null && ic[1] != null ? ic[1] : Color.black);
        }
        for (int k = 0; k < c.texts.size(); ++k) {
            String t = rec >= 0 ? texts.get(rec * textsPerCell + k) : null;
            c.texts.get(k).setText(t != null ? t : "");
        }
        for (int b = 0; b < c.buttons.size(); ++b) {
            // For an empty cell n is negative, but the lookups below are skipped then.
            int n = rec * buttonsPerCell + b;
            String l = rec >= 0 ? buttonLabels.get(n) : null;
            c.buttons.get(b).setText(l != null ? l : "");
            c.buttons.get(b).setActionCommand(rec >= 0 ? buttonCommands.get(n) : null);
            // A button without a label is hidden.
            c.buttons.get(b).setVisible(l != null);
        }
        if (c.check != null) {
            c.check.setVisible(rec >= 0);
            c.check.setSelected(rec >= 0 && Boolean.TRUE.equals(checks.get(rec)));
        }
        c.panel.repaint();
    }

    /**
     * No painter is made while the document is null; the next fill after the document arrives
     * makes and keeps one.
     */
    private MolPainter painterFor(int rec, MDocument doc) {
        MolPainter p = painters.get(rec);
        if (p == null && doc != null) {
            p = viewPanel.createMolPainter(doc);
            painters.put(rec, p);
        }
        return p;
    }

    private Cell visibleCell(int rec) {
        // For example, topLeft 8 and six cells put record 10 in cells[2]; a record off the screen
        // gives null.
        int i = rec - topLeft;
        return i >= 0 && i < cells.length ? cells[i] : null;
    }

    private void refresh(int rec) {
        Cell c = visibleCell(rec);
        if (c != null) {
            // Records at or past the count empty the cell.
            fill(c, rec < numRecords() ? rec : -1);
        }
    }

    protected void setMarvinCursor() {
        Cursor[] cursors = new Cursor[] {Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR),
            Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.HAND_CURSOR),
            Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR)};
        // The mouse mode bits of the display options pick the cursor; a mode of 5 or more leaves
        // the cursor as it is.
        int mode = (viewPanel.getDispopts() & DispOptConsts.MM_MASK) >> DispOptConsts.MM_OFFSET;
        for (Cell c : cells) {
            if (c.canvas != null && mode < cursors.length) {
                c.canvas.setCursor(cursors[mode]);
            }
        }
    }

    protected void initTransientC() {
        // The cells are transient, so this keeps the loops over them working before init.
        cells = new Cell[0];
    }

    public boolean isIncrementable() {
        // Records can be added only when there is no document source.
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
        return cols;
    }

    public int getNumRecordsInARow() {
        // One record per cell, so a row holds cols records.
        return cols;
    }

    protected void setNumRecords(int n) {
        // Setting the storage size directly, the scroll bar and cells are updated at once.
        storage.setSize(n);
        updateScrollBar();
        refreshCells();
    }

    protected void storageSizeChanged(int newSize, int diff) {
        // Posted to the event dispatch thread, since the cells and scroll bar are Swing
        // components.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                updateScrollBar();
                refreshCells();
            }
        });
    }

    protected void storageSizeFinalized(int size) {
        storageSizeChanged(size, 0);
    }

    public int getNumMoleculesInRecord() {
        return 1;
    }

    public String[] readTextFieldValues(int rowIndex, String[] fields) {
        // fields is ignored; texts not set give null entries.
        String[] r = new String[textsPerCell];
        for (int k = 0; k < r.length; ++k) {
            r[k] = texts.get(rowIndex * textsPerCell + k);
        }
        return r;
    }

    protected void setMainDocumentInRecord(int rowIndex, MDocument mainDocument) {
        // Only without a document source is the document stored; otherwise the cell is just
        // refilled from the cache.
        if (storage.getDocSource() == null && rowIndex >= 0) {
            storage.setDoc(rowIndex, mainDocument);
        }
        refresh(rowIndex);
    }

    protected void initMainDocumentInRecord(int rowIndex, boolean inEDT) {
        // refresh changes Swing components, so it runs here only on the event dispatch thread, and
        // otherwise is posted there.
        if (inEDT || EventQueue.isDispatchThread()) {
            refresh(rowIndex);
        } else {
            EventQueue.invokeLater(() -> refresh(rowIndex));
        }
    }

    protected void setDocument(int rowIndex, int docIndex, MDocument doc) {
        // docIndex is ignored, since a record holds one molecule.
        setMainDocumentInRecord(rowIndex, doc);
    }

    protected MDocument getCachedDocument(int rowIndex, int docIndex) {
        return storage.getCachedDoc(rowIndex, null);
    }

    /** Returns the painter of a record's cell, made when first asked (also for an empty cell). */
    public MolPainter getMolPainter(int index) {
        MolPainter p = painters.get(index);
        // Made only for a record index within the count and after init has set viewPanel.
        if (p == null && index >= 0 && index < numRecords() && viewPanel != null) {
            p = viewPanel.createMolPainter(storage.getCachedDoc(index, null));
            painters.put(index, p);
        }
        return p;
    }

    protected void setMolPainter(int rowIndex, int docIndex, MolPainter mp) {
        if (mp == null) {
            // A null painter removes the record's painter, so the next fill makes a new one.
            painters.remove(rowIndex);
        } else {
            painters.put(rowIndex, mp);
        }
        refresh(rowIndex);
    }

    public void setMolCenter(int index, DPoint3 c) {
        // A null center removes the record's entry.
        if (c == null) {
            centers.remove(index);
        } else {
            centers.put(index, c);
        }
    }

    public DPoint3 getMolCenter(int index) {
        return centers.get(index);
    }

    protected void molLoaded(MDocument doc, int rowIndex) {
        refresh(rowIndex);
    }

    protected void setValueAt(Object value, int row, String fieldName) {
        if (fieldName == null && row >= 0) {
            // A null field name means the molecule. The storage grows only without a document
            // source, and the cell is not refilled here.
            if (row >= storage.getSize() && storage.getDocSource() == null) {
                storage.setSize(row + 1);
            }
            storage.setDoc(row, (MDocument) value);
            EventQueue.invokeLater(this::updateScrollBar);
        }
    }

    private Molecule molecule(int rec) {
        MDocument d = storage.getCachedDoc(rec, null);
        return d != null ? d.getPrimaryMolecule() : null;
    }

    /** Puts atom {@code atomSet} of record {@code atomSetIndex} into set {@code seq}. */
    public void setAtomSetSeq(int atomSetIndex, int atomSet, int seq) {
        Molecule m = molecule(atomSetIndex);
        // An atom index outside the molecule, or a record without a cached molecule, is ignored.
        if (m != null && atomSet >= 0 && atomSet < m.getAtomCount()) {
            m.getAtom(atomSet).setSetSeq(seq);
            refresh(atomSetIndex);
        }
    }

    /** Puts bond {@code index} of record {@code i} into set {@code seq}. */
    public void setBondSetSeq(int i, int index, int seq, int atomSet) {
        Molecule m = molecule(i);
        // A bond index outside the molecule is ignored.
        if (m != null && index >= 0 && index < m.getBondCount()) {
            m.getBond(index).setSetSeq(seq);
            refresh(i);
        }
    }

    /** Puts every bond of record {@code bsIndex} into set {@code seq}. */
    public void setBondSetSeqAll(int bsIndex, int seq) {
        Molecule m = molecule(bsIndex);
        if (m != null) {
            for (int k = 0; k < m.getBondCount(); ++k) {
                m.getBond(k).setSetSeq(seq);
            }
            refresh(bsIndex);
        }
    }

    protected void setWinScale(double scaleFactor) {
        // Canvases read the scale from the panel when they paint, so a repaint is enough.
        repaintMols();
    }

    protected void setWinScale(int column, double scaleFactor) {
        repaintMols();
    }

    protected void setDetachable(boolean d) {
        detachable = d;
    }

    /**
     * Opens a record in a window of its own (mode 1) or forgets its window (mode 0).
     * @param mode 1 to open, 0 when the window closes
     * @param index the record
     */
    protected void setWinmode(int mode, int index) {
        if (mode == 0) {
            // Mode 0 forgets the window and refills the cell, which enables its canvas again.
            frames.remove(index);
            refresh(index);
            return;
        }
        MDocument doc = storage.getCachedDoc(index, null);
        // A window opens only when the view is detachable, the document is cached, and the record
        // has no window yet.
        if (!detachable || doc == null || frames.containsKey(index)) {
            return;
        }
        // The window module is loaded by name and then given the index, the panel and the
        // document, before "newPanel" builds its view with dimension 3 for a 3D molecule and 2
        // otherwise.
        CallbackIface f = (CallbackIface) MarvinModule.load("view.swing.MViewFrame", parentWin);
        frames.put(index, f);
        f.callback("setIndex", Integer.valueOf(index));
        f.callback("setMolPanel", viewPanel);
        f.callback("setSketchDoc", doc);
        int dim = doc.getMainMoleculeGraph() != null && doc.getMainMoleculeGraph().getDim() == 3 ? 3 : 2;
        f.callback("newPanel", new Object[] {Integer.valueOf(dim), null});
        // The refill disables the cell's canvas while the window is open.
        refresh(index);
    }

    public Window getFrame(int index) {
        CallbackIface f = frames.get(index);
        // Null when the record has no window or the window is not a Window.
        return f instanceof Window ? (Window) f : null;
    }

    protected void updateRecord(int rowIndex) {
        refresh(rowIndex);
    }

    protected void repaintMolComponent(int rowIndex) {
        Cell c = visibleCell(rowIndex);
        if (c != null && c.canvas != null) {
            c.canvas.repaint();
        }
    }

    protected void repaintMols() {
        for (Cell c : cells) {
            if (c.canvas != null) {
                c.canvas.repaint();
            }
        }
    }

    protected void repaintText() {
        for (Cell c : cells) {
            for (JTextArea t : c.texts) {
                t.repaint();
            }
        }
    }

    protected void setVisibleSize(int rows, int cols) {
        if (viewPanel == null) {
            return;
        }
        // The new sizes are stored as parameters before the rebuild, so init reads them. Labels
        // and texts given by parameters are read again; topLeft is kept and clamped.
        viewPanel.changeProperty("visibleRows", String.valueOf(rows));
        viewPanel.changeProperty("cols", String.valueOf(cols));
        destruct();
        init(viewPanel, parentWin);
    }

    public void setAnimated(int rowIndex, boolean animationEnabled) {
        repaintMolComponent(rowIndex);
    }

    public ViewCanvas getCanvas(int index) {
        Cell c = visibleCell(index);
        // Also checks the cell's record, since a cell past the last record holds -1.
        return c != null && c.record == index ? c.canvas : null;
    }

    public void updateVisibleCells(int row) {
        refreshCells();
    }

    protected void removeCellFromPanel(int row) {
        // The canvas is hidden but the record's other components stay.
        removed.put(row, Boolean.TRUE);
        refresh(row);
    }

    protected void addCanvasAgain(int row, int rowVisible) {
        removed.remove(row);
        refresh(row);
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public int getVisibleCols() {
        return cols;
    }

    public int getVisibleCellIndex(int index) {
        int i = index - topLeft;
        // For example, topLeft 8 gives record 11 visible index 3, if it is within the count.
        return i >= 0 && i < cells.length && index < numRecords() ? i : -1;
    }

    public int getAbsoluteCellIndex(int cellIndex) {
        // The inverse of getVisibleCellIndex; it does not check the record count.
        return cellIndex >= 0 && cellIndex < cells.length ? topLeft + cellIndex : -1;
    }

    public void setBorderWidth(int width) {
        // Kept for cells that makeCell builds later.
        borderWidth = width;
        for (Cell c : cells) {
            c.panel.setBorder(width > 0 ? BorderFactory.createLineBorder(viewPanel.getBorderColor(), width) : null);
        }
    }

    public String getL(int cellIndex) {
        return labels.get(cellIndex);
    }

    public void setL(int cellIndex, String l) {
        labels.put(cellIndex, l);
        refresh(cellIndex);
    }

    public String getT(int textIndex) {
        return texts.get(textIndex);
    }

    public void setT(int textIndex, String t) {
        texts.put(textIndex, t);
        // The owning record is textIndex / textsPerCell; with three texts a cell, text 7 is record
        // 2's.
        if (textsPerCell > 0) {
            refresh(textIndex / textsPerCell);
        }
    }

    public void setRecordIDBackground(int cellIndex, Color c) {
        idColor(cellIndex)[0] = c;
        refresh(cellIndex);
    }

    public void setRecordIDForeground(int cellIndex, Color c) {
        idColor(cellIndex)[1] = c;
        refresh(cellIndex);
    }

    private Color[] idColor(int i) {
        // The color pair is made on first use, so each color can be set alone.
        Color[] c = idColors.get(i);
        if (c == null) {
            idColors.put(i, c = new Color[2]);
        }
        return c;
    }

    /** Sets the label of button {@code n} (cell * buttons a cell + button). */
    public void setActionB(int n, String label) {
        buttonLabels.put(n, label);
        // Dividing by at least 1 avoids a division by zero when the layout has no buttons.
        refresh(n / Math.max(1, buttonsPerCell));
    }

    /** Sets the command of button {@code n} (cell * buttons a cell + button). */
    public void setActionC(int n, String command) {
        buttonCommands.put(n, command);
        refresh(n / Math.max(1, buttonsPerCell));
    }

    public boolean getC(int cellIndex) {
        // An unset box reads as unchecked.
        return Boolean.TRUE.equals(checks.get(cellIndex));
    }

    public void setC(int cellIndex, boolean c) {
        checks.put(cellIndex, c);
        refresh(cellIndex);
    }

    /** Returns button {@code n} (cell * buttons a cell + button) if its cell is visible. */
    public AbstractButton getVisibleButtonB(int n) {
        // For example, with two buttons a cell, n 5 is button 1 of record 2.
        Cell c = buttonsPerCell > 0 ? visibleCell(n / buttonsPerCell) : null;
        return c != null ? c.buttons.get(n % buttonsPerCell) : null;
    }

    public AbstractButton getVisibleButtonC(int cellIndex) {
        Cell c = visibleCell(cellIndex);
        return c != null ? c.check : null;
    }

    public int indexOfButtonC(AbstractButton b) {
        for (Cell c : cells) {
            if (c.check == b) {
                // The record shown, or -1 when the box is in an empty cell.
                return c.record;
            }
        }
        return -1;
    }

    public int indexOfButtonB(AbstractButton b) {
        for (Cell c : cells) {
            int k = c.buttons.indexOf(b);
            if (k >= 0) {
                // The inverse of the button numbering.
                return c.record * buttonsPerCell + k;
            }
        }
        return -1;
    }

    protected void setVisibleCell(int absIndex) {
        refresh(absIndex);
    }

    protected void visibleCells(boolean enabled) {
        // Only enabling refetches and refills; disabling leaves the cells as they are.
        if (enabled) {
            fetchVisible();
            refreshCells();
        }
    }

    /**
     * Moves the selection with the arrow keys, scrolls with the page keys, and opens the
     * selected record with Enter.
     */
    protected void keyPressed(int keyCode) {
        // For example, with 4 columns, 2 visible rows and topLeft 0, Down from 7 goes to 11, which
        // is not visible, so topLeft becomes (11 / 4 - 2 + 1) * 4 = 4.
        int n = numRecords();
        int sel = viewPanel.getSelectedCellIndex();
        int next = sel;
        switch (keyCode) {
        case KeyEvent.VK_LEFT: next = sel - 1; break;
        case KeyEvent.VK_RIGHT: next = sel + 1; break;
        case KeyEvent.VK_UP: next = sel - cols; break;
        // With no selection, Down selects the first record.
        case KeyEvent.VK_DOWN: next = sel < 0 ? 0 : sel + cols; break;
        // The page keys scroll a screen without moving the selection; setTopLeft clamps the value.
        case KeyEvent.VK_PAGE_UP: setTopLeft(topLeft - cells.length); return;
        case KeyEvent.VK_PAGE_DOWN: setTopLeft(topLeft + cells.length); return;
        case KeyEvent.VK_HOME: next = 0; break;
        case KeyEvent.VK_END: next = n - 1; break;
        case KeyEvent.VK_ENTER:
            if (sel >= 0) {
                viewPanel.doubleClick(sel);
            }
            return;
        default: return;
        }
        // A move off either end, such as Left from 0, changes nothing.
        if (next >= 0 && next < n) {
            if (visibleCell(next) == null) {
                setTopLeft(next < topLeft ? next / cols * cols : (next / cols - visibleRows + 1) * cols);
            }
            viewPanel.setSelectedCellIndex(next);
            viewPanel.repaint();
        }
    }

    public int getTopLeft() {
        return topLeft;
    }

    public void setTopLeft(int t) {
        // Rounds down to a row start, then clamps; for example, with 4 columns, 10 becomes 8 and
        // is then limited to lastTopLeft.
        t = Math.max(0, Math.min(t - t % cols, lastTopLeft()));
        topLeft = t;
        // Set after topLeft, so the adjustment listener finds no change and does not scroll again.
        if (scrollBar != null && scrollBar.getValue() != t / cols) {
            scrollBar.setValue(t / cols);
        }
        fetchVisible();
        refreshCells();
    }

    public int getScrollBarRowIncrement() {
        return 1;
    }

    public void setScrollBarsValue(int maxRows, int totalRowCount) {
        // The second argument is used as the top row.
        setTopLeft(Math.max(0, totalRowCount) * cols);
    }

    public int[] getScrollBarsMax() {
        // Only the vertical bar exists, so the first element is always 0.
        return new int[] {0, scrollBar != null ? scrollBar.getMaximum() : 0};
    }

    public void setScrollBarsMax(int numCol, int preferredRowCount) {
        if (scrollBar != null) {
            // Kept at least the visible rows, as in updateScrollBar.
            scrollBar.setMaximum(Math.max(preferredRowCount, visibleRows));
        }
    }

    public void setVerticalScrollBarMaximum(int v) {
        if (scrollBar != null) {
            scrollBar.setMaximum(v);
        }
    }

    public int[] getScrollBarsMin() {
        return new int[] {0, 0};
    }

    public int[] getScrollBarsValue() {
        return new int[] {0, scrollBar != null ? scrollBar.getValue() : 0};
    }

    public boolean setSelectedCellIndex(int index) {
        // Accepts -1 for no selection, up to the last record; the selection frame is drawn by the
        // canvas from the panel's selection, so a repaint is all that is needed.
        if (index < -1 || index >= numRecords()) {
            return false;
        }
        repaintMolComponent(index);
        return true;
    }

    public void unselectMoleculeCell(int index) {
        repaintMolComponent(index);
    }

    public int molCellIndexFromCellIndex(int i) {
        // A record, a cell and a molecule cell share one index here.
        return i;
    }

    public int recordIndexFromCellIndex(int i) {
        return i;
    }

    public int recordIndexFromMolCellIndex(int i) {
        return i;
    }

    public String fieldKeyFromMolCellIndex(int col) {
        return null;
    }

    public int rowFromRecordIndex(int recordIndex) {
        // For example, 4 columns put record 9 in row 2.
        return recordIndex / cols;
    }

    public int getCellCount() {
        return numRecords();
    }

    /**
     * The scale at which a record's molecule fits its cell, no larger than the scale of the
     * cells ("winScale").
     */
    public double getBestTabScale(int rowIndex, int cellIndex) {
        MDocument doc = storage.getCachedDoc(rowIndex, null);
        Part m = nthPart('M', 0);
        // -1 means there is no molecule to fit, or no M part in the layout.
        if (doc == null || doc.getMainMoleculeGraph() == null || m == null
                || doc.getMainMoleculeGraph().getAtomCount() == 0) {
            return -1;
        }
        Cell c = visibleCell(rowIndex);
        // Uses the visible canvas once it has been laid out, otherwise the M part's preferred
        // size.
        Dimension d = c != null && c.canvas != null && c.canvas.getWidth() > 0 ? c.canvas.getSize()
                : new Dimension(m.width, m.height);
        // A fresh painter, so the record's own painter and its transform are not changed.
        MolPainter p = new MolPainter(viewPanel.painterCommon);
        p.setBoundsFor(doc.getMainMoleculeGraph(), false, false);
        return Math.min(p.maxScale(d), viewPanel.getWinScale());
    }

    protected void setTableContentsEnabled(boolean en) {
        for (Cell c : cells) {
            c.panel.setEnabled(en);
        }
    }

    public String getMultiPageSupportedPrintProviderClassName() {
        return "beldetia.marvin.modules.print.GridBagMPageTable";
    }
}
