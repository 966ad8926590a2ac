/*
 * Builds and refreshes a molecule table inside a ViewPanel from a stream of documents. start,
 * startNow and enqueueUpdate each begin the hourglass and queue an UpdateTask on the view
 * handler's scheduler. The task either reuses the current storage or reloads it through
 * setDocSource, which reads the first records on the record fetcher thread. It then runs
 * showMolecules, which rebuilds the layout on the event dispatch thread via initTable (grid bag or
 * spreadsheet) and fills the cached cells. Two listeners keep the view in step afterwards: one
 * forwards storage size changes to the view handler, the other fills cells as the record fetcher
 * delivers them. The fields startAt, maxSize, inputName and the two "shown set" flags are shared
 * between these steps.
 */
package beldetia.marvin.view.swing;

import beldetia.license.LicenseException;
import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.io.MFieldAccessor;
import beldetia.marvin.io.RewindableMDocSource;
import beldetia.marvin.io.fieldaccess.MFieldAccessorWrapper;
import beldetia.marvin.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.swing.ActionMenuItem;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.marvin.view.CellType;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.marvin.view.TaskScheduler;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Helper class displaying a table of molecules in a ViewPanel.
 */

public class TableSupport {

// MemberData

    public final TaskScheduler scheduler;
    /**
     * Record buffer size given to RewindableMDocSource when setDocSource wraps a source that
     * cannot rewind.
     */
    private static final int TMP_CACHE_SIZE = 512;

    /**
     * Bit flags for the flags argument of showMolecules; they can be OR-ed together, and
     * UpdateTask passes only SHOWMOL_PRESERVE_SETTINGS.
     */
    private static final int SHOWMOL_PRESERVE_SETTINGS = 1;
    private static final int SHOWMOL_NO_HOURGLASS = 2;

    /**
     * Class responsible for coloring SDF data fields.
     */
    private SDFColoring sdfColoring = null;

    /**
     * Molecule cell size written into the ":M:" entry of the grid bag "param" property;
     * setCellSize changes this object in place and takes effect at the next layout rebuild.
     */
    private Dimension cellSize = new Dimension(64,64);

    /**
     * The ViewPanel window, which will display the table and also holds the
     * visibility of several options.
     */

    private ViewPanel viewPanel = null;

    /**
     * Actual settings for the table.
     */

    private TableOptions tableOptions = null;

    /**
     * Opens the table options dialog; its label and icon come from SwingUtil.initAction in the
     * constructor, and setTableMenusEnabled switches it together with the four visibility actions.
     */
    private final Action tableOptionsAction = new AbstractAction() {
        public void actionPerformed(ActionEvent arg0) {
            tableOptions.showDialog();
        }
    };

    /**
     * Is fieldInfos (i.e. molname, fields,...) already set on TableOptions' GUI
     */
    private boolean fieldsShownSet = false;
    /**
     * Set only when initTable0 itself switches molecule names on from the examined records; while
     * it stays false, initTable0 examines the records again on every rebuild, even in a fixed view
     * mode.
     */
    private boolean nameShownSet = false;

    /**
     * Keep the original cache size if not zero.
     */
    private boolean autoCacheSize = false;

    /**
     * Last used shown coords (for detecting need to resubmit the UpdateTask)
     */

    private int startAt = Integer.MAX_VALUE;
    /**
     * The extreme start values make the first comparison in UpdateTask.run0 fail for ordinary
     * option values, so the first run loads through setDocSource. The docReader in setDocSource
     * lowers maxSize to the number of records read when reading stops early.
     */
    private int maxSize = Integer.MIN_VALUE;

    /** Name of the input file. */
    private String inputName;


// Constructor

    TableSupport(ViewPanel viewPanel) {
        // Must be assigned before the scheduler below is used, because its methods read viewPanel
        // at call time.
        this.viewPanel = viewPanel;
        // Routes user tasks through the record fetcher of whatever view handler the panel holds at
        // call time, so tasks follow a view handler that was replaced by a layout rebuild.
        scheduler = new TaskScheduler() {
            public void invokeLater(Runnable r, int priority) {
                ViewHandler vh = TableSupport.this.viewPanel.getViewHandler();
                vh.getRecordFetcher().enqueueAccess(r, priority, "user task", vh);
            }
            public void invokeAndWait(final Runnable r)
                    throws InterruptedException, InvocationTargetException {
                ViewHandler vh = TableSupport.this.viewPanel.getViewHandler();
                vh.getRecordFetcher().enqueueAccessAndWait(r, vh);
            }
            // Unlike the two methods above, this waits on the view handler's scheduler, where
            // UpdateTask runs, rather than on the record fetcher.
            public void waitForAll() throws InterruptedException {
                ViewHandler vh = TableSupport.this.viewPanel.getViewHandler();
                vh.getScheduler().waitForAll();
            }
        };
        // Starts with no coloring input or properties; setSDFColoring replaces this object, and
        // showMolecules re-initialises it before each fill.
        sdfColoring = new SDFColoring(this.viewPanel, null, null);
        tableOptions = new TableOptions(viewPanel);
        // Any change confirmed in the options dialog leads to a full redisplay with the current
        // document source.
        tableOptions.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                enqueueUpdate();
            }
        });

        // inits ViewPanel and TableOptions

        viewPanel.setCleanDim(viewPanel.getCleanDim());

        // A null key sets the general data field font; the three named keys are the pseudo-fields
        // for name, generic name and SMILES. initTable0 repeats these calls so that size changes
        // in the options are applied on each rebuild.
        setFieldFont(null, tableOptions.getFieldFontSize());
        setFieldFont("$MolName", tableOptions.getMolNameFontSize());
        setFieldFont("$GenName", tableOptions.getGenNameFontSize());
        setFieldFont("$SMILES", tableOptions.getSMILESFontSize());

        // Automatic cache sizing applies only when the storage had no capacity set when this
        // object was built; initCache checks this flag.
        autoCacheSize = getDocStorage().getCacheCapacity() == 0;

        // A "file" change decides whether the start and size subset may be edited. Property names
        // such as "doc2" carry a document index after the three-letter prefix, so "doc2" merges
        // the fields of getDocument(2) into the options.
        viewPanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String name = evt.getPropertyName();
                if (name.equals("file")) {
                    File f = TableSupport.this.viewPanel.getFile();
                    TableSupport.this.tableOptions.setSubsetChangable(f != null);
                } else if (name.startsWith("doc")) {
                    MDocument doc = TableSupport.this.viewPanel.getDocument(Integer.parseInt(name.substring(3)));
                    TableSupport.this.tableOptions.updateFields(doc);
                }
            }
        });
        // Restarts the table only when exactly one document is pasted at index 0 into a panel that
        // holds one molecule; other pastes leave the table as it is.
        viewPanel.addPasteListener(new MDocPasteListener() {
            public void mdocsPasted(MDocument[] mdocs, int index) {
                if (index == 0 &&
                    TableSupport.this.viewPanel.getMolCount() == 1 &&
                    mdocs.length == 1) {
                    start(new ArrayMDocSource(mdocs), "Pasted Molecule");
                }
            }
        });

        // Setup actions

        SwingUtil.initAction(tableOptionsAction, BasicActions.RESOURCES, "options", null);
    }


// Accessors

    public TableOptions getTableOptions() {
        return tableOptions;
    }

    /**
     * Copies the two values into the existing Dimension rather than keeping the caller's object.
     */
    public void setCellSize(Dimension cellSize) {
        this.cellSize.width = cellSize.width;
        this.cellSize.height = cellSize.height;
    }

    public void setSDFColoring(String input, Properties prop) {
        sdfColoring = new SDFColoring(viewPanel, input, prop);
    }
// Other public methods


    /**
     * Schedules displaying the given documents.
     */
    public void start(MDocSource docs, String inputName) {
        // The hourglass started here is ended in UpdateTask.run's finally block. The priority
        // passed is the zero-based start record from the options.
        viewPanel.beginHourglass();

        this.inputName = inputName;
        UpdateTask task = new UpdateTask(docs, inputName);
        viewPanel.getViewHandler().getScheduler().invokeLater(
                task,
                tableOptions.getStartAt() - 1,
                "showMolecules");
    }

    /**
     * Immediately
     */
    public void startNow(MDocSource docs, String inputName)
            throws InterruptedException, InvocationTargetException {

        // Same as start, but blocks the caller until the task has finished on the view handler's
        // scheduler.
        viewPanel.beginHourglass();

        this.inputName = inputName;
        UpdateTask task = new UpdateTask(docs, inputName);
        viewPanel.getViewHandler().getScheduler().invokeAndWait(task);
    }

    /**
     * Schedules redisplaying the molecules with the current table options.
     */
    public void enqueueUpdate() {
        // The no-argument UpdateTask reuses the storage's current document source, and it skips
        // the reload when the start and size options are unchanged.
        viewPanel.beginHourglass();

        UpdateTask task = new UpdateTask();
        viewPanel.getViewHandler().getScheduler().invokeLater(
                task,
                tableOptions.getStartAt() - 1,
                "showMolecules");
    }


    /**
     * Passing a null label makes the private overload ask the storage for the cell label.
     */
    public boolean setDocument(int flatRecordIndexFrom0, MDocument doc) {
        return setDocument(flatRecordIndexFrom0, doc, null);
    }


    /**
     * Useful for adding, for example, a molecule display listener.
     */
    public MDocStorage getDocStorage() {
        return viewPanel.getViewHandler().getStorage();
    }

    /**
     * Grid bag width is 32 plus 64 per column, capped at 32 below the screen width. With 4 columns
     * that is 32 + 256 = 288. Height is 32 plus 64 per row, capped at 96 below the screen height.
     * Other view types get a fixed width of 512.
     */
    public Dimension getDefaultSize() {
        //
        // TO DO: Take magnification into an account!
        //
        int maxRows = tableOptions.getMaxRows();
        int maxCols = tableOptions.getMaxCols();

        int viewHandlerType = tableOptions.getViewHandlerType();

        int width;
        int height;

        Dimension screenSize =
            Toolkit.getDefaultToolkit().getScreenSize();

        if (viewHandlerType == 1) { // grid bag view
            width = Math.min(32 + maxCols * 64, screenSize.width - 32);
        }
        else { // spreadsheet or automatic: a guess!
            width = 512;
        }
        height = Math.min(32 + maxRows * 64, screenSize.height - 96);

        return new Dimension(width, height);
    }

    /**
     * Adds the options item and four check boxes. Each check box runs its visibility action and
     * also queues a redisplay through the shared listener, so the new option shows without opening
     * the dialog.
     */
    public void makeTableMenu(Container container) {

        // Note:
        // - The appropriate availability of these menu items are
        //   managed by setTableMenusEnabled(boolean)

        // Options

        ActionMenuItem mi;
        mi = new ActionMenuItem(tableOptionsAction);
        container.add(mi);

        // Independent table parameters

        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                enqueueUpdate();
            }
        };

        JMenuItem mi2 = new ActionCheckBoxMenuItem(tableOptions.getFieldsShownAction());
        container.add(mi2);
        mi2.addActionListener(listener);

        mi2 = new ActionCheckBoxMenuItem(tableOptions.getMolNameShownAction());
        container.add(mi2);
        mi2.addActionListener(listener);

        mi2 = new ActionCheckBoxMenuItem(tableOptions.getGenNameShownAction());
        container.add(mi2);
        mi2.addActionListener(listener);

        mi2 = new ActionCheckBoxMenuItem(tableOptions.getSMILESShownAction());
        container.add(mi2);
        mi2.addActionListener(listener);

    }


// Private methods

    private void setTableMenusEnabled(boolean enabled) {
        // Used to lock the table menus while showMolecules rebuilds the view and while the record
        // fetcher pre-reads records.
        tableOptions.getMolNameShownAction().setEnabled(enabled);
        tableOptions.getGenNameShownAction().setEnabled(enabled);
        tableOptions.getSMILESShownAction().setEnabled(enabled);
        tableOptions.getFieldsShownAction().setEnabled(enabled);
        tableOptionsAction.setEnabled(enabled);
    }

    /**
     * Runs on the scheduler thread, not the event dispatch thread. Layout and visibility changes
     * are pushed to the event thread through EventQueue.invokeAndWait, while cell filling runs on
     * this thread. An empty storage returns at once and changes nothing.
     */
    private void showMolecules(final MDocStorage storage, int flags) {
        if (storage.getSize() < 1) {
            return;
        }

        // NOTE changes in this thread must be synchronized through
        // invokeLater(..) or invokeAndWait(..)!

        final Color savedBG = viewPanel.getMolbg();
        // Background, rendering and navigation mode are captured before the rebuild so that
        // SHOWMOL_PRESERVE_SETTINGS can restore them afterwards.
        final String savedRD = viewPanel.getRendering();
        final String savedNM = viewPanel.getNavmode();

        final ViewHandler vh = viewPanel.getViewHandler();
        final int origTopLeft = vh.getTopLeft();
        final int origColumnCount = vh.getColumnCount();
        final int origRecordsInARow = vh.getNumRecordsInARow();
        // Row of the first visible record under the old layout; for example, top-left 12 with 4
        // columns gives row 3.
        final int origTopRow = origTopLeft / origColumnCount;

        Component focusOwner = KeyboardFocusManager.
            getCurrentKeyboardFocusManager().getFocusOwner();
        // Focus is requested back at the end only if it was inside the panel before the panel is
        // hidden.
        final boolean needFocusRequest = focusOwner != null &&
            SwingUtilities.isDescendingFrom(focusOwner, viewPanel);

        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    // Menus are disabled and the panel hidden for the whole rebuild; both are
                    // restored in the second invokeAndWait below.
                    setTableMenusEnabled(false);

                    // Prevent frightfully slow changes
                    viewPanel.setVisible(false);

                    // No progress monitor is passed, so any record reading during examination runs
                    // without a dialog.
                    initTable(storage.getSize(), storage,
                              null /* no progress monitor */);
                    ViewHandler vh = viewPanel.getViewHandler();
                    int newColumnCount = vh.getColumnCount();
                    int newRecordsInARow = vh.getNumRecordsInARow();
                    int newTopLeft;
                    if (newColumnCount == origColumnCount &&
                        newRecordsInARow == origRecordsInARow) {

                        // it makes sense to jump to exactly the original topleft
                        // when layout params are the same
                        newTopLeft = origTopLeft;
                    } else {
                        // this way we fit the view into the new arrangement
                        int rowIndex = (origTopRow * origRecordsInARow) / newRecordsInARow;
                        // Keeps roughly the same first visible record. For example, old row 3 with
                        // 4 records per row covers record 12; with 2 records per row the row index
                        // is 12 / 2 = 6, and with 2 columns the new top-left is 12.
                        newTopLeft = rowIndex * newColumnCount;
                    }
                    vh.setTopLeft(newTopLeft);
                }
            });
        } catch (InterruptedException ex) {
            // A failed or interrupted rebuild is only logged; filling and re-showing the panel
            // still go ahead.
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        } catch (InvocationTargetException ex) {
            Throwable exTgt = ex.getTargetException();
            System.err.println("TableSupport.showMolecules:");
            exTgt.printStackTrace();
        }

        // Read before filling, with a floor of 2; it becomes the panel's clean dimension unless
        // settings are preserved.
        int tmpMaxDim = Math.max(2, storage.getMaxDimCached());

        // The coloring is initialised and handed to the current cell filler before any cell is
        // filled, so every cell uses the same coloring state.
        sdfColoring.init();
        vh.getCellFiller().setSDFColoring(sdfColoring);

        try {
            // The flag only controls whether this method adds its own hourglass; UpdateTask never
            // sets it and brackets the call with an hourglass of its own.
            if ((flags & SHOWMOL_NO_HOURGLASS) == 0) {
                viewPanel.beginHourglass();
            }
            fillCells(storage);

        } finally {
            if ((flags & SHOWMOL_NO_HOURGLASS) == 0) {
                viewPanel.endHourglass();
            }
        }

        // With preserve set, the three panel settings captured above are restored and the clean
        // dimension is left as it was; otherwise only the clean dimension is updated, and only
        // when it differs.
        if ((flags & SHOWMOL_PRESERVE_SETTINGS) != 0) {
            viewPanel.setMolbg(savedBG);
            viewPanel.setNavmode(savedNM);
            viewPanel.setRendering(savedRD);
        }
        else if (tmpMaxDim != viewPanel.getCleanDim()) {
            viewPanel.setCleanDim(tmpMaxDim);
        }

        try {
            // The repaint is requested while the panel is still hidden; showing the panel and
            // enabling menus happen afterwards on the event thread.
            viewPanel.repaint();
            // Prevent frightfully slow changes
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    viewPanel.setVisible(true); // Made in two steps so that
                    setTableMenusEnabled(true); // the menu of ViewFrame get
                                                // drawn very quickly.

                    if (needFocusRequest) {
                        // requestFocusInWindow does not raise the window; it only moves focus
                        // inside the already focused window.
                        viewPanel.requestFocusInWindow();
                    }
                }
            });
        } catch (InterruptedException ex) {
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        } catch (InvocationTargetException ex) {
            System.err.println("TableSupport.showMolecules: " + ex.toString());
        }
    }


    /**
     * Sets the document source of the storage and reads the first records.
     * Returns true if the storage is not empty afterwards.
     */
    private boolean setDocSource(MDocSource docs)
            throws InterruptedException {
        // These values are what UpdateTask.run0 later compares against the options to decide
        // whether a reload is needed.
        startAt = tableOptions.getStartAt();
        maxSize = tableOptions.getMaxSize();
        final MDocStorage s = getDocStorage();
        // Emptying the storage first keeps records from the previous source from remaining in the
        // table.
        s.setSize(0);

        final int cacheSize;

        // A maxSize of zero means no subset limit, so the cache holds three screens. For example,
        // 4 rows by 5 columns gives 3 × 20 = 60 records.
        if (maxSize != 0) {
            cacheSize = maxSize;
        } else {
            cacheSize =
                3 * (tableOptions.getMaxRows() * tableOptions.getMaxCols());
        }
        s.setCacheCapacity(cacheSize);

        // The listener is detached while the first records are read, so the view handler is not
        // notified record by record; it is re-attached and sent one notification at the end.
        s.removeListener(myStorageListener);

        final MDocSource mdocSource;
        // Non-rewindable sources are buffered so the storage can move back within TMP_CACHE_SIZE
        // records; a null source stays null and disables subset editing.
        if (docs != null) {
            if (docs.isRewindable()) {
                mdocSource = docs;
            } else {
                mdocSource = new RewindableMDocSource(docs, TMP_CACHE_SIZE);
            }
        } else {
            mdocSource = null;
        }

        tableOptions.setSubsetChangable(mdocSource != null);

        // The options keep a one-based start record, while the storage takes a zero-based offset,
        // so start 1 means offset 0.
        s.setDocSource(mdocSource, startAt - 1, maxSize);
        tableOptions.initFields();

        tableOptions.setListFont(viewPanel.getFieldFont(null));

        // GUI settings stored in the input replace the current ones only when saving global GUI
        // properties is enabled, the input has at least one such property, and the user answers
        // yes.
        if (viewPanel.getSaveGlobalGUIProperties()) {
            MPropertyContainer mpc = s.getGlobalGUIProperties();
            if (mpc != null && mpc.size() > 0) {
                if (JOptionPane.showConfirmDialog(
                        viewPanel,
                        "The input file includes GUI settings for Marvin.\n" +
                            "Are you sure to overwrite current settings " +
                            "with the input file stored ones?",
                        "Overwrite GUI settings",
                        JOptionPane.YES_NO_OPTION) ==
                        JOptionPane.YES_OPTION) {
                    viewPanel.setGlobalGUIProperties(mpc);
                }
            }
        }

        // Reads up to cacheSize records and merges each record's fields into the options, stopping
        // at the first null. If exactly cacheSize records were read with no limit, the size is set
        // one and a half times higher; 60 records gives (180 + 2) / 2 = 91. A missing record or a
        // read error sets maxSize to the count actually read, and a read error is also reported.
        Runnable docReader = new Runnable() {
            public void run() {
                MDocStorage storage = s;
                int offset = tableOptions.getStartAt() - 1;
                int mdocsSize = cacheSize;
                try {
                    for (int i = 0; i < mdocsSize; i++) {
                        MDocument mdoc = storage.getMainDoc(i);
                        if (mdoc == null) {
                            break;
                        }
                        tableOptions.updateFields(mdoc);
                    }

                    // s.size is not exact finally read from the reader but
                    // is approximated exactly by cache size
                    if (storage.getSize() == mdocsSize && maxSize == 0) {
                        storage.setSize((mdocsSize * 3 + 2) / 2);
                    }
                } catch (MDocStorage.RecordUnavailableException ex) {
                    maxSize = storage.getSize();
                } catch (IOException ex) {
                    maxSize = storage.getSize();
                    viewPanel.getErrorDisplay().error(
                        "Read error after molecule " + storage.getSize() +
                            ":\n" + ex.getMessage(), ex);
                }
            }
        };

        SequentialScheduler recordFetcherScheduler =
            viewPanel.getViewHandler().getRecordFetcher().getScheduler();
        // When already on the record fetcher thread, the reader runs inline rather than being
        // queued behind the current task and waited for from the same thread.
        if (recordFetcherScheduler.isTaskThread()) {
            docReader.run();
        } else {
            recordFetcherScheduler.invokeLater(
                    docReader,
                    0,
                    "initial molecule file reading");
            recordFetcherScheduler.waitForAll();
        }
        s.addListener(myStorageListener);
        // After re-attaching, the listener is called once by hand so the view handler learns the
        // size reached during the detached read.
        myStorageListener.storageSizeChanged(s, 0, s.getSize());
        return s.getSize() > 0;
    }

    /**
     * 0: has properties
     * 1: has names
     */
    private boolean[] examine(MProgressMonitor pm) {
        // Only the first four records, at most, are inspected, to keep the check cheap.
        final int toCheck = 4;

        boolean hasProp = false;
        boolean hasName = false;
        boolean numName = false;
        try {
            MDocStorage s = getDocStorage();
            int offset = s.getOffset();
            int sz = s.getSize();
            // An empty storage or a missing first record yields null, which initTable0 treats as
            // "no data" and so skips automatic decisions.
            if (sz == 0) {
                return null;
            }
            for (int i = 0; i < toCheck && i < s.getSize(); ++i) {
                MDocument mdoc = s.getMainDoc(i, pm);
                if (mdoc == null) {
                    if (i == 0) {
                        return null;
                    } else {
                        break;
                    }
                }
                Molecule mol = (Molecule)mdoc.getMainMoleculeGraph();
                hasProp |= mol.getPropertyCount() > 0;

                String name = mol.getName();
                name = name.trim();
                hasName |= name.length() != 0;

                // Names count as plain numbering only while every checked name equals its
                // one-based record number. With offset 10, names "11", "12", "13", "14" keep
                // numName true, so names are reported as absent; once one name breaks the
                // sequence, numName stays false.
                if (i == 0 || numName) {
                    numName = name.equals(String.valueOf(offset + i + 1));
                }
            }
        } catch (MDocStorage.RecordUnavailableException ex) {
        } catch (MDocStorage.CancellationException ex) {
        } catch (IOException ex) {
        }
        // A storage exception ends the scan early, and the flags gathered so far are returned
        // rather than null.
        return new boolean[] { hasProp, hasName && !numName };
    }

    /**
     * if size is negative (for example -1), then the size is not known a priori
     */
    private void initTable(int sizeMayBeNeg, MDocStorage s,
                           MProgressMonitor pm) {
        // A negative size means the record count is not known yet; it reaches initGridBagView
        // unchanged.
        initTable0(sizeMayBeNeg, s, pm);
    }

    private void initTable0(int sizeMayBeNeg, MDocStorage s,
                            MProgressMonitor pm) {
        final TableOptions t = this.tableOptions;
        // view handler types: 0 = automatic, 1 = grid bag view, 2 = spreadsheet view
        int viewHandler = t.getViewHandlerType();
        // Records are examined only when the view type is automatic or name visibility is still
        // unsettled. Automatic mode becomes spreadsheet (2) when the records have properties and
        // grid bag (1) otherwise.
        if (viewHandler == 0 || !nameShownSet) {
            boolean[] prop = examine(pm);
            if (prop != null) { // if NOT no file Reader

                boolean hasDocFields = prop[0];
                if (viewHandler == 0) {
                    viewHandler = hasDocFields ? 2 : 1;
                }
                boolean hasDocName = prop[1];
                if (!nameShownSet) {
                    // Names and fields are switched on automatically only when they are currently
                    // off, so a user's choice to show them is never switched off here.
                    if (!t.isMolNameShown()) {
                        t.setMolNameShown(hasDocName);
                        nameShownSet = true;
                    }
                }

                if (!fieldsShownSet) {
                    if (!t.getFieldsShown()) {
                        t.setFieldsShown(viewHandler == 2);
                        fieldsShownSet = true;
                    }
                }
            }
        }

        setFieldFont(null, t.getFieldFontSize());
        setFieldFont("$MolName", t.getMolNameFontSize());
        setFieldFont("$GenName", t.getGenNameFontSize());
        setFieldFont("$SMILES", t.getSMILESFontSize());

        // set getEndRecordIndex

        ViewHandler vh = viewPanel.getViewHandler();

        int maxSize = t.getMaxSize();
        // The last record to fetch is one-based: start 5 with size 10 gives 5 + 10 - 1 = 14, and
        // no size limit gives Integer.MAX_VALUE.
        int end = maxSize != 0 ? t.getStartAt() + maxSize - 1 : Integer.MAX_VALUE;
        vh.getRecordFetcher().setEndRecordIndex(end);

        // Only types 1 and 2 rebuild the view; any other value keeps the current view handler and
        // only refreshes fonts, the listener, the cell filler settings and the cache.
        if (viewHandler == 2) {
            initSpreadsheetView(viewPanel, s);
        }

        else if (viewHandler == 1) {
            initGridBagView(viewPanel, sizeMayBeNeg, s);
        }

        // The view handler is read again after the view was rebuilt, so the listener and cell
        // settings go to the handler now in use.
        vh = viewPanel.getViewHandler();
        RecordFetcher rf = vh.getRecordFetcher();

        // Removing before adding keeps the listener registered once across repeated rebuilds.
        rf.removeListener(myRFListener);
        rf.addListener(myRFListener);

        CellFiller cf = vh.getCellFiller();
        cf.setSDFColoring(sdfColoring);

        cf.setSingleCellLabelShown(t.isSingleCellLabelShown());

        cf.setMolNameShown(t.isMolNameShown());
        cf.setGenNameShown(t.isGenNameShown());
        cf.setSMILESShown(t.isSMILESShown());
        cf.setFieldsShown(t.getFieldsShown());
        cf.setSelectedFields(t.getSelectedFields());

        // Called last, so in automatic mode the capacity set here replaces the one chosen in
        // setDocSource.
        initCache();
    }

    /**
     * Keeps the current font's name and style and changes only its size; a field with no font gets
     * a plain Dialog font of that size.
     */
    private void setFieldFont(String field, int size) {
        Font f = viewPanel.getFieldFont(field);
        Font ff;
        if (f == null) {
            ff = new Font("Dialog", Font.PLAIN, size);
        } else {
            ff = new Font(f.getName(), f.getStyle(), size);
        }
        viewPanel.setFieldFont(field, ff);
    }

    private void initGridBagView(ViewPanel vp, int sizeMayBeNeg,
                                 MDocStorage s) {

        final int maxCols = tableOptions.getMaxCols();
        final int maxRows = tableOptions.getMaxRows();

        // Columns are the record count capped at maxCols, and rows are the count divided by
        // columns, rounded up. For 10 records with at most 4 columns that is 4 columns and 3 rows.
        int cols = sizeMayBeNeg < maxCols ? sizeMayBeNeg : maxCols;
        int rows = sizeMayBeNeg % cols == 0
            ? sizeMayBeNeg / cols : sizeMayBeNeg / cols + 1;

        // The computed row count is used only when it is below maxRows and the storage is absent
        // or its size is final; otherwise maxRows is used, since more records may still arrive.
        rows = rows < maxRows && (s == null || s.isSizeFinal())
            ? rows : maxRows;
        cols = cols < maxCols ? cols : maxCols;

        int order = 0;

        final boolean molNameShown = tableOptions.isMolNameShown();
        final boolean genNameShown = tableOptions.isGenNameShown();
        final boolean smilesShown = tableOptions.isSMILESShown();

        final boolean fieldsShown = tableOptions.getFieldsShown();
        final String[] selectedFields = fieldsShown
            ? tableOptions.getSelectedFields() : null;
        final int numSelectedFields = fieldsShown
            ? selectedFields.length : 0;

        int fieldSize = tableOptions.getFieldFontSize();
        int molNameFieldSize = tableOptions.getMolNameFontSize();
        int genNameFieldSize = tableOptions.getGenNameFontSize();
        int smilesFieldSize = tableOptions.getSMILESFontSize();

        boolean singleCellShown = tableOptions.isSingleCellLabelShown();
        // The single-cell label is shown when the option asks for it or when there is more than
        // one record.
        boolean singleCellLabelShown = singleCellShown || sizeMayBeNeg > 1;
            // Name, properties, and label...

        Properties p = new Properties();
        p.setProperty("viewhandler", "GridBagView");

        // rows is set to zero, so that the GridBagView makes its own layout
        p.setProperty("rows", "0");
        p.setProperty("cols", "" + cols);

        p.setProperty("visiblecols", "" + cols);
        p.setProperty("visiblerows", "" + rows);

        // Two base entries plus one per shown name, generic name or SMILES line, plus one per
        // selected field. Molecule names with three fields gives 2 + 1 + 3 = 6.
        int layoutCount =
            2 + numSelectedFields + (molNameShown ? 1 : 0) +
            (genNameShown ? 1 : 0) + (smilesShown ? 1 : 0);

        // Each shown element adds a segment numbered by the running order counter. With only the
        // molecule and its name shown, this yields ":3:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:nw:h:0:0".
        // All selected fields share one segment spanning numSelectedFields rows.
        p.setProperty("layout",
                      ":" + layoutCount + ":1" +
                      (singleCellLabelShown ?
                       ":L:" + (order++) +
                       ":0:1:1:c:h:0:0"
                       : "") +
                      ":M:" + (order++) + ":0:1:1:c:b:1:1" +
                      (molNameShown ? ":T:" + (order++) + ":0:1:1:nw:h:0:0" : "") +
                      (genNameShown ? ":T:" + (order++) + ":0:1:1:nw:h:0:0" : "") +
                      (smilesShown ? ":T:" + (order++) + ":0:1:1:nw:h:0:0" : "") +
                      ((fieldsShown && numSelectedFields != 0) ?
                       (":T:" + (order++) + ":0:" + numSelectedFields + ":1:nw:b:0:0")
                       : "")
        );
        // Lists the same segments in the same order as the layout string, giving the molecule cell
        // its size and each text segment its font size. For a 64 × 64 cell with names at size 12
        // this yields ":M:64:64:T:12:10:r".
        p.setProperty("param",
                    (singleCellLabelShown ? (":L:10b") : "") +
                    ":M:" + cellSize.width + ":" + cellSize.height +
                    (molNameShown ? 
                     (":T:" + molNameFieldSize + ":10:r") : "") +
                    (genNameShown ? 
                     (":T:" + genNameFieldSize + ":10:r") : "") +
                    (smilesShown ? 
                     (":T:" + smilesFieldSize + ":10:r") : "") +
                    ((fieldsShown && numSelectedFields != 0) ?
                     (":T:" + fieldSize + ":10:r")
                     : "")
        );
        vp.setProperties(p);

        // The storage listener is re-attached here so size changes reach the grid bag view,
        // removing it first so it is never registered twice.
        if (s != null) {
            s.removeListener(myStorageListener);
            s.addListener(myStorageListener);
        }


        // The first runnable disables the table menus and the second enables them again; the
        // record fetcher decides when each one runs.
        vp.getViewHandler().getRecordFetcher().setPrereadListeners(
            new Runnable() {
                public void run() {
                    setTableMenusEnabled(false);
                }
            },
            new Runnable() {
                public void run() {
                    setTableMenusEnabled(true);
                }
            }
        );
    }

    private void initSpreadsheetView(ViewPanel vp, MDocStorage s) {
        final int rowHeight = tableOptions.getRowHeight();
        final int columnWidth = tableOptions.getColumnWidth();

        Properties p = new Properties();

        // Holds the column list of the spreadsheet; each column is appended as a comma-separated
        // entry after the "#".
        StringBuffer sb = new StringBuffer("SpreadsheetView:#");

        boolean frozenColsDec = false;

        int mmf = tableOptions.getMainMolFieldness();
        // The main molecule column appears when bit 2 of the option is set, or in automatic mode
        // (0) for a non-empty storage with no document source, such as documents set one by one.
        if ((mmf & 2) != 0 ||
            (mmf == 0 &&          // automatic mode
             s != null && s.getSize() != 0 &&
             s.getDocSource() == null)) {

            sb.append(",M");
        }

        if (tableOptions.isMolNameShown()) {
            // Before the first non-molecule column, the helper below inserts a single ",|" marker,
            // which separates the leading molecule column from the rest.
            frozenColsDec = fixColumns(frozenColsDec, sb);
            sb.append(",T:$MolName");
        }
        if (tableOptions.isGenNameShown()) {
            frozenColsDec = fixColumns(frozenColsDec, sb);
            sb.append(",T:$GenName");
        }
        if (tableOptions.isSMILESShown()) {
            frozenColsDec = fixColumns(frozenColsDec, sb);
            sb.append(",T:$SMILES");
        }


        // The storage's field accessor is wrapped once and reused afterwards; the wrapper is told
        // which of the three pseudo-fields are enabled.
        MFieldAccessor acc = getDocStorage().getFieldAccessor();
        if (!(acc instanceof MFieldAccessorWrapper)) {
            acc = new MFieldAccessorWrapper(acc);
            getDocStorage().setFieldAccessor(acc);
        }
        MFieldAccessorWrapper mfaw = (MFieldAccessorWrapper)acc;
            mfaw.setMolNameEnabled(tableOptions.isMolNameShown());
            mfaw.setGenNameEnabled(tableOptions.isGenNameShown());
            mfaw.setSMILESEnabled(tableOptions.isSMILESShown());

        if (tableOptions.getFieldsShown()) {
            String[] selectedFields = tableOptions.getSelectedFields();
            CellType[] fieldTypes = tableOptions.getSelectedFieldTypes();
            for (int i = 0; i < selectedFields.length; ++i) {
                frozenColsDec = fixColumns(frozenColsDec, sb);
                String tp;
                // Fields typed as molecules get molecule columns; all other types are shown as
                // text. The field name is escaped before being appended.
                if ((fieldTypes[i] == CellType.MOLECULE)) {
                    tp = ",M:";
                } else {
                    tp = ",T:";
                }
                sb.append(tp);
                sb.append(EncodingUtil.escape(selectedFields[i], 2));
            }

        }

        p.setProperty("viewhandler", sb.toString());

        p.setProperty("rowheight",
                      String.valueOf(rowHeight));
        p.setProperty("columnwidth",
                      String.valueOf(columnWidth));
        // Per-column widths come from the options as a prepared string, alongside the default row
        // height and column width.
        p.setProperty("columnwidths",
                      tableOptions.getColumnWidthsString());

        vp.setProperties(p);
    }

    /**
     * Returns true after the first call, so with the caller storing the result the ",|" marker is
     * appended at most once per spec. For example, name plus one field gives
     * "SpreadsheetView:#,M,|,T:$MolName" followed by the field column.
     */
    private boolean fixColumns(boolean frozenColsDec, StringBuffer sb) {
        if (!frozenColsDec) {
            frozenColsDec = true;
            sb.append(",|");
        }
        return frozenColsDec;
    }

// iterates over the cache index and fill the cell with information on molecule
    private void fillCells(MDocStorage sp) {

        int size = sp.getSize();

        // Only records already in the storage cache are filled here; the others are filled later
        // through the record fetcher listener.
        int[] cachedIndices = sp.getCachedDocIndices();
        MProgressMonitor pm =
            new MDialogProgressMonitor(viewPanel, "Reading input");

        // A failure on one record is reported and the loop moves on, so a single bad record leaves
        // only its own cell empty.
        for (int k = 0; k < cachedIndices.length; ++k) {
            int i = cachedIndices[k];
            MDocument doc = null;
            try {  // mdoc is already cached
                doc = sp.getMainDoc(i, pm);
            } catch (MDocStorage.RecordUnavailableException ex) {
                viewPanel.getErrorDisplay().error(
                        "Cannot get non-existent record", ex);
            } catch (MDocStorage.CancellationException ex) {
                viewPanel.getErrorDisplay().error(
                        "Cannot get record because operation was cancelled", ex);
            } catch (IOException ex) {
                viewPanel.getErrorDisplay().error(
                    "Read error before getting molecule " + i + ":\n" +
                    ex.getMessage(), ex);
            }
            if (doc != null) {
                fillCell(i, doc, sp.getDocLabel(i, doc), size);
            }
        }

        // Focus is requested after filling, whether or not any cell was filled.
        viewPanel.requestFocus();
    }

    /**
     * Returns false, without filling anything, when the panel has no view handler yet.
     */
    private boolean setDocument(int i, MDocument doc, String cellLabel) {
        ViewHandler vh = viewPanel.getViewHandler();
        if (vh != null) {
            int size = vh.getNumRecords();
            MDocStorage s = vh.getStorage();

            if (cellLabel == null) {
                cellLabel = s.getDocLabel(i, doc);
            }

            fillCell(i, doc, cellLabel, size);
            return true;
        } else {
            return false;
        }
    }

    private void fillCell(int i, MDocument doc, String cellLabel, int size) {
        ViewHandler vh = viewPanel.getViewHandler();
        if (vh != null) {
            CellFiller cf = vh.getCellFiller();
            if (cf.getSDFColoring() == null) {
                cf.setSDFColoring(sdfColoring);
            }
            TableOptions t = tableOptions;
            // The count is taken before filling because filling a cell can add newly found fields
            // to the options.
            int selectedFieldCount = t.getSelectedFieldCount();
            cf.fillCellInViewApp(i, doc, cellLabel, size);

            // When new fields were discovered and fields are shown, a redisplay is queued so the
            // layout gains columns or rows for them.
            if (t.getSelectedFieldCount() > selectedFieldCount && t.getFieldsShown()) {
                enqueueUpdate();
            }
        }
    }

    /**
     * Does nothing unless the storage had no capacity at construction. With a size limit, that
     * limit becomes the capacity; otherwise it is three screens with a floor of 100, so 2 rows by
     * 3 columns gives max(18, 100) = 100.
     */
    private void initCache() {
        if (!autoCacheSize) return;

        MDocStorage s = getDocStorage();
        if (tableOptions.getMaxSize() != 0) {
            s.setCacheCapacity(tableOptions.getMaxSize());
        } else {
            s.setCacheCapacity(Math.max(3 * tableOptions.getMaxRows()
                                        * tableOptions.getMaxCols(), 100));
        }
    }

// Inner classes

    private class UpdateTask implements Runnable {
        /**
         * True for redisplays of the current source, which may reuse the loaded storage; false
         * when a new source was given.
         */
        private boolean update;
        private String inputName;
        private MDocSource docSource;

        /**
         * Takes the document source from storage at construction time, and uses the outer input
         * name.
         */
        public UpdateTask() {
            this(true, getDocStorage().getDocSource(), null);
        }

        public UpdateTask(MDocSource docSource, String inputName) {
            this(false, docSource, inputName);
        }

        /**
         * A null input name falls back to the one last stored by start or startNow.
         */
        private UpdateTask(boolean update, MDocSource docSource, String inputName) {
            this.update = update;
            this.docSource = docSource;
            if (inputName != null) {
                this.inputName = inputName;
            } else {
                this.inputName = TableSupport.this.inputName;
            }
        }

        /**
         * Ends the hourglass begun by start, startNow or enqueueUpdate, even when the task fails.
         */
        public void run() {
            try {
                run0();
            } finally {
                viewPanel.endHourglass();
            }
        }

        private void run0() {
            MDocStorage storage = null;
            // The storage is reused only for an update whose start and size options match those
            // recorded by the last setDocSource; any difference reloads from the source.
            if (update &&
                tableOptions.getStartAt() == startAt &&
                tableOptions.getMaxSize() == maxSize) {
                storage = getDocStorage();
            } else {
                try {
                    if (setDocSource(docSource)) {
                        storage = getDocStorage();
                    } else {
                        storage = null;
                    }
                }
                catch (LicenseException lex) {
                    // Errors are shown on the event dispatch thread, since this task runs on the
                    // scheduler thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            viewPanel.getErrorDisplay().error(
                                lex.getMessage(), lex);
                        }
                    });
                }
                catch (Exception ex) {
                    final StringBuffer sb =
                        new StringBuffer("Error during molecule display: " + ex);
                    // An input name of "unknown" leaves out the sentence naming the input.
                    if (!"unknown".equals(inputName))
                        sb.append("\nCannot load structures from " + inputName + ".");
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            viewPanel.getErrorDisplay().error(sb.toString(), ex);
                        }
                    });
                }
            }
            // After a reload that failed or found no records, the table is set up as a one-record
            // layout with no storage instead of showing molecules.
            if (storage != null) {
                viewPanel.beginHourglass();
                try {
                    showMolecules(getDocStorage(), SHOWMOL_PRESERVE_SETTINGS);
                }
                finally {
                    viewPanel.endHourglass();
                }
            } else {
                initTable(1, null, null);
            }
        }
    }

    /**
     * Forwards storage size changes and size finalization to the view handler current at call
     * time, and ignores them while there is none; produced documents need no action here.
     */
    private MDocStorage.Listener myStorageListener =
        new MDocStorage.Listener() {
        public void docProduced(MDocStorage storage, MDocument mdoc, int docIndex) {
        }
        public void storageSizeChanged(MDocStorage storage, int newSize, int sizeFix) {
            ViewHandler vh = viewPanel.getViewHandler();
            if (vh != null) {
                vh.storageSizeChanged(newSize, sizeFix);
            }
        }

        public void storageSizeFinalized(MDocStorage storage) {
            ViewHandler vh = viewPanel.getViewHandler();
            if (vh != null) {
                vh.storageSizeFinalized(storage.getSize());
            }
        }
    };

    /**
     * Blocks the fetcher's calling thread until the received records are filled on the event
     * thread. Indices are absolute: record index 20 with 5 documents fills cells 20 to 24.
     * Interruption and errors raised while filling are ignored.
     */
    private RecordFetcher.Listener myRFListener =
        new RecordFetcher.Listener() {

        public void recordsRetrieved(final MDocStorage storage,
                                     final VisibleDocuments wantedDocs,
                                     final VisibleDocuments recvdDocs) {
            try {
                EventQueue.invokeAndWait(new Runnable() {
                    public void run() {
                        int offset = recvdDocs.getRecordIndex();
                        int count = recvdDocs.getNumDocuments();
                        for (int i = offset; i < offset + count; ++i) {
                            MDocument mdoc = recvdDocs.getMainDocument(i);
                            String cellLabel = storage.getDocLabel(i, mdoc);
                            fillCell(i, mdoc, cellLabel, storage.getSize());
                        }
                    }
                });
            } catch (InterruptedException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    };

}
