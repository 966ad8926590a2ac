/*
 * Shows molecule documents in a grid of cells and drives the menu commands that act on them. Cells
 * are grouped into records: cell index = record index × molecules per record + position, and the
 * storage, painters, canvases and layout all sit behind the view handler. molInit reads the
 * parameters and builds or reuses that handler. startstop then starts asynchronous loaders whose
 * results come back through molLoaderFinished into molLoaded and updateRecord. Most commands use
 * the selected cell, or cell 0 when nothing is selected and the panel has exactly one cell. Saving
 * writes a header and then lets SaveThread write the records in batches on the handler's
 * scheduler.
 */
package beldetia.marvin.view.swing;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.common.AtomSelectionHandler;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.CommonActions;
import beldetia.marvin.common.swing.DispOptsActions;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.common.swing.action.ViewRecentFileActions;
import beldetia.marvin.common.swing.modules.MessagePanel;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.marvin.paint.internal.ColorCollection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.MActionComponent;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.SequentialScheduler;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;
import beldetia.struc.prop.MMoleculeProp;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Also listens for mouse events from the cell buttons and for copy/paste and page events. With 2
 * molecules per record, cell 5 is position 1 of record 2, and every index conversion below uses
 * that rule.
 */
public class ViewPanel extends MolPanel implements
        MouseListener, BasicActions.CCCPListener, PagesActions.Listener {
    
    private static final long serialVersionUID = 802342314015862847L;
    
    /**
     * Localized texts used by initActions for the find actions and by the menu builders for
     * submenu labels; the bundle is looked up once per class.
     */
    static final ResourceBundle RESOURCES = getResourceBundle(ViewPanel.class.getName());

    /**
     * Passed unchanged to CommonActions when getCommonActions first creates it; nothing else in
     * this class reads it.
     */
    private static int[] MM_MAP = { 0, 1, 3, 2, 4 };
    public static final String BADP = "Bad applet parameter \"";
    /**
     * Counts every construction and is never decreased, unlike live below.
     */
    private static long total = 0;
    /**
     * Increased in the constructor and decreased in finalize, so it counts panels that have been
     * created but not yet finalized.
     */
    private static long live = 0;

    /**
     * Window of a detached panel, set only by the detached constructor and null for the main
     * panel; molInit hands it to viewHandler.init.
     */
    private Window molFrame = null;


    /* GUI part */
    private ViewActions viewActions;
    /**
     * The nine keyboard navigation actions built in initActions; actionPerformed turns their
     * commands into viewHandler.keyPressed calls, and listeners added to the panel are added to
     * them too.
     */
    private MAction[] navigationActions;
    /**
     * One entry per record, filled from parameters through setMolString and setScript; startstop
     * takes the array, sets the field to null and starts one loader per non-null entry.
     */
    String[] molStrings = null; // molecular data for the initialization
    private String molString = null; // molecular data when using the "mol" parameter

    private Vector[] rasmolScripts = null; // rasmol scripts
    private AtomSelectionHandler[] moleculeSelections = null; // selections for all molecules
    private MarvinModule[] rasmolScripters = null; // rasmol scripter modules (one instance for each molecule)


    /**
     * Built or reused in molInit and set to null by destroy; many methods call it without a null
     * check, so they must not run before molInit or after destroy.
     */
    private ViewHandler viewHandler = null;
    /**
     * Font returned for the null field key; fieldFontMap holds the fonts of named fields and is
     * created on the first non-null font.
     */
    private Font defaultFieldFont = null;
    private Map<String, Font> fieldFontMap = null;
    
    /**
     * Enabled only while no cell is selected (updateSelectionDependentActions); it opens the find
     * dialog through doFind.
     */
    private final Action findAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            doFind();
        }
    };

    /**
     * Starts disabled in initActions and is enabled when the find module reports a non-empty
     * search word.
     */
    private final Action findAgainAction = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            doFindAgain();
        }
    };
    /**
     * Scale of the molecule cells; molInit resets it to 26.4 before reading the "winScale|mag"
     * parameter, and setWinScale also stores it in the user settings.
     */
    private double winScale = 0.0;
    private int borderWidth = 0;
    private Color borderColor = null;
    /**
     * A non-positive value means each cell uses its own best scale (see getTabScale(int)); reads
     * and writes go through tabScaleLock.
     */
    private double tabScale = -1.0;
    private boolean autoTabScale = false;
    /**
     * When set, the next getTabScale(boolean) call recomputes the common scale from every cell and
     * clears the flag.
     */
    private boolean tabScaleCalcNeeded = false;

    /**
     * Whether the molecules spin in sync.
     */
    private boolean animSynchronized;
    /**
     * Set by molInit after the handler is ready, and cleared by startstop once it has started the
     * loaders, so each init loads the parameter data once.
     */
    private boolean startLoad;

    /**
     * The rows and cols parameters.
     */
    private int rows; // rows attribute
    private int cols; // cols attribute

    /**
     * Animation module, loaded on first use by getAnimator; most readers treat null as "nothing
     * animated", while animate, setSpin and destroy create it.
     */
    private MarvinModule animator = null;

    /**
     * Stores if a molecule can be selected by clicking it.
     */
    boolean selectable = true;

    /**
     * Stores if a molecule can be edited.
     */
    private int editable = 0;

    /**
     * Stores if a molecule can be imported from the clipboard.
     */
    private boolean importEnabled = true;

    /**
     * Sketcher bridge loaded by launchSketcher; it is told about start/stop and removals, and
     * destroy or destroySketcher release it.
     */
    private CallbackIface skbridge = null; // the interface for sketch module

    /**
     * The FindText module, or null if not created yet.
     * Created when the user first invokes the find dialog.
     */
    private CallbackIface findTextModule = null;

    /**
     * The index of the selected molecule (=molCanvas) for the menu operations.
     */
    private int selected;

    /**
     * If this value is true, double-click opens a detached viewer window (see setWinmode).
     */
    private boolean detachable = true;

    /**
     * Transient, so initTransient creates it both in the constructor and after deserialization in
     * readObject; it guards tabScale and the scale scans.
     */
    transient Object tabScaleLock;
    /**
     * Number of best-scale scans running; while non-zero, getTabScale(true) returns the current
     * value without taking tabScaleLock.
     */
    private int tabScaleCalcInProgress = 0;
    private boolean draggable = true;
    /**
     * Per-cell background colors from the "molbg" parameter, keyed by cell index; getMolbg(dim,
     * index) falls back to the common background for cells without an entry.
     */
    private Map<Integer, Color> molbgMap;
    private MoleculeProvider sketchMoleculeProvider;
    
    /**
     * Created on first use by getTableSupport and kept for the panel's lifetime.
     */
    private TableSupport tableSupport;
    /**
     * Created on first use by getCommonActions, which the constructor already calls on its second
     * line.
     */
    protected CommonActions commonActions;

    /**
     * Initializes the major part of the panel.
     * This method is called from the public constructors.
     * @param rootComponent the root component
     * @param dim the clean dimension
     * @param userSettings the user settings
     */
    public ViewPanel(Component rootComponent, int dim, UserSettings userSettings) {
        // The superclass sets up the common painter and settings used by every step below.
        super(rootComponent, userSettings);

        // The paste action follows importEnabled, which is still true at this point; molInit may
        // change it from the "importEnabled" parameter.
        getCommonActions().getPasteAction().setEnabled(importEnabled);

        // Instance counters; live is decreased again in finalize.
        ++total;
        ++live;

        // The panel's own key handlers below do nothing; keyboard navigation goes through
        // navigationActions instead.
        addKeyListener(this);

        // Loads the background, rendering and navigation mode stored in the user settings for this
        // dimension. For 3D the display options then have bits 0x38 cleared and 0x18 set, without
        // firing an event but with the menu states updated.
        setCleanDim(dim);
        if (dim == 3) {
            setDispopts((getDispopts() & ~0x38) | 0x18, false, true);
        }

        // Must come before addActionListenerToMyActions, which walks navigationActions, and before
        // setEditable or any other use of viewActions, since both arrays are created here.
        initActions();

        // Creates tabScaleLock; the handler does not exist yet, so its transient part is skipped.
        initTransient();
        addActionListenerToMyActions(this);
        // Slot 0 of the inherited navigation-mode cursors becomes the move cursor.
        navmodeCursors[0] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

        // -1 means no selected cell; the update that follows enables find and disables the
        // select-conformer clean action.
        selected = -1;
        updateSelectionDependentActions();
    }

    /**
     * Constructor for detached panel.
     * @param rootComponent
     * @param mainPanel
     * @param dim
     * @param properties
     */
    public ViewPanel(Window rootComponent, MolPanel mainPanel, int dim, Properties properties) {
        // The main panel is passed in as the root component, and null as the user settings, to the
        // general constructor.
        this(mainPanel, dim, null);
        // The copied properties take effect before detachable is switched off.
        setProperties(properties);
        // A detached panel cannot detach again; setDetachable forwards to viewHandler, so this
        // step depends on a handler existing by then.
        setDetachable(false);
        // Stored after construction; molInit passes it to viewHandler.init.
        this.molFrame = rootComponent;
        // by default no selected molecule canvas
        selected = -1;
        updateSelectionDependentActions();
    }
    
    /**
     * Built on first use from this panel; later calls return the same object.
     */
    public TableSupport getTableSupport() {
        if (tableSupport == null) {
            tableSupport = TableSupportCreator.create(this);
        }
        return tableSupport;
    }

    /**
     * Shows the molecules of a structure file in the table, one record a cell. Without a file,
     * the user chooses one.
     * @param f the file, or null to ask for one
     * @param format the format (with options), or null to recognize it
     */
    @Override
    public void openMolfile(File f, String format) {
        // A null file opens a chooser, and cancelling the chooser (null again) returns without
        // doing anything.
        if (f == null && (f = chooseFileToOpen()) == null) {
            return;
        }
        try {
            // A null format lets the importer recognize it; the table support reads the records
            // and labels them with the file name.
            getTableSupport().start(new MolImporter(f, format), f.getName());
            // The file is recorded as opened only after the importer was created and started
            // without an IOException.
            fileOpened(f);
        } catch (IOException e) {
            getErrorDisplay().error("Cannot read " + f, e);
        }
    }
    
    /****************************************************************************************
     * Public API
     *****************************************************************************************/

    public String getAppletInfo() {
        return "MarvinView ".concat(mver).concat(", (C) 1998-2011 Example Software Ltd.");
    }

    public String getProgName() {
        return "MarvinView";
    }

    /**
     * Returns an empty about path.
     *
     * @return the aboutPath
     */
    public String getAboutPath() {
        return "";
    }

    public String getHelpSetLocation() {
        return "help/view_set.hs";
    }

    protected String getHelpPropertyName() {
        return "viewHelp";
    }

    protected String getQuickHelpPropertyName() {
        return "viewQuickHelp";
    }

    /**
     * May run again on the same panel, so it first clears components and action groups, then
     * resets the defaults, reads the parameters, builds or reuses the handler, applies spins and
     * scripts and finally shows the cells.
     */
    protected void molInit() throws Throwable {
        // Clears the components left by a previous init before the layout is rebuilt.
        removeAll();

        // Drops the action groups of an earlier init so the menus can be built again.
        cleanupActionGroups();

        /* panel controls */
        super.molInit();
        // An animator left from an earlier init is reset before the new content arrives.
        if (animator != null) {
            animator.modfunc("init");
        }

        // Defaults, restored on every init: no rows given, 1 column and a cell scale of 26.4, each
        // overridden by its parameter below.
        rows = 0;
        cols = 1;
        winScale = 26.4;
        String param;

        // The value must start with '#' to be used. For "#ffffff,0:#ff0000,3:#00ff00" cell 0 gets
        // red and cell 3 gets green; the leading color is not read here.
        param = getParameter("molbg");
        if (param != null && param.length() != 0 && param.charAt(0) == '#') {
            // molbg: a color, optionally followed by comma separated
            // index:#XXXXXX assignments
            int index = param.indexOf(',');
            // Drops everything up to the first comma. Without a comma the whole value is
            // tokenized, and since "#ffffff" has no ':' the map stays empty.
            if (index >= 0) {
                param = param.substring(index + 1);
            }

            // Each comma-separated token has the form index:#RRGGBB.
            StringTokenizer st = new StringTokenizer(param, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                index = s.indexOf(':');
                if (index < 0) {
                    // skip entries without an index
                    continue;
                }
                // A non-numeric index or a malformed color throws here and ends molInit.
                int key = Integer.parseInt(s.substring(0,index));
                Color col = Color.decode(s.substring(index+1));
                // The map exists only once the parameter yields at least one entry, so
                // getMolbg(dim, index) can test it for null.
                if (molbgMap == null) {
                    molbgMap = new HashMap<Integer, Color>();
                }
                molbgMap.put(new Integer(key), col);
            } 
        }

        // winScale|mag: visual scale of mol cells
        if ((param = getParameter("winScale|mag")) != null) {
            // A value that is not a number throws NumberFormatException out of molInit.
            winScale = Double.valueOf(param);
        }

        // tab scaling
        if ((param = getParameter("tabScale")) != null) {
            // Stored without the property event that setTabScale would fire.
            tabScale = Double.valueOf(param);
        }
        if ((param = getParameter("autoTabScale")) != null) {
            // Uses the panel's isTrue test instead of Boolean.valueOf.
            autoTabScale = isTrue(param);
        }

        // rows+cols: visible rows+cols
        if ((param = getParameter("rows")) != null) {
            // rows is read by getRowCount0; the value actually shown is decided by the view
            // handler.
            rows = Integer.parseInt(param);
        }
        if ((param = getParameter("cols")) != null) {
            cols = Integer.parseInt(param);
        }

        // border: width of optional border
        if ((param = getParameter("border")) != null) {
            // This runs before the handler is created on the first init, which is why
            // setBorderWidth checks for a null handler.
            setBorderWidth(Integer.parseInt(param));
        }
        if ((param = getParameter("borderColor")) != null && param.length() != 0 
                && param.charAt(0) == '#') {
            setBorderColor(Color.decode(param));
        }

        // selectable: true: make the molecules selectable (default), false: otherwise
        if ((param = getParameter("selectable")) != null) {
            // Boolean.valueOf yields true only for "true" in any letter case, so any other text
            // disables selection.
            selectable = Boolean.valueOf(param).booleanValue();
        }

        // editable: editing level
        if ((param = getParameter("editable")) != null) {
            // setEditable also enables the structure editing action for values above 0.
            setEditable(Integer.parseInt(param));
        }

        // importEnabled: whether pasting is enabled (default: true)
        if ((param = getParameter("importEnabled")) != null) {
            importEnabled = Boolean.valueOf(param).booleanValue();
            // Keeps the paste action in step with the new value.
            getCommonActions().getPasteAction().setEnabled(importEnabled);
        }

        // draggable: true: makes instruments dragable off their positions
        if ((param = getParameter("draggable")) != null) {
            // setDraggable fires an event only when the value changes.
            setDraggable(Boolean.valueOf(param));
        }


        // selectedIndex: the selected cell by default
        if ((param = getParameter("selectedIndex")) != null) {
            // Selects the given cell through the current handler before the handler part below
            // runs.
            setSelectedCellIndex(Integer.parseInt(param));
        }
        
        // animSync: true -> sync spinning
        animSynchronized = false; // default
        // animSynchronized was reset to false on the line above, so the parameter only needs to
        // switch it on.
        if ((param = getParameter("animSync")) != null) {
            animSynchronized = Boolean.valueOf(param).booleanValue();
        }

        // background|bgcolor: background color
        if ((param = getParameter("background|bgcolor")) != null && param.length() != 0 
                && param.charAt(0) == '#') {
            // Only values starting with '#' are decoded, as for the other color parameters.
            setBackground(Color.decode(param));
        }


        // An absent parameter is stored as "true", so the transfer button is shown unless it is
        // switched off.
        if (getParameter("transferButtonVisible") == null) {
            // default true
            changeProperty("transferButtonVisible", "true");
        }

        // An explicit parameter wins; otherwise the default from the settings is used, and both
        // paths also write the value to the user settings.
        if ((param = getParameter("viewCarbonVisibility")) != null) {
            setCarbonVisibility(param);
        } else {
            // Same rule as for carbons: the parameter first, then the stored default.
            setCarbonVisibility(getDefaultCarbonVisibility());
        }
        if ((param = getParameter("viewLigandOrderVisibility")) != null) {
            setLigandOrderVisibility(param);
        } else {
            setLigandOrderVisibility(getDefaultLigandOrderVisibility());
        }
        // Help pages are resolved against the applet code base only when running as an applet.
        if (applet != null) {
            URL url = applet.getCodeBase();
            defaultHelpURL = new URL(url, "help/view/view-index.html");
            defaultQuickHelpURL = new URL(url, "help/view/view.html");
        }

        // Record count given to a new handler when there is no old one to take it from.
        int count = Integer.MAX_VALUE;
        String handlerClassName;
        String handlerArgs = null;
        MDocStorage newStorage = null;
        // Kept so its storage, scheduler and record count can pass to the next handler.
        ViewHandler oldHandler = viewHandler;

        // Format "ClassName:args", e.g. "GridBagView:xyz" gives the class view.swing.GridBagView
        // with args "xyz"; without the parameter GridBagView is used with null args.
        String param_handler = getParameter("viewHandler");
        if (param_handler != null) {
            // Only the first ':' separates, so later colons stay in the arguments.
            int ind = param_handler.indexOf(':');
            if (ind >= 0) {
                handlerArgs = param_handler.substring(ind+1);
                handlerClassName = param_handler.substring(0, ind);
            } else {
                handlerClassName = param_handler;
            }
        } else {
            handlerClassName = "GridBagView";
        }

        // a new handler is created unless the old one has the same name and arguments
        boolean createHandler = true;
        // Both stay null on the first init, so a fresh storage and no scheduler are used.
        MDocStorage oldStorage = null;
        SequentialScheduler scheduler = null;
        // The old handler hands over its storage, scheduler and end record index before it is
        // destructed.
        if (oldHandler != null) {
            oldStorage = oldHandler.getStorage();
            RecordFetcher r = oldHandler.getRecordFetcher();
            scheduler = r.getScheduler();
            // This end index becomes the record count of the next handler.
            count = r.getEndRecordIndex();
            // The old handler is destructed even when it will be reused; the viewHandler.init call
            // below sets it up again.
            oldHandler.destruct();
            // With an old handler, a new one is built only when the parameter is given and names
            // another class or other args. Without the parameter, the old handler is kept.
            createHandler = param_handler != null && !param_handler.equals(oldHandler.getNameAndArgs());
        }
        // Always true on the first init, when there is no old handler.
        if (createHandler) {
            // An earlier storage is reused so the loaded documents survive a handler change.
            if (oldStorage == null) {
                newStorage = new MDocStorage(0);
            } else {
                newStorage = oldStorage;
            }
            // The handler class is looked up under view.swing and built through its (String,
            // MDocStorage, SequentialScheduler, int) constructor.
            viewHandler = (ViewHandler) MarvinModule.load("view.swing." + handlerClassName,
                    new Class[] {String.class, MDocStorage.class, SequentialScheduler.class, Integer.TYPE}, 
                    new Object[] {handlerArgs, newStorage, scheduler, new Integer(count)}, this);
        }
        // Runs for new and reused handlers alike, and links the handler to this panel and to the
        // detached window, if any.
        viewHandler.init(this, molFrame);
        // The next startstop(false) will start the loaders for molStrings.
        startLoad = true; // handle loading
        if ((param = getParameter("detachable")) != null) {
            setDetachable(Boolean.valueOf(param).booleanValue());
        }

        // Only for applets, and only when the parameter is true: the applet receives mouse events
        // of canvas 0.
        if ((param = getParameter("listenmouseevent")) != null && applet != null
                && isTrue(param)) {
            getCanvas(0).addMouseListener((MouseListener) applet);
        }

        // set initial spins and scripts
        count = viewHandler.getNumRecords();
        String spinAttr;
        String scriptAttr;
        // Index -1 applies the spin to the whole viewer; readSpin returns null for an empty value.
        if ((spinAttr = getParameter("spin")) != null) {
            setSpin(-1, readSpin(spinAttr));
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Per-record parameters are named with the record index, e.g. "spin2" and
                // "script2".
                if ((spinAttr = getParameter("spin" + i)) != null) {
                    setSpin(i, readSpin(spinAttr));
                }
                // setScript writes into molStrings, so initMolArrays must have run before this
                // point.
                if ((scriptAttr = getParameter("script" + i)) != null) {
                    setScript(i, scriptAttr);
                }
            }
        
            // The unnumbered "script" parameter goes to record 0 only when "script0" did not set
            // one.
            if (rasmolScripts == null || rasmolScripts[0] == null) {
                scriptAttr = getParameter("script");
                if (scriptAttr != null) {
                    setScript(0, scriptAttr);
                }
            }
        }
        
        // display data
        try {
            // Visible cells are built only when the storage has no document source (see
            // visibleCells).
            visibleCells(true); // calls viewHandler.visibleCells()
        } catch (ArrayIndexOutOfBoundsException e) {
            // too many cells may exceed the limits of the GridBagLayout
            if (e.getMessage().equals("512"))
                getErrorDisplay().error("Cannot display molecule cell(s) due to a limitation in the Java class library.\nThe number of cells or data fields is probably too large for the GridBagLayout class to handle.\n", e);
            // After a layout failure the dispopts event and the save menu update below are
            // skipped. Only the message "512" gets the detailed dialog; other messages return
            // silently.
            return;
        }
        // Announces the display options to listeners once the cells exist.
        fireDispoptsChange(0);
        updateSaveAsMenu();
    }

    /**
     * Unlike the superclass default, R-groups are visible by default here.
     */
    protected boolean getDefaultRgroupVisibility() {
        return true;
    }
    
    protected void checkReadEnableActions(boolean flag) {
        // not needed
    }


    /**
     * Called internally to initialize the arrays for storing the molecular data.
     */
    public void initMolArrays(int molCount, int arrayMult) {

        /* read molecular data from the applet parameters */
        molString = getParameter("mol");
        // Sized to the record count; setMolString and setScript fill it before startstop loads it.
        // The "mol" parameter is read just before, and the selections, scripts and scripters of an
        // earlier load are dropped just after.
        molStrings = new String[molCount];
        moleculeSelections = null;
        rasmolScripts = null;
        rasmolScripters = null;
    }
    
    /**
     * Applies the selection and set parameters of one record to the storage; startstop calls it
     * for every record when the "mol" parameter is used.
     */
    public void setAtomAndBondSets(int recordIndex) {
        MDocStorage storage = viewHandler.getStorage();
        String attr, key;

        // atom selection for this molecule
        if ((attr = getParameter("selection" + recordIndex)) != null) {
            // The parameter is named with the record index, e.g. "selection2".
            storage.setSelectedAtoms(recordIndex, null, attr);
        }

        // init AtomSets
        String attrId;
        // Set ids run from 0 to 63, so up to 64 atom sets and 64 bond sets per record.
        for (int i = 0; i <= 63; i++) {
            key = String.valueOf(recordIndex) + "." + i;
            attrId = "atomSet" + key;
            // The name is passed with a '|' between its two forms, as in other lookups here;
            // record 2, set 5 gives "set2.5|atomSet2.5".
            if ((attr = getParameter("set" + key + '|' + attrId)) != null) {
                storage.setAtomSetSeq(recordIndex, null, attr, i);
            }
        }
        // init BondSets
        for (int i = 0; i <= 63; i++) {
            key = String.valueOf(recordIndex) + "." + i;
            // Looks up the bond set parameter of this record and set id.
            attr = getParameter("bondSet" + key);
            if (attr != null) {
                storage.setBondSetSeq(recordIndex, null, attr, i);
            }
        }

    }

    
    /**
     * On the first start after molInit, starts a loader for each parameter molecule before calling
     * the superclass.
     */
    public void startstop(boolean stop) 
    {
        // Local copies keep the data after the fields are set to null below.
        final String[] _molStrings = molStrings;
        final String _molString = molString;
        final Vector[] _rasmolScripts = rasmolScripts;
        // Runs only while loading is pending, only on start (not stop) and only when initMolArrays
        // has supplied the array.
        if (startLoad && !stop && _molStrings != null) {
            // Set to null before the loaders start, so a later call cannot start them again.
            molStrings = null;
            molString = null;
            int i;
            // The record count becomes the array length when the array is longer, or when it holds
            // any molecule. If every entry is null and the count is already large enough, the
            // count is kept.
            if (_molStrings.length > viewHandler.getNumRecords()
                || !isEmpty(_molStrings)) {
                viewHandler.setNumRecords(_molStrings.length);
            }
            
            // With the "mol" parameter, every record is first set to null and gets its selection
            // and set parameters, ready for the loader with id -1.
            if (_molString != null) {
                MDocStorage storage = viewHandler.getStorage();
                // Every record is emptied before the loader for id -1 starts.
                storage.fillWithNulls();
                for (i = 0; i < storage.getSize(); ++i) {
                    setAtomAndBondSets(i);
                }
            }
            
            // Each non-null string gets a loader whose id is its record index.
            for (i = 0; i < _molStrings.length; ++i) {
                // A record with a script has its loader flagged immediate.
                boolean immediate = _rasmolScripts != null 
                    && _rasmolScripts[i] != null;
                if (_molStrings[i] != null) {
                    startLoader(_molStrings[i], null, i, immediate);
                }
            }
            // The "mol" data loads with id -1; molLoaderFinished then spreads the result over the
            // records that have no document.
            if (_molString != null) {
                // load the "mol" parameter
                startLoader(_molString, null, -1, _rasmolScripts != null
                    && _rasmolScripts.length != 0 && _rasmolScripts[0] != null);
            }
            // Cleared only after all loaders were started.
            startLoad = false;
        }
            
        // The superclass start/stop runs after the loaders have been started.
        super.startstop(stop);
        // An open sketcher is told whether the panel stopped.
        if (skbridge != null) {
            skbridge.callback("setStopped", new Boolean(stop));
        }
        // On stop the script handler is released.
        if (stop) {
            jscripter = null;
        }
    }

    /**
     * True when every entry is null, and also for an empty array; {null, "x"} gives false.
     */
    private static boolean isEmpty(String[] pds) {
        int i;
        boolean ret = true;
        for (i = 0; i < pds.length; ++i) {
            // Every entry is checked without stopping early.
            ret &= pds[i] == null;
        }
        return ret;
    }

    public boolean isDetachable() {
        return detachable;
    }
    
    /**
     * The handler is updated before the "detachable" event fires, so listeners see both in step.
     */
    public void setDetachable(boolean detachable) {
        Boolean oldValue = this.detachable;
        Boolean newValue = detachable;
        this.detachable = detachable;
        // Requires a view handler; it is called from molInit after the handler exists and from the
        // detached constructor.
        viewHandler.setDetachable(detachable);
        changeListeners.firePropertyChange("detachable", oldValue, newValue);
    }
    
    /**
     * openViewer passes mode 1 to bring up a detached viewer for the cell.
     */
    public void setWinmode(int winmode, int index) {
        viewHandler.setWinmode(winmode, index);
    }


    /****************************************************************************************
     * Event handling
     *****************************************************************************************/
    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Returns when disabled and does nothing otherwise.
     */
    public void mousePressed(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Only releases over a MolButton are passed on, and only while the panel is enabled.
     */
    public void mouseReleased(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        // Other event sources are ignored.
        if (e.getSource() instanceof MolButton) {
            viewHandler.mouseReleasedOver((MolButton) e.getSource());
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
    
    /**
     * Any Throwable from opening, including one returned by the 3D module, ends in an error
     * dialog.
     */
    public void doOpenMSpace() {
        try {
            openMSpace();
        } catch (Throwable t) {
            getErrorDisplay().error("Error opening MarvinSpace", t);
        }
    }

    /**
     * Opens the source editor for the selected cell, or for cell 0 when it is the only cell.
     */
    public void doSource() {
        int index = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
            doc = getDocument(0);
        }
        // A cell with a document but no primary molecule counts as having no selection.
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        // The error shows both when no cell can be chosen and when the chosen cell has no
        // molecule.
        if (index < 0 || m == null) {
            showNoCellSelectedError();
        } else {
            editSource(doc, index, getPainter(index));
        }
    }

    /**
     * "default", "smiles" and "dialog" select the copy variants through the private doCopy.
     */
    public void doCopy() {
        doCopy("default");
    }

    public void doCut() {
        // cut is disabled
    }

    public void doCopySMILES() {
        doCopy("smiles");
    }
    
    public void doCopyAs() {
        doCopy("dialog");
    }
    
    /**
     * Copies the selected document in the given mode, using that cell's painter; with no document
     * nothing is copied and no message appears.
     */
    private void doCopy(String mode) {
        int index = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
            doc = getDocument(0);
        }
        if (doc != null) {
            // The busy cursor is reset in finally, so a SecurityException does not leave it on.
            beginHourglass();
            try {
                // The painter of the chosen cell is passed along with the document.
                setMClipboardMol(doc, viewHandler.getMolPainter(index), mode);
            } catch (SecurityException s) {
                // A security refusal gets the firewall error display instead of a plain error.
                getErrorDisplay().firewallError(s, null);
            } finally {
                endHourglass();
            }
        }
    }
    
    /**
     * Pastes the clipboard molecule into the chosen cell and then tells the paste listeners.
     */
    public void doPaste() {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        // With no selection and several cells, paste does nothing.
        if (index >= 0) {
            beginHourglass();
            try {
                // An empty clipboard (null molecule) changes nothing and notifies no one.
                Molecule m = getMClipboardMol();
                if (m != null) {
                    Molecule[] mArr = new Molecule[1];
                    mArr[0] = m;
                    // The cell index is passed as the record id of molLoaded.
                    molLoaded(mArr, index);
                    MDocument[] mds = new MDocument[]{m.getDocument()};
                    // Listeners get the new document wrapped in a one-element array, together with
                    // the target index.
                    for (int i = 0; i < pasteListeners.size(); i++) {
                        pasteListeners.get(i).mdocsPasted(mds, index);
                    }
                }
            } catch (SecurityException s) {
                getErrorDisplay().firewallError(s, null);
            } finally {
                endHourglass();
            }
        }
    }
    
    /**
     * Null until the find dialog has been opened once.
     */
    public Object getFindTextAsObject() {
        return findTextModule;
    }
        
    /**
     * Loads the find module on first use, wires it up, then shows its dialog.
     */
    private void doFind() {
        // Works on a local copy; the field is set only after the module is loaded.
        CallbackIface findTextModule = this.findTextModule;
        // Setup runs once; later calls only show the dialog again.
        if (findTextModule == null) {
            // create FindText object
            findTextModule = (CallbackIface) MarvinModule.load("view.swing.FindText", this);
            // Stored before the callbacks so later calls reuse the module.
            this.findTextModule = findTextModule;

            // attach to ViewHandler for text highlighting
            findTextModule.callback("setViewHandler", viewHandler);

            // The listener reacts only to the "word" property.
            findTextModule.callback("addPropertyChangeListener",
                                new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String name = e.getPropertyName();
                    Object value = e.getNewValue();

                    // An empty word disables find-again; after each change the handler repaints
                    // text so highlights follow the new word.
                    if (name.equals("word")) {
                        getFindAgainAction().setEnabled(!value.equals(""));
                        
                        viewHandler.repaintText();
                    }
                }
            });
        }

        // bring the dialog visible
        findTextModule.callback("show", SwingUtilities.getWindowAncestor(this));
    }

    /**
     * Opens the dialog when find has not been used yet; otherwise repeats the last search.
     */
    private void doFindAgain() {
        CallbackIface findTextModule = this.findTextModule;

        // The first find-again acts like find.
        if (findTextModule == null)
            doFind();
        else
            findTextModule.callback("findAgain", null);
    }
    
    /**
     * Delegates to the private aromatize.
     */
    public void doAromatize(boolean aromatic) {
        aromatize(aromatic);
    }

    /**
     * Index -1 (several cells, none selected) processes every record; otherwise the cell is mapped
     * to its record and field key.
     */
    private void aromatize(boolean aromatic) {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        beginHourglass();
        try {
            // One-element out-parameter: the storage puts an error text in slot 0, which is shown
            // after the work.
            String[] error = new String[1];
            MDocStorage storage = viewHandler.getStorage();
            boolean ok;
            // Reached when no cell is selected and there is more than one.
            if (index == -1) {
                ok = storage.aromatizeAll(aromatic, 
                       getUserSettings().getAromatizeMethod(), error);
                if (ok) {
                    // this is a way to run over all records...
                    viewHandler.visibleCells(true);
                }
            } else {
                // The handler turns the cell index into the record index and field key that the
                // storage needs.
                ok = storage.aromatize(viewHandler.recordIndexFromMolCellIndex(index),
                        viewHandler.fieldKeyFromMolCellIndex(index),
                        aromatic, getUserSettings().getAromatizeMethod(), error);
                // Only a cell currently on screen is shown again after the change.
                if (ok && getVisibleCellIndex(index) != -1) {
                    viewHandler.setVisibleCell(index);
                }
            }
            // On success the cell is repainted; after the all-records path the index is -1.
            if (ok) {
                viewHandler.repaintMolComponent(index);
            }
            // A warning can show even when ok is true, since it depends only on the text in
            // error[0].
            if (error[0] != null) {
                JOptionPane.showMessageDialog(this, 
                        error[0], 
                        "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException s) { // firewall
            getErrorDisplay().firewallError(s, null);
        } finally {
            endHourglass();
        }
    }

    /**
     * Returns false only when the progress dialog was cancelled; a failed or skipped clean still
     * returns true.
     */
    boolean clean0(int index, int dim, boolean showProgressDialog) {
        // Stays false on the all-records path, which has no progress dialog.
        boolean cancelled = false;
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        beginHourglass();
        try {
            String[] error = new String[1];
            MDocStorage storage = viewHandler.getStorage();
            String opts = getCleanOpts(dim);
            boolean ok;
            // -1 cleans every record and repaints all molecules whatever the result.
            if (index == -1) {
                // The all-records clean gets no progress monitor.
                ok = storage.cleanAll(dim, opts, null, error);
                // Repaints every molecule whether or not the clean succeeded.
                viewHandler.repaintMols();
                if (ok) {
                    // this is a way to run over all records...
                    viewHandler.visibleCells(true);
                }
            } else {
                int rIndex = viewHandler.recordIndexFromMolCellIndex(index);
                String fKey = viewHandler.fieldKeyFromMolCellIndex(index);
                // The dialog exists only when requested; clean(int) asks for it.
                MProgressMonitor progressMonitor = showProgressDialog ? new MDialogProgressMonitor(this, "Cleaning...") : null;
                // The cell maps to its record and field key before cleaning.
                ok = storage.clean(rIndex, fKey, dim, opts, progressMonitor, error);
                // After a successful clean a visible cell is recentered and shown again.
                if (ok && getVisibleCellIndex(index) != -1) {
                    try {
                        // The new center comes from the cleaned document and is stored as a copy
                        // (see setCenter in execRasmolCommand).
                        execRasmolCommand("setCenter", index, storage.getDoc(rIndex, fKey).calcCenter());
                        viewHandler.setVisibleCell(index);
                    } catch (MDocStorage.RecordUnavailableException e) {
                        getErrorDisplay().error("Cannot clean molecule in non-existent record",e);
                    } catch (IOException e) {
                        getErrorDisplay().error("Cannot clean molecule in non-existent record",e);
                    }
                }
                // Read after the clean returns, so a cancel during cleaning is reported to the
                // caller.
                cancelled = progressMonitor != null && progressMonitor.isCanceled();
            }
            if (ok) {
                viewHandler.repaintMolComponent(index);
            }
            if (error[0] != null) {
                JOptionPane.showMessageDialog(this, 
                        error[0], 
                        "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
            }
        } catch (SecurityException s) { // firewall
            getErrorDisplay().firewallError(s, null);
        } finally {
            endHourglass();
        }
        
        // With a cell index of 3 and a cancelled dialog this returns false; in every other case it
        // returns true.
        return !cancelled;
    }
    
    /**
     * Regenerates the bonds of the chosen cell, or reports that no cell is selected.
     */
    public void doRegenBonds() {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        if (index >= 0) {
            regenBonds(index);
        } else {
            showNoCellSelectedError();
        }
    }

    /**
     * Unlike the bond command, no selection among several cells is not an error: index -1
     * processes every record.
     */
    public void doHydrogenize(boolean add) {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        // The busy cursor covers the whole call and is reset in finally.
        beginHourglass();
        String opts = add ? "hydrogenize" : "dehydrogenize";
        try {
            // The option text tells hydrogenize whether to add or remove.
            hydrogenize(opts, index);
        } catch (SecurityException s) { // firewall
            getErrorDisplay().firewallError(s, null);
        } finally {
            endHourglass();
        }
    }
    
    /**
     * The argument is not used; the selected cell decides.
     */
    public void doExpandSgroup(Object ignore) {
        doContractOrExpandSgroup(false);
    }

    public void doContractSgroup(Object ignore) {
        doContractOrExpandSgroup(true);
    }
    
    private void doContractOrExpandSgroup(boolean contract) {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        contractOrExpandSgroups(contract, index);
    }

    /**
     * Index -1 processes every record; otherwise only the cell's record and field. Unlike
     * aromatize it has no error text and no busy cursor.
     */
    private void contractOrExpandSgroups(boolean contract, int index) {
        MDocStorage storage = viewHandler.getStorage();
        boolean ok;
        // Reached when no cell is selected and there is more than one.
        if (index == -1) {
            ok = storage.contractOrExpandSgroupsAll(contract);
            if (ok) {
                // this is a way to run over all records...
                viewHandler.visibleCells(true);
            }
        } else {
            // The cell index is mapped to its record and field key first.
            ok = storage.contractOrExpandSgroups(
                    viewHandler.recordIndexFromMolCellIndex(index),
                    viewHandler.fieldKeyFromMolCellIndex(index), contract);
            if (ok && getVisibleCellIndex(index) != -1) {
                viewHandler.setVisibleCell(index);
            }
        }
        if (ok) {
            viewHandler.repaintMolComponent(index);
        }
    }

    /**
     * Cleans the chosen cell in the given dimension through the inherited cleanActionPerformed.
     */
    public void doClean(int dim) {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        cleanActionPerformed(dim, index);
    }

    /**
     * Needs a cell with a document and reports each missing case separately.
     */
    public void doClean2dWedgeBonds(){
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        // No selection among several cells is an error here, not an all-records run.
        if (index < 0) {
            getErrorDisplay().error("No selected cell", new Exception("No selected cell"));
            return;
        }
        MDocument doc = getDocument(index);
        if (doc == null) {
            getErrorDisplay().warning("No molecule.", null);
            return;
        }
        clean2dWedgeBonds(index, doc.getPrimaryMolecule());
    }

    /**
     * The module is built through its (int, Molecule, MolPanel, ErrorDisplay) constructor; each
     * reflective failure is reported.
     */
    protected void showConformers(int index, Molecule selectedSubMolecule) {
        try {
            // Loaded by name, with this panel as owner.
            final MarvinModule mm = (MarvinModule) MarvinModule.load("view.swing.ShowConformers",
                    new Class[] {int.class, Molecule.class, MolPanel.class, ErrorDisplay.class},
                    new Object[] {new Integer(index), selectedSubMolecule, this, errorDisplay}, this);
            // Started with a null argument right after construction.
            mm.modfunc(null);
        } catch (ClassNotFoundException e) {
            errorDisplay.error(e);
        } catch (NoSuchMethodException e) {
            errorDisplay.error(e);
        } catch (InstantiationException e) {
            errorDisplay.error(e);
        } catch (IllegalAccessException e) {
            errorDisplay.error(e);
        } catch (InvocationTargetException e) {
            errorDisplay.error(e);
        }
    }

    /**
     * Needs a cell whose document has a primary molecule.
     */
    public void doClean3dSelConf() {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        if (index < 0) {
            getErrorDisplay().warning("No selected cell.", null);
            return;
        }
        MDocument doc = getDocument(index);
        Molecule mol = null;
        if (doc != null) {
            mol = doc.getPrimaryMolecule();
        }
        if (mol != null) {
            clean3dSelConf(index, mol);
        } else {
            getErrorDisplay().warning("No molecule.", null);
        }
    }

    /**
     * With no selection every canvas is reset; with a selection only that cell's. The one-cell
     * fallback is not used here.
     */
    public void doResetView() {
        int index = getSelectedCellIndex();
        // Canvases that do not exist (null) are skipped in the loop.
        if (index < 0) {
            // Reset Pose
            for (int i = 0, molCount = getMolCount(); i < molCount; i++) {
                ViewCanvas canvas = getCanvas(i);
                if (canvas != null) {
                    canvas.resetView();
                }
            }
        } else {
            // Reset View
            ViewCanvas canvas = index >= 0 ? getCanvas(index) : null;
            if (canvas != null) {
                canvas.resetView();
            }
        }
    }

    /**
     * Opens the sketcher for the chosen cell, or reports that no cell is chosen.
     */
    public void doMsketch() {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        if (index >= 0) {
            launchSketcher(index);
        } else {
            showNoCellSelectedError();
        }
    }

    /**
     * true starts the animation and false stops it, each only when the state differs. The menu
     * items are refreshed for any cell afterwards.
     */
    public void doStartrot(boolean animatedSetter) {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        // Stays false when no cell can be chosen.
        boolean animated = false;
        if (index >= 0) {
            animated = isAnimated(index);
        }
        // Starting sends the plain cell index, e.g. "animate 2".
        if (animatedSetter && !animated) {
            if (index >= 0) {
                animate(String.valueOf(index));
            } else {
                showNoCellSelectedError();
            }
        } else if (!animatedSetter && animated) {
            // Stopping sends -index-1, so cell 2 gives "-3" and cell 0 gives "-1", which is not
            // confused with cell 0.
            if (index >= 0) {
                // Uses the negative form explained above.
                animate(String.valueOf(-index-1));
            } else {
                showNoCellSelectedError();
            }
        }
        // The menu items follow the state and frame count of the cell.
        if (index >= 0) {
            setAnimated(index, getAnimLength(index));
        }
    }

    /**
     * Sends the negative form for the index and then rewinds that cell's canvas if there is one.
     */
    public void doRewind() {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        // With cell 1 the command is "animate -2".
        animate(String.valueOf(-index-1));
        ViewCanvas canvas = index >= 0 ? getCanvas(index) : null;
        if (canvas != null) {
            canvas.rewind();
        }
    }

    /**
     * Sends "quantSpin" for the chosen cell, only when that cell is animated and the animator
     * exists.
     */
    public void doQuantSpin() {
        int index = getSelectedCellIndex();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
        }
        MarvinModule animator = this.animator;
        // Nothing happens when the animator was never loaded.
        if (index >= 0 && isAnimated(index) && animator != null) {
            animator.modfunc(new Object[] {
                new Integer(index), "quantSpin"
            });
        }
    }
    
    /**
     * Returns the index of the pressed button: 0 print, 1 PDF, 2 preview.
     */
    private int selectPrintDevice() {
        String title = "Print Device";
        String[] buttons = {"Print", "Print to PDF", "Print Preview"};
        // Any other return value makes generalPrint return without printing.
        return MessagePanel.showOptionDialog(this,
            title, title, buttons, buttons[0]);
    }
    
    /**
     * det picks the printer class by button index and span says what to print: callers pass 2 for
     * all, 1 for the visible cells and 0 for one cell.
     */
    private void generalPrint(int det, int span) {
        Class cl = null;
        String clName = null;
        // Unknown device indices return before any class is loaded.
        if (det == 0) {
            clName = "beldetia.marvin.modules.print.Print2Device";
        } else if (det == 1) {
            clName = "beldetia.marvin.modules.print.Print2Pdf";
        } else if (det == 2) {
            clName = "beldetia.marvin.modules.print.PrintPreview";
        } else {
            return;
        }
        try {
            // Loaded by name and built through its no-argument constructor.
            cl = Class.forName(clName);
            final PrintControl pc = (PrintControl) cl.newInstance();
            pc.setContent(this);
            pc.initSettings(span);
            // On the event dispatch thread printing runs on a new thread, so the work does not run
            // on that thread. Exceptions from a doPrint on that thread do not reach the handlers
            // below.
            if (SwingUtilities.isEventDispatchThread()) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        pc.doPrint();
                    }
                };
                // The new thread is started and not joined.
                new Thread(runnable).start();
            } else {
                pc.doPrint();
            } 
         } catch(ClassNotFoundException e) {
            getErrorDisplay().error("Cannot find " + clName, e);
         } catch(IllegalAccessException e) {
            getErrorDisplay().error("Cannot instantiate " + clName, e);
         } catch(InstantiationException e) {
            getErrorDisplay().error("Cannot instantiate " + clName, e);
         } catch(CancelPrintException e) {
             // Only a cancel thrown by setContent, initSettings or a direct doPrint call is caught
             // here.
             System.err.println("interrupted printing:"+e.getMessage());
        }
    }

    /**
     * Each print entry point first asks for the device, then passes its span.
     */
    public void doPrintAll() {
        generalPrint(selectPrintDevice(), 2);
    }
    
    public void doPrintVisible() {
        generalPrint(selectPrintDevice(), 1);
    }
    
    public void doPrintCell() {
        generalPrint(selectPrintDevice(), 0);
    }
    
    /**
     * saveAll writes a multi-record file; saveSelected passes false for that flag.
     */
    public void doSaveAll() {
        doSave("saveAll", true);
    }

    public void doSaveSelected() {
        doSave("saveSelected", false);
    }
    
    /**
     * Saves the chosen cell, or the records through the "saveAll"/"saveMore" modes.
     */
    private void doSave(String mode, boolean saveMultiSD) {
        int index = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
            doc = getDocument(0);
        }
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        ViewCanvas canvas = index >= 0 ? getCanvas(index) : null;
        // Without a canvas for the chosen cell, "saveSelected" becomes "saveMore".
        if (canvas == null && mode.equals("saveSelected")) {
            mode = "saveMore";
        }
        // When R-groups are not enabled (see isEnableRgroups), an R-group molecule is saved
        // through its root structure.
        if ((painterCommon.getDispopts() & 0x4000000) == 0 && m instanceof RgMoleculeGraphIface) {
            m = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
        }
        // Only this mode passes the cell's painter and uses "saveAs"; the others pass no painter.
        if (mode.equals("saveSelected")) {
            saveMolfile(null, null, "saveAs", m, canvas.getPainter(), true, true, saveMultiSD);
        } else {
            saveMolfile(null, null, mode, m, null, true, true, saveMultiSD);
        }
    }

    /**
     * Only false acts: it stops the spin of the chosen cell. true changes nothing here.
     */
    public void doSetDragToSpin(boolean spinSetter) {
        // Stops only an animated cell, and only when the animator exists.
        if (spinSetter == false) {
            int index = getSelectedCellIndex();
            if (index < 0 && getMolCount() == 1) {
                // use the only molecule when none is selected
                index = 0;
            }
            MarvinModule animator = this.animator;
            if (index >= 0 && isAnimated(index) && animator != null) {
                animator.modfunc(new Object[] {
                            new Integer(index), new String("stopSpin")
                        });
            }
        }
    }
    
    /**
     * The fit and page commands need a selected cell with a canvas; the one-cell fallback is not
     * used.
     */
    public void doFitPageWidth() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            if (canvas != null) {
                canvas.fitPageWidth();
                canvas.repaint();
            }
        }
    }

    public void doFitPageHeight() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            if (canvas != null) {
                canvas.fitPageHeight();
                canvas.repaint();
            }
        }
    }

    public void doFitPage() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            if (canvas != null) {
                canvas.fitPage();
                canvas.repaint();
            }
        }
    }
    
    /**
     * Moves the selected canvas one page back and does not repaint here, unlike the fit commands.
     */
    public void doPreviousPage() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            if (canvas != null) {
                canvas.previousPage();
            }
        }
    }
    
    public void doNextPage() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            if (canvas != null) {
                canvas.nextPage();
            }
        }
    }
    
    public void doFirstPage() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            if (canvas != null) {
                canvas.firstPage();
            }
        }
    }
    
    public void doLastPage() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            if (canvas != null) {
                canvas.lastPage();
            }
        }
    }
    
    /**
     * The dialog gets the canvas's document, this panel and the canvas, and is then shown.
     */
    public void doGoToPageFromMenu() {
        int index = getSelectedCellIndex();
        if (index >= 0) {
            ViewCanvas canvas = getCanvas(index);
            // A null module skips the dialog.
            CallbackIface dialog = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this);
            if (dialog != null) {
                dialog.callback("setDocument", canvas.getDocument());
                dialog.callback("setViewPanel", this);
                dialog.callback("setViewCanvas", canvas);
                dialog.callback("show", null);
            }
        }
    }
    
    public void doGoToPage() {
    }
    
    /**
     * Needs a non-empty primary molecule, then asks for a file before the canvas saves its image.
     */
    public void doSaveImage() {
        int index = getSelectedCellIndex();
        MDocument doc = getSelectedDocument();
        if (index < 0 && getMolCount() == 1) {
            // use the only molecule when none is selected
            index = 0;
            doc = getDocument(0);
        }
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        ViewCanvas canvas = index >= 0 ? getCanvas(index) : null;
        // A cell with no molecule and a cell with an empty molecule are both reported as no
        // selection.
        if (m == null || m.isEmpty()) {
            showNoCellSelectedError();
        } else {
            // The image is saved only when the chooser is confirmed.
            if (showSaveImageFileChooser(3)) {
                canvas.saveImage();
            }
        }
    }

    /**
     * Handles clean, plugin and keyboard navigation commands; other commands are ignored.
     */
    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();
        // Events without a command are ignored.
        if (command != null) {
            int index = getSelectedCellIndex();
            if (index < 0 && getMolCount() == 1) {
                // use the only molecule when none is selected
                index = 0;
            }

            // Prefixes are matched, so "clean2d-" followed by any text cleans in 2D.
            if (command.startsWith("clean2d-")) {
                cleanActionPerformed(2, index);
            } else if (command.startsWith("clean3d-")) {
                cleanActionPerformed(3, index);
            } else if( command.startsWith("plugin_")) {
                pluginActionPerformed( command, index);
            } else if (command.equals("vkDown")) {
                viewHandler.keyPressed(KeyEvent.VK_DOWN);
            } else if (command.equals("vkEnd")) {
                viewHandler.keyPressed(KeyEvent.VK_END);
            } else if (command.equals("vkEnter")) {
                viewHandler.keyPressed(KeyEvent.VK_ENTER);
            } else if (command.equals("vkHome")) {
                viewHandler.keyPressed(KeyEvent.VK_HOME);
            } else if (command.equals("vkLeft")) {
                viewHandler.keyPressed(KeyEvent.VK_LEFT);
            } else if (command.equals("vkPageDown")) {
                viewHandler.keyPressed(KeyEvent.VK_PAGE_DOWN);
            } else if (command.equals("vkPageUp")) {
                viewHandler.keyPressed(KeyEvent.VK_PAGE_UP);
            } else if (command.equals("vkRight")) {
                viewHandler.keyPressed(KeyEvent.VK_RIGHT);
            } else if (command.equals("vkUp")) {
                viewHandler.keyPressed(KeyEvent.VK_UP);
            }
        }
    }

    /**
     * Steps through the three navigation modes in a cycle: 0 to 1, 1 to 2, 2 back to 0.
     */
    protected void nextTransformMode() {
        ToggleButtonActionGroup group = getCommonActions().getDispOptsActions().getNavmodeActions();
        // The modulus wraps index 2 to 0.
        group.setSelectedIndex((group.getSelectedIndex() + 1) % 3);
    }

    public void updateConformerGrinvCC(Molecule m) {
        calcConformersUpdateGrinvCC(m);
    }

    /**
     * Null-safe because parameter handling can reach this before a handler exists.
     */
    protected void repaintMols() {
        if (viewHandler == null) {
            return; // for applet parameter handling when no viewHandler exists
        }
        viewHandler.repaintMols();
    }
    
    
    /**
     * Returns the cached documents of the records up to the last non-empty one.
     * @return the documents
     */
    public MDocument[] getDocuments() {
        // Returns the cached main documents of records 0 up to the last record with a non-empty
        // document.
        int irec;
        // Stays -1 when no record has content, which gives an empty array.
        int mdocCount = -1;
        MDocStorage storage = viewHandler.getStorage();
        // For records [A, null, empty B, C, null] the last non-empty index is 3.
        for (irec = 0; irec < viewHandler.getNumRecords(); ++irec) {
            MDocument doc = storage.getCachedDoc(irec, null);
            if (doc != null && !doc.isEmpty()) {
                mdocCount = irec;
            }
        }
        // In that example the array holds [A, null, empty B, C]; nulls and empty documents before
        // the last record are kept.
        MDocument[] mdocs = new MDocument[mdocCount + 1];
        for(irec = 0; irec < mdocs.length; ++irec) {
            mdocs[irec] = storage.getCachedDoc(irec, null);
        }
        return mdocs;
    }


    /**
     * Returns the object which handles the viewer GUI.
     *
     * @return the {@link ViewHandler} instance
     */
    public ViewHandler getViewHandler() {
        // Null before molInit and after destroy.
        return viewHandler;
    }

    /**
     * Returns the number of visible rows.
     *
     * @return the number of visible rows
     */
    public int getVisibleRows() {
        return viewHandler.getVisibleRows();
    }

    /**
     * Returns the number of visible columns.
     *
     * @return the number of visible columns
     */
    public int getVisibleCols() {
        return viewHandler.getVisibleCols();
    }

    /**
     * Sets the maximum of the vertical scroll bar.
     */
    public void setVerticalScrollBarMaximum(int position) {
        viewHandler.setVerticalScrollBarMaximum(position);
    }

    /**
     * This function returns the maximum values of all scroll bars.
     */
    public int[] getScrollBarsMax() {
        return viewHandler.getScrollBarsMax();
    }

    /**
     * This function returns the minimum values of all scroll bars.
     */
    public int[] getScrollBarsMin() {
        return viewHandler.getScrollBarsMin();
    }

    /**
     * This function returns the values of all scroll bars.
     */
    public int[] getScrollBarsValue() {
        return viewHandler.getScrollBarsValue();
    }
    
    /**
     * Applies the size to every existing painter after the common painter.
     */
    public void setAtomsize(double size) {
        super.setAtomsize(size);
        // Without a handler only the superclass keeps the value.
        if (viewHandler == null)
            return;
        for (int irec = 0; irec < viewHandler.getNumRecords(); ++irec) {
            // The molecules per record are read once for each record.
            for (int icell = 0, numc = viewHandler.getNumMoleculesInRecord(); icell < numc; ++icell) {
                // Cells without a painter (null) are skipped.
                MolPainter painter = viewHandler.getMolPainter(irec * numc + icell);
                if (painter != null)
                    painter.setAtomSize(size);
            }
        }
    }

    /**
     * Sets the atom font and resets the fonts of all MolPainters.
     */
    public void setAtomFont(Font font) {
        // Every existing painter then rebuilds its fonts from the new one.
        super.setAtomFont(font);
        if (viewHandler == null) return;
        for (int irec = 0; irec < viewHandler.getNumRecords(); ++irec) {
            for (int icell = 0, numc = viewHandler.getNumMoleculesInRecord(); icell < numc; ++icell) {
                MolPainter painter = viewHandler.getMolPainter(irec * numc + icell);
                if (painter != null)
                    painter.resetFonts();
            }
        }
    }
    
    /**
     * The null key gives the default font; an unknown key gives null, not the default.
     */
    public Font getFieldFont(String key) {
        // Read by the cells for their field fonts.
        if (key == null)
            return defaultFieldFont;
        if (fieldFontMap != null)
            return fieldFontMap.get(key);
        else
            return null;
    }
    
    /**
     * The null key sets the default; a null font removes a named entry.
     */
    public void setFieldFont(String key, Font font) {
        if (key == null)
            defaultFieldFont = font;
        else if (fieldFontMap == null) {
            // The map is created only for a non-null font, so removing from a missing map does
            // nothing.
            if (font != null) {
                fieldFontMap = new HashMap<String, Font>();
                fieldFontMap.put(key, font);
            }
        } else {
            // Adding or replacing the font of a named field.
            if (font != null)
                fieldFontMap.put(key, font);
            else
                fieldFontMap.remove(key);
        }
    }

    /**
     * Returns the molecule count needed to display by viewer.
     *
     * @return Molecule count (spare cells included)
     */
    public int getMolCount() {
        // Counts empty cells too: 10 records with 3 molecules each give 30.
        int count = viewHandler.getNumMoleculesInRecord();
        return viewHandler.getNumRecords() * count;
    }

    /**
     * Returns the animation length for the given molecule cell.
     * Returns the movie frame count, or 1 if there is no movie,
     * or 0 if the cell contains no document.
     */
    public int getAnimLength(int index) {
        // Index 7 with 3 molecules per record is record 2, position 1. Negative indices, records
        // past the end and empty cells give 0.
        if (index >= 0) {
            int numc = viewHandler.getNumMoleculesInRecord();
            // Integer division gives the record.
            int rIndex = index / numc;
            if (rIndex >= viewHandler.getNumRecords()) {
                return 0;
             }
            MDocument doc = viewHandler.getCachedDocument(rIndex, index - rIndex * numc);
            if (doc != null) {
                MMoleculeMovie movie = doc.getMoleculeMovie();
                return movie != null ? movie.getMoleculeCount() : 1;
            }
        }
        return 0;
    }

    /**
     * Internal method.
     */
    public int getSpinAnimLength(int i) {
        MarvinModule animator = this.animator;
        // Asks the animator for a key built from the index, e.g. "spinAnimLength4"; 0 without an
        // animator.
        return animator != null ? ((Integer)animator.getSomething("spinAnimLength"+i)).intValue() : 0;
    }


    /**
     * Defines the number of visible cells.
     *
     * @param rows The number of rows to show
     * @param cols The number of columns to show
     */
    public void setVisibleSize(int rows, int cols) {
        // The handler takes both values, but the cols field only grows and rows is left unchanged.
        viewHandler.setVisibleSize(rows, cols);
        // cols keeps the largest count ever requested.
        if (this.cols < cols) {
            this.cols = cols;
        }
    }

    
    /**
     * Adds the file to the stored list and then rebuilds the recent-files menu on the event
     * thread.
     */
    public void addRecentFileToUserSettings(File file) {
        // A null file only refreshes the menu.
        if (file != null) {
            userSettings.addToViewRecentFileList(file);
        }
        // Off the event thread the menu update is queued with invokeLater.
        if (SwingUtilities.isEventDispatchThread()) {
            updateRecentFileListMenu();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateRecentFileListMenu();
                }
            });
        }
    }
    
    /**
     * A file is replaced by its parent folder before the absolute path is stored.
     */
    public void setSaveCwdToUserSettings(File dir) {
        if (dir != null) {
            // A folder is stored as it is.
            if (dir.isFile()) {
                dir = dir.getParentFile();
            }
            userSettings.setViewSaveWorkingDir(dir.getAbsolutePath());
        }
    }

    /**
     * Same rule as for the save folder, for loading.
     */
    public void setLoadCwdToUserSettings(File dir) {
        if (dir != null) {
            if (dir.isFile()) {
                dir = dir.getParentFile();
            }
            userSettings.setViewLoadWorkingDir(dir.getAbsolutePath());
        }
    }

    public File getLoadCwdFromUserSettings() {
        return userSettings.getViewLoadWorkingDir();
    }

    public File getSaveCwdFromUserSettings() {
        return userSettings.getViewSaveWorkingDir();
    }

    /**
     * Returns the {@link UserSettings} specific default background color for molecules.
     */
    public Color getDefaultMolbg() {
        // Uses the current clean dimension.
        return getDefaultMolbg(getCleanDim());
    }
    
    /**
     * 3 gives the stored 3D color; every other value, 0 and 2 included, gives the 2D color. Null
     * without settings.
     */
    private Color getDefaultMolbg(int dim) {
        Color color = null;
        UserSettings settings = getUserSettings();
        if (settings != null) {
            // The settings are read only when present.
            color = dim == 3 ? settings.getViewMolbg3d() : settings.getViewMolbg2d();
        }
        return color;
    }
    
    /**
     * Sets the default {@link UserSettings} specific background color for molecules.
     */
    public void setDefaultMolbg(Color color) {
        // Dimension 0 sets both colors; 2 or 3 sets one; any other value sets neither.
        UserSettings settings = getUserSettings();
        final int cleanDim = getCleanDim();
        // 0 means the dimension is not given, so the 3D color is set too.
        if (cleanDim == 3 || cleanDim == 0) { // if unspecified, then set both
            settings.setViewMolbg3d(color);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            settings.setViewMolbg2d(color);
        }
    }
    
    /**
     * Returns the molecule background color for the given dimension.
     * @param dim 2 or 3
     * @return the background color
     */
    public Color getMolbg(int dim) {
        // For the current dimension the live color is returned; for the other one the stored
        // default.
        return getCleanDim() == dim ? getMolbg() : getDefaultMolbg(dim);
    }

    /** Returns the molecule's background color for #N molecule. */
    public Color getMolbg(int dim, int index) {
        // A per-cell color from the "molbg" parameter wins over the common color.
        if (molbgMap != null) {
            Color c = molbgMap.get(new Integer(index));
            if (c != null)
                return c;
        }
        return getMolbg(dim);
    }

    /**
     * The color comes from the common painter using the colors of cell 0's painter, so cell 0
     * needs a painter.
     */
    public Color getAtomSetColor(int setid) {
        MolPainter painter = viewHandler.getMolPainter(0);
        // Delegates to the common painter with no extra set color.
        return painterCommon.getAtomSetColor(setid, null, painter.getColors());
    }

    /**
     * Sets the cleanDim property.
     * In addition, sets molbg, navmode and rendering according to the dimension
     * (3d or 2d) and values set in the UserSettings.
     *
     * @see MolPanel#setCleanDim(int)
     */
    public void setCleanDim(int cleanDim) {
        // Any value other than 3 loads the 2D settings.
        super.setCleanDim(cleanDim);
        Color molbg;
        String rend;
        String navmode;
        UserSettings settings = getUserSettings();
        // Background, rendering and navigation mode are taken together for the dimension.
        if (cleanDim == 3) {
            molbg = settings.getViewMolbg3d();
            rend = settings.getViewRendering3d();
            navmode = settings.getViewNavmode3d();
        } else {
            molbg = settings.getViewMolbg2d();
            rend =  settings.getViewRendering2d();
            navmode = settings.getViewNavmode2d();
        }
        setMolbg(molbg);
        setRendering(rend);
        setNavmode(navmode);
    }

    /**
     * The scheme is also stored in the settings and selected in the color-scheme menu group.
     */
    public void setColorScheme(String s) {
        super.setColorScheme(s);
        // Persisted right away.
        userSettings.setViewColorScheme(s);
        getCommonActions().getDispOptsActions().getColorSchemeActions().setValue(s);
    }
    
    protected String getDefaultColorSchemePropertyName() {
        return "viewColorScheme";
    }
    
    public String getDefaultColorScheme() {
        return getUserSettings().getViewColorScheme();
    }
    
    public void setDefaultColorScheme(String colorScheme) {
        setViewColorScheme(colorScheme);
    }
    
    public String getDefaultImplicitH() {
        return getUserSettings().getViewImplicitH();
    }
    
    public void setDefaultImplicitH(String implicitH) {
        setViewImplicitH(implicitH);
    }
    
    protected String getDefaultImplicitHPropertyName() {
        return "viewImplicitH";
    }
    
    public String getDefaultAnyBond() {
        return getUserSettings().getViewAnyBond();
    }
    
    public String getDefaultAnyBondPropertyName() {
        return "viewAnyBond";
    }

    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }
    
    /**
     * Repaints only when the display options really changed, then stores the value.
     */
    public void setCarbonVisibility(String carbonVisibility) {
        // Captured before the change so fireDispoptsChange can compare old and new.
        int dispMask = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(carbonVisibility);
        // True when the options changed, which triggers a repaint of all molecules.
        if (fireDispoptsChange(dispMask)) {
            repaintMols();
        }
        // Stored whether or not anything changed.
        userSettings.setViewCarbonVisibility(carbonVisibility);
    }

    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }

    /**
     * Updated under the panel lock, without a repaint.
     */
    public void setLigandOrderVisibility(String ligandOrderVisibility) {
        // Guards the common painter and the settings together.
        synchronized(getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(ligandOrderVisibility);
            userSettings.setViewLigandOrderVisibility(ligandOrderVisibility);
        }
    }
    
    public String getDefaultCarbonVisibilityPropertyName() {
        return "viewCarbonVisibility";
    }
    
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "viewLigandOrderVisibility";
    }

    /**
     * Follows the current clean dimension.
     */
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }

    /**
     * Current rendering for the current dimension, the stored default for the other one.
     */
    public String getRendering(int dim) {
        return getCleanDim() == dim ? getRendering() : getDefaultRendering(dim);
    }
    
    /**
     * 3 gives the stored 3D rendering; any other value gives the 2D one.
     */
    private String getDefaultRendering(int dim) {
        UserSettings settings = getUserSettings();
        // Reads one of the two stored defaults.
        return dim == 3 ? settings.getViewRendering3d() : settings.getViewRendering2d(); 
    }
    
    /**
     * Same rule as setDefaultMolbg: 0 sets both, 2 or 3 sets one.
     */
    public void setDefaultRendering(String disprCode) {
        UserSettings settings = getUserSettings();
        final int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0) {
            settings.setViewRendering3d(disprCode);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            settings.setViewRendering2d(disprCode);
        }
    }
    
    /**
     * Same rule for the navigation mode.
     */
    public void setDefaultNavmode(String navmode) {
        UserSettings settings = getUserSettings();
        final int cleanDim = getCleanDim();
        if (cleanDim == 3 || cleanDim == 0) {
            settings.setViewNavmode3d(navmode);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            settings.setViewNavmode2d(navmode);
        }
    }
    
    /**
     * The name differs by dimension so each one keeps its own default.
     */
    public String getDefaultRenderingPropertyName() {
        return getCleanDim() == 3 ? "viewRendering3d" : "viewRendering2d";
    }
    
    /**
     * Returns with the current border color.
     * If no border color is explicitly set, then it is computed from the background 
     * (darker for light backgrounds and brighter for dark backgrounds).
     */
    public Color getBorderColor() {
        // An explicit color wins.
        if (borderColor != null) {
            return borderColor;
        }
        // Otherwise the color is computed again on every call from the current background.
        Color bgColor = getBackground();
        // A light background gets a darker border and a dark one a brighter border.
        return ColorCollection.isLight(bgColor) ? bgColor.darker() : bgColor.brighter();
    }
    
    /**
     * Sets the border color.
     * @param borderColor
     */
    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
    }
    
    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Stores the width, passes it to an existing handler and fires "borderWidth" with old and new
     * values.
     */
    public void setBorderWidth(int width) {
        int oldval = borderWidth;
        borderWidth = width;
        // molInit can call this before the first handler exists.
        if (viewHandler != null) {
            viewHandler.setBorderWidth(width);
        }
        Integer oldValue = new Integer(oldval);
        Integer newValue = new Integer(borderWidth);
        // Fired even when the width did not change.
        changeListeners.firePropertyChange("borderWidth", oldValue, newValue);
    }

    /**
     * These accessors pass their arguments unchanged to the view handler.
     */
    public String getL(int i) {
        return viewHandler.getL(i);
    }

    public void setL(int i, String value) {
        viewHandler.setL(i, value);
    }

    /**
     * Sets the action name and the action command for a particular action button.
     *
     * @param i     Button index
     * @param value Label
     */
    public void setActionB(int i, String value) {
        // Passed to the view handler unchanged.
        viewHandler.setActionB(i, value);
    }

    /**
     * Sets the action name and the action command for a particular action button.
     *
     * @param i     Button index
     * @param value Command identifier
     */
    public void setActionC(int i, String value) {
        viewHandler.setActionC(i, value);
    }

    /**
     * Returns the C property of an action button.
     * @param i Index of the button, running from zero.
     */
    public boolean getC(int i) {
        return viewHandler.getC(i);
    }

    /**
     * Sets the C property of an action button.
     * @param i Index of the button, running from zero.
     * @param value Boolean value
     */
    public void setC(int i, boolean value) {
        viewHandler.setC(i, value);
    }

    public String getT(int i) {
        return viewHandler.getT(i);
    }

    public void setT(int i, String value) {
        viewHandler.setT(i, value);
    }

    public AbstractButton getVisibleButtonB(int i) {
        return viewHandler.getVisibleButtonB(i);
    }
    
    public AbstractButton getVisibleButtonC(int i) {
        return viewHandler.getVisibleButtonC(i);
    }
    
    public int indexOfButtonC(AbstractButton button) {
        return viewHandler.indexOfButtonC(button);
    }
    
    public int indexOfButtonB(AbstractButton button) {
        return viewHandler.indexOfButtonB(button);
    }

    /**
     * Updates the painters, selections and centers of a record after its document changed,
     * and notifies the listeners.
     *
     * @param recordIndex the record index
     * @param oldDoc the previous document
     * @param newDoc the new document
     */
    private void updateRecord(int recordIndex, MDocument oldDoc, MDocument newDoc) {
        
        // Local copy, so a concurrent destroy setting the field to null does not affect this run.
        ViewHandler viewHandler = this.viewHandler;
        // Nothing to update without a handler.
        if (viewHandler == null)
            return;

        // Number of cells in the record, used for index arithmetic below.
        int numc = viewHandler.getNumMoleculesInRecord();

        // The whole refresh runs under the panel lock.
        synchronized(getMolPanelLock()) {
            if (getDebug() > 1) {
                System.err.println("ViewPanel.updateRecord(#" + Long.toHexString(recordIndex) + ", " + recordIndex + "): making it visible");
            }
            // Cell indices of this record run from recordIndex × numc to that value + numc - 1.
            for (int cellIndex = 0; cellIndex < numc; ++cellIndex) {
                MolPainter painter = viewHandler.getMolPainter(recordIndex * numc + cellIndex);
                MDocument doc = viewHandler.getCachedDocument(recordIndex, cellIndex);
                // A painter is created only for a cell with content; empty cells without one are
                // skipped.
                if (painter == null) {
                    // Empty or null documents leave the cell without a painter.
                    if (doc == null || doc.isEmpty()) {
                        continue;
                    } else {
                        painter = new MolPainter(painterCommon);
                    }
                }
                // Existing painters are reset too: identity first, then the document's own
                // rotation.
                initMolPainter(painter, doc);
                // The painter is stored back for the record and cell position.
                viewHandler.setMolPainter(recordIndex, cellIndex, painter);
            }

            // Set before the selections are applied, since doSelect reads the cached documents.
            viewHandler.setMainDocumentInRecord(recordIndex, newDoc);

            // Re-applies the stored atom selections to each cell's new molecules.
            for (int i = 0; i < numc; ++i) {
                doSelect(recordIndex, i);
            }

            // documents are already set for all cells of the row...
            for (int i = 0; i < numc; ++i) {
                // Absolute cell index of the record's cell.
                int index = recordIndex * numc + i;
                DPoint3 oldCenter = viewHandler.getMolCenter(index);
                MDocument doc = viewHandler.getCachedDocument(recordIndex, i);

                // skip recalculation of centers where not needed
                if (oldCenter != null || doc != null && !doc.isEmpty()) {
                    // A cell that had a center gets its new center, or null when its document went
                    // away; cells that never had one and stay empty are skipped.
                    viewHandler.setMolCenter(index, doc != null ? doc.calcCenter(null) : null);
                }
            }
            // Initializes the record's main document in the handler.
            viewHandler.initMainDocumentInRecord(recordIndex, true);
            // Only a new document can start a movie.
            if (newDoc != null) {
                MMoleculeMovie movie = newDoc.getMoleculeMovie();
                // Movies with more than one frame start animating at once, using the record index
                // as the command.
                if (movie != null && movie.getMoleculeCount() > 1)
                    animate(String.valueOf(recordIndex));
            }
            // The property name carries the record index, e.g. "doc3".
            changeListeners.firePropertyChange("doc" + recordIndex, oldDoc, newDoc);
            // The handler refreshes the record last, after the event.
            viewHandler.updateRecord(recordIndex);
        }
    }
    
    /**
     * Builds a painter from the common settings and prepares it like the cell painters in
     * updateRecord.
     */
    public MolPainter createMolPainter(MDocument doc) {
        MolPainter molPainter = new MolPainter(painterCommon);
        initMolPainter(molPainter, doc);
        return molPainter;
    }
    
    /**
     * Order matters: the identity is set first so the document's rotation replaces, not adds to,
     * the old transform.
     */
    private void initMolPainter(MolPainter molPainter, MDocument doc) {
        // Resets any earlier rotation.
        molPainter.setIdentityTransform();
        if (doc != null) {
            molPainter.setRTransformFromDocument(doc);
        }
        // Atom size comes from the user settings, not from the painter's previous value.
        molPainter.setAtomSize(getUserSettings().getAtomSize());
        molPainter.setCentralized(true);
    }

    /**
     * Assigns a molecule to a particular molecule cell.
     * A clone of the molecule is displayed; the set colors of the
     * previous document are copied to the molecule's document.
     * @param index
     * @param mol
     */
    public void setM(int index, Molecule mol) {
        // Null mol clears the record through molLoaded(null, index).
        Molecule[] mols;
        // Handles the null case separately.
        if (mol == null)
            mols = null;
        else {
            mols = new Molecule[1];
            MDocument doc = mol.getDocument();
            // The index is used as the record index for the old document.
            MDocument oldDoc = viewHandler.getStorage().getCachedDoc(index, null);
            // Set colors are copied only when both documents exist.
            if (oldDoc != null && doc != null) { // to display the set colors
                ColorSetUtil.copySets(doc, oldDoc);
            }
            // A clone of the main molecule (or of the molecule itself) is shown, not the object
            // passed in.
            mols[0] = doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule();
            // The clone is put in contracted display state.
            mols[0].setGUIContracted(true);
        }
        // molLoaded handles the null and non-null cases alike.
        molLoaded(mols, index);
    }
    
    /**
     * Loads a molecule from text into the given cell.
     * The index may be -1 or -2 for the special IDs.
     *
     * @param index (ID) of the molecule
     */
    public void setM(int index, String text, String mimeType) {
        // Debug messages print only above level 1.
        final boolean d = getDebug() > 1;
        final String ds = d ? "ViewPanel.setM(" + index + ", ...): " : null; 
        
        // Empty or blank text clears instead of loading.
        if(text == null || text.trim().length() == 0) {
            if (d) {
                System.err.println(ds + "empty molecule");
            }
            // -1 clears every record, -2 clears nothing, any other index clears that record.
            if (index == -1) {
                int i;
                for (i = 0; i < viewHandler.getNumRecords(); ++i) {
                    molLoaded(null, i);
                }
            } else if (index != -2) {
                // Reached for every index except -1 and -2.
                molLoaded(null, index);
            }
        } else {
            if (d) {
                System.err.println(ds + "starting loader");
            }
            // Before the asynchronous load, old main documents are detached from the records that
            // will receive the result.
            int numRecords = viewHandler.getNumRecords();
            // Skipped when there are no records.
            if (numRecords != 0) {
                MDocStorage storage = viewHandler.getStorage();
                // -1 detaches every record.
                if (index == -1) {
                    int i;
                    for (i = 0; i < numRecords; ++i) {
                        viewHandler.setMainDocumentInRecord(i, null);
                    }
                } else if (index == -2) {
                    int i;
                    MDocument doc;
                    // -2 detaches only records whose cached document is empty.
                    for (i = 0; i < numRecords; ++i) {
                        doc = storage.getCachedDoc(i, null);
                        // A null cached document is left alone.
                        if (doc != null && doc.isEmpty()) {
                            viewHandler.setMainDocumentInRecord(i, null);
                        }
                    }
                } else {
                    // A single record is detached only when it is in range and has a cached
                    // document.
                    MDocument doc = storage.getCachedDoc(index, null);
                    // Checks both conditions before detaching.
                    if (index < numRecords && doc != null) {
                        viewHandler.setMainDocumentInRecord(index, null);
                    }
                }
            }
            // Not immediate; the result arrives later through molLoaderFinished.
            startLoader(text, mimeType, index, false);
        }
    }

    /**
     * Reads the file synchronously; molLoaded also receives null results.
     */
    public void setM(int index, File file, String mimeType) {
        // Reading happens on the calling thread.
        molLoaded(readMols(file, mimeType), index);
    }
    
    /**
     * Returns the MolPainter for a particular molCell.
     */
    public MolPainter getPainter(int index) {
        return viewHandler.getMolPainter(index);
    }

    /**
     * Returns the cached MDocument assigned to the cell.
     */
    public MDocument getDocument(int index) {
        // Converts a cell index into a record index and a position in that record.
        int numc = viewHandler.getNumMoleculesInRecord();
        // With 2 molecules per record, index 5 gives record 2, position 1.
        int rIndex = index / numc;
        return viewHandler.getCachedDocument(rIndex, index - rIndex * numc);
    }
    
    public void repaintMolComponent(int index) {
        viewHandler.repaintMolComponent(index);
    }

    /**
     * Returns the ViewCanvas which is used to display the molecule by
     * its cell index.
     */
    public ViewCanvas getCanvas(int index) {
        // Null-safe; returns null without a handler.
        ViewHandler viewHandler = this.viewHandler;
        return viewHandler != null ? viewHandler.getCanvas(index) : null;
    }

    /**
     * Gets the visible position of a molecule cell in the window.
     * @return the index of this cell in the layout
     * (from 0), or -1 if it is not visible
     * @see #getAbsoluteCellIndex(int)
     */
    public int getVisibleCellIndex(int index) {
        return viewHandler.getVisibleCellIndex(index);
    }

    /**
     * Gets the absolute cell index of a molecule from its visible cell index.
     * @param visibleCellIndex index of the cell in the layout, running from 0
     * @return absolute id of the molecule (running from 0)
     * @see #getVisibleCellIndex(int)
     */
    public int getAbsoluteCellIndex(int visibleCellIndex) {
        return viewHandler.getAbsoluteCellIndex(visibleCellIndex);
    }
    
    /**
     * Asks the canvas for its index through the "getIndex" callback; -1 for any other component.
     */
    public int getAbsoluteCellIndex(JComponent viewCanvas) {
        // Other components give -1.
        return viewCanvas instanceof ViewCanvas 
            ? ((Integer) ((ViewCanvas) viewCanvas).callback("getIndex", null)).intValue()
            : -1;
    }

    /**
     * Shows the canvas when a handler exists, then refreshes the animation menu items for the
     * cell.
     */
    public void setVisibleCanvas(int recordIndex, int cellIndex) {
        if (viewHandler != null) {
            viewHandler.setVisibleCanvas(painterCommon, recordIndex, cellIndex);
        }
        // Runs even without a handler.
        setAnimatedIfNeeded(cellIndex);
    }

    /**
     * Parses "angle[, x, y, z]" with the angle in degrees. "90" gives [π/2, 0, 1, 0] and
     * "30,1,0,0" gives [0.5236, 1, 0, 0].
     */
    private double[] readSpin(String attr)
            throws NumberFormatException {
        // Commas, spaces, tabs and newlines all separate tokens.
        StringTokenizer st = new StringTokenizer(attr, ", \t\n");
        // An empty value returns null.
        if (!st.hasMoreTokens())
            return null;
        // Slot 0 holds the angle in radians and slots 1 to 3 the given numbers.
        double[] result = new double[4];
        // Degrees become radians: 180 gives π.
        result[0] = (Double.valueOf(st.nextToken()).doubleValue() * Math.PI) / 180;
        int index = 0;
        // At most three numbers follow the angle; further tokens are ignored.
        while (st.hasMoreTokens() && index < 3) {
            result[index+1] = Double.valueOf(st.nextToken()).doubleValue();
            ++index;
        }
        // With the angle alone, slot 2 is set to 1.
        if (index == 0) {
            result[2] = 1;
        }
        return result;
    }

    /**
     * Loads the animator on first use; a security refusal is reported and gives null.
     */
    private MarvinModule getAnimator() {
        MarvinModule animator = this.animator;
        // Reuses a loaded animator.
        if (animator == null) {
            try {
                // Stored in both the field and the local variable.
                this.animator = animator = (MarvinModule) MarvinModule.load("view.swing.MViewAnimator", this);
            } catch (SecurityException s) { // firewall
                getErrorDisplay().firewallError(s, null);
                return null;
            }
            // The new module receives this panel before first use.
            animator.modfunc(this);
        }
        return animator;
    }

    /**
     * molStrings must already be sized by initMolArrays, and index must be within its length.
     */
    public void setMolString(int index, String value) {
        // Overwrites any earlier value at that index.
        molStrings[index] = value;
    }

    /**
     * Stores the script text as the record's load data and marks the record as scripted.
     */
    private void setScript(int index, String value) {
        // Sized like molStrings, which must already exist.
        if (rasmolScripts == null)
            rasmolScripts = new Vector[molStrings.length];
        // The empty vector only marks the record so startstop loads it immediately; the parsed
        // script arrives in molLoaderFinished.
        rasmolScripts[index] = new Vector();
        // The script text takes the place of molecule data for this record.
        molStrings[index] = value;
    }

    /**
     * Runs the record's script on the given painter; nothing happens without a script or without a
     * painter.
     */
    private void execScript(int index, MolPainter painter) {
        // Returns when no script was ever stored.
        if (rasmolScripts == null)
            return;
        Vector script = rasmolScripts[index];
        if (script == null) {
            return;
        }
        // Scripts run only on an existing painter.
        if (painter != null) {
            if (rasmolScripters == null)
                rasmolScripters = new MarvinModule[rasmolScripts.length];
            // One scripter per record, loaded the first time that record runs a script.
            MarvinModule scripter = rasmolScripters[index];
            if (scripter == null) {
                scripter = (MarvinModule) MarvinModule.load("view.RasMolScripter", this);
                rasmolScripters[index] = scripter;
            }
            // Gets the script, the index, this panel and then the painter, in that order.
            scripter.modfunc(script);
            scripter.modfunc(new Integer(index));
            scripter.modfunc(this);
            // A Throwable returned by the call with the painter is shown as a script error.
            Object o = scripter.modfunc(painter);
            if (o != null && o instanceof Throwable) {
                final Throwable t = (Throwable) o;
                getErrorDisplay().error("Error in rasmol script:\n" + t.getMessage(), t);
            }
        }
    }

    /**
     * Set the molecule index to which the menu operations (like edit, clean)
     * and most of the {@link beldetia.marvin.view.swing.ViewActions} run.
     * It calls
     * {@link beldetia.marvin.view.swing.ViewHandler#setSelectedCellIndex(int)}.
     */
    public void setSelectedCellIndex(int index) {
        // Nothing changes when the handler rejects the index.
        if (viewHandler.setSelectedCellIndex(index)) {
            int oldValue = selected;
            selected = index;
            updateSelectionDependentActions();
            // The old cell is unselected only when it was a real cell and differs from the new
            // one.
            if (index != oldValue && oldValue >= 0) {
                viewHandler.unselectMoleculeCell(oldValue);
            }
            updateSaveAsMenu();
            // Listeners get old and new indices, e.g. -1 to 4.
            changeListeners.firePropertyChange("selectedIndex",
                new Integer(oldValue), new Integer(selected));
        }
    }

    /**
     * Getter for the current value set by
     * {@link #setSelectedCellIndex}.
     * @return the molecule cell index to the edit commands refer
     */
    public int getSelectedCellIndex() {
        return selected;
    }

    /**
     * Null while no cell is selected.
     */
    private MDocument getSelectedDocument() {
        return selected >= 0 ? getDocument(selected) : null;
    }

    /**
     * With a single visible cell its absolute index is used even without a selection.
     */
    public int getVisibleSelectedCellIndex() {
        return getVisibleRows() == 1 && getVisibleCols() == 1
            ? getAbsoluteCellIndex(0) : getSelectedCellIndex();
    }

    /**
     * Passed to the handler unchanged.
     */
    public int getCellCount() {
        return viewHandler.getCellCount();
    }

    /**
     * The value set by the "rows" parameter.
     */
    public int getRowCount0() {
        return rows;
    }
    
    public int getColumnCount() {
        return cols;
    }

    /**
     * Sets the "editable" property. Editing is enabled for positive values.
     * @param val the editing level
     */
    public void setEditable(int val) {
        // Fires "editable" with old and new levels after updating the action.
        Integer oldValue = new Integer(editable);
        editable = val;
        Integer newValue = new Integer(editable);
        // Any level above 0 enables the editing action; openSketcher requires exactly 2.
        viewActions.getEditStructure().setEnabled(val > 0);
        changeListeners.firePropertyChange("editable", oldValue, newValue);
    }

    /**
     * Returns the "editable" property.
     *
     * @return the editing level
     */
    public int getEditable() {
        return editable;
    }
    
    /**
     * Returns the "importEnabled" property of this ViewPanel. The default value is true.
     *
     * @return whether the import from the clipboard is enabled.
     */
    public boolean isImportEnabled() {
        return importEnabled;
    }
    
    /**
     * @param enable Whether the molcanvases are selectable by clicking.
     */
    public void setSelectable(boolean enable) {
        // Captured before any change so the event reports it.
        Boolean oldValue = this.selectable;
        /* cleanup */
        if (!enable && selected >= 0) {
            // The old cell is repainted before the selection is cleared; no "selectedIndex" event
            // fires here.
            viewHandler.repaintMolComponent(selected);
            selected = -1;
            updateSelectionDependentActions();
        }
        Boolean newValue = enable;
        // Stored after the cleanup.
        this.selectable = enable;
        changeListeners.firePropertyChange("selectable", oldValue, newValue);
    }

    /**
     * Returns the "selectable" property.
     *
     * @return whether the molcanvases are selectable by clicking.
     */
    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Selects all atoms (highlight) of a molecule.
     */
    public void selectAllAtoms(int index, boolean flag) 
            throws IllegalArgumentException
    {
        // -2 as atom index stands for every atom of the molecule.
        selectAtom(index, -2, flag);
    }

    /**
     * Selects an atom (highlight).
     */
    public void selectAtom(int index, int atomIndex, boolean mode) 
            throws IllegalArgumentException
    {
        // Selections change under the panel lock so they do not interleave with updateRecord.
        synchronized(getMolPanelLock()) {
            // Throws only when both the selections and the handler are missing.
            if (moleculeSelections == null && viewHandler == null) {
                throw new IllegalArgumentException("selectAtom called before initialization");
            }
            int numRecords = viewHandler.getNumRecords();
            int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
            int numCells = numRecords * numMoleculesInRecord;
            // The array grows to the current cell count, keeping earlier entries.
            if (moleculeSelections == null || moleculeSelections.length < numCells) {
                AtomSelectionHandler[] grown = new AtomSelectionHandler[numCells];
                if (moleculeSelections != null) {
                    System.arraycopy(moleculeSelections, 0, grown, 0, moleculeSelections.length);
                }
                moleculeSelections = grown;
            }
            // The upper bound in the message is the array length after growth.
            if (index < 0 || index >= numCells) {
                throw new IllegalArgumentException("selectAtom("
                    + index + ", " + atomIndex + ", "
                    + mode + "): first argument is out of range [0, "
                    + moleculeSelections.length + '[');
            }
            // Each cell's selection is created on first use.
            AtomSelectionHandler selection = moleculeSelections[index];
            if (selection == null) {
                selection = new AtomSelectionHandler();
                moleculeSelections[index] = selection;
            }
            // Records the atom before applying to the document.
            selection.selectAtom(atomIndex, mode);
            // Splits the cell index as getDocument does, then applies and repaints.
            int recordIndex = index / numMoleculesInRecord;
            doSelect(recordIndex, index - recordIndex * numMoleculesInRecord);
            viewHandler.repaintMolComponent(index);
        }
    }
    
    /**
     * Updates every cached document of every record, then the superclass.
     */
    public void setAtomSetColor(int atomSetId, Color color) {
        int numRecords = viewHandler.getNumRecords();
        int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
        // -1 is only a placeholder when color is null; the null branch below does not use it.
        int rgb = color != null ? color.getRGB() : -1;
        MDocument doc;
        // The record count is read again each step, so records added during the loop are included.
        for (int irec = 0; irec < numRecords; 
                numRecords = viewHandler.getNumRecords(), ++irec) {
            for (int j = 0; j < numMoleculesInRecord; ++j) {
                doc = viewHandler.getCachedDocument(irec, j);
                if (doc != null) {
                    // null switches the set to color mode 2 instead of a fixed RGB value.
                    if (color == null) {
                        doc.setAtomSetColorMode(atomSetId, 2);
                    } else {
                        doc.setAtomSetRGB(atomSetId, rgb);
                    }
                }
            }
        }
        super.setAtomSetColor(atomSetId, color);
    }
    
    /**
     * Same procedure as setAtomSetColor, for bond sets.
     */
    public void setBondSetColor(int bondSetId, Color color) {
        int numRecords = viewHandler.getNumRecords();
        int numMoleculesInRecord = viewHandler.getNumMoleculesInRecord();
        int rgb = color != null ? color.getRGB() : -1;
        MDocument doc;
        for (int irec = 0; irec < numRecords; 
                numRecords = viewHandler.getNumRecords(), ++irec) {
            for (int j = 0; j < numMoleculesInRecord; ++j) {
                doc = viewHandler.getCachedDocument(irec, j);
                if (doc != null) {
                    if (color == null) {
                        doc.setBondSetColorMode(bondSetId, 2);
                    } else {
                        doc.setBondSetRGB(bondSetId, rgb);
                    }
                }
            }
        }
        super.setBondSetColor(bondSetId, color);
    }


    /**
     * Applies the stored selection of one cell to its primary molecules.
     */
    private void doSelect(int recordIndex, int cellIndex) {
        // Returns when no selection was ever made.
        if (moleculeSelections == null) return;
        MDocument doc = viewHandler.getCachedDocument(recordIndex, cellIndex);
        if (doc == null) return;
        int numc = viewHandler.getNumMoleculesInRecord();
        // Cells added after the array grew have no selection.
        if (recordIndex * numc + cellIndex >= moleculeSelections.length) return; // added later, no selection
        AtomSelectionHandler selectAtom = moleculeSelections[recordIndex * numc + cellIndex];
        if (selectAtom == null) return; // no selection for this cell
        Molecule[] mols = doc.getPrimaryMolecules();
        for (int i = 0; i < mols.length; i++) {
            Molecule mol = mols[i];
            // Each molecule is changed under its own lock.
            synchronized(mol.getLock()) {
                selectAtom.apply(mol);
            }
        }
    }
    
    /**
     * Returns the arguments for the load or save module.
     *
     * @return file, format and type; for saving also the molecule and the molecule count
     */
    public Object[] getLoadSaveArgs(File file, String format, String type, Molecule m) {
        // "open" gives 3 arguments; any other type gives 5, adding the molecule and the cell
        // count.
        final boolean load = type.equals("open");
        final Object[] args = new Object[load ? 3 : 5];
        args[0] = file;
        args[1] = format;
        args[2] = type;
        // Only saving needs the molecule and the count.
        if (!load) {
            args[3] = m;
            args[4] = new Integer(getMolCount());
        }
        return args;
    }
    
    /** Returns the center of the molecule for reading in outer programs.
     *  Transformation must be applied by using calcTransformedCenter().
     *  @param index molecule index
     *  @param c receives the result (before transformation)
     */
    public void getCenter(int index, DPoint3 c) {
        // A missing center gives the origin.
        DPoint3 c2 = viewHandler.getMolCenter(index);
        // The result is copied into the caller's point, never returned by reference.
        if (c2 == null) c2 = new DPoint3();
        c.x = c2.x;
        c.y = c2.y;
        c.z = c2.z;
    }
    
    /** 
     * Returns with the center of the molecule for reading in outer programs.
     * Transformation is also applied by using MolPainter#getRTransform()
     * in addition to getCenter(index, c).
     * @param index molecule index
     * @param c receives the result
     */
    public void calcTransformedCenter(int index, DPoint3 c) {
        // The cell must have a painter, since its transform is applied.
        MolPainter painter = viewHandler.getMolPainter(index);
        getCenter(index, c);
        // Rotates the center in place with the painter's transform.
        painter.getRTransform().transform(c);
    }

    /**
     * Adopts the canvas's dimension unless it is 0.
     */
    public void updateCleanDim(ViewCanvas c) {
        if (c != null) {
            int dim = c.getDim();
            // 0 leaves the clean dimension unchanged.
            if (dim != 0) {
                setCleanDim(dim);
            }
        }
    }
    
    /** 
     * Handles a finished molecule loader.
     * @param l the molecule loader which may have finished
     * @return true if the loader was handled by the superclass
     **/
    public boolean molLoaderFinished(MolLoader l) { // EDT
        // Read before the superclass gets the loader.
        final boolean second = l.isSecondRun();
        // Returns true only when the superclass handled the loader; only that case returns true.
        if (super.molLoaderFinished(l)) {
            return true;
        }
        // The first run is left to others and returns false.
        if (!second) {
            return false;
        }
        // The id is the target record, or -1/-2 for spreading over records.
        long id = l.getId();
        // Loaders with ids in this range are not handled here.
        if (id >= 196608L
            && id < 262144L) {
            return false;
        }
        // A loader result is either a script or molecules.
        Vector scr = l.getScript();
        if (scr != null) {
            // The script is stored under the id and run on the first cell of that record.
            int index = (int) id;
            int numc = viewHandler.getNumMoleculesInRecord();
            synchronized(getMolPanelLock()) {
                // Created lazily with one slot per cell.
                if (rasmolScripts == null) {
                    rasmolScripts = new Vector[getMolCount()];
                }
                // Replaces the empty marker left by setScript.
                rasmolScripts[index] = scr;
                // Uses the painter of the first cell of the record.
                MolPainter painter = viewHandler.getMolPainter(index * numc);
                if (painter != null) {
                    execScript(index, painter);
                }
            }
        } else {
            // Null molecules clear the record.
            Molecule[] mol = l.getMols();
            if (mol != null) {
                // -1 and -2 spread the result over records without a cached document.
                if (id == -1 || id == -2) {
                    int i;
                    int numRecords = viewHandler.getNumRecords();
                    MDocStorage storage = viewHandler.getStorage();
                    // An animated result stays together: the first free record gets the whole
                    // array and the other free records are cleared.
                    if (l.isAnimated()) {
                        int setCount = 0;
                        // Visits every record looking for free ones.
                        for (i = 0; i < numRecords; i++) {
                            if (storage.getCachedDoc(i, null) == null) {
                                // After one placement, the remaining free records are cleared.
                                if (setCount != 0) {
                                    molLoaded(null, i);
                                } else {
                                    molLoaded(mol, i);
                                    setCount = 1;
                                }
                            }
                        }
                        // With no free record and a growable handler, one record is appended for
                        // the result.
                        if (setCount == 0 && viewHandler.isIncrementable()) {
                            viewHandler.setNumRecords(numRecords + 1);
                            molLoaded(mol, numRecords);
                        }
                    } else {
                        // this is the loading of a set of docs
                        int setCount = 0;
                        // With records [A, free, B] and 3 molecules, record 1 gets molecule 0;
                        // free records after the molecules run out are cleared.
                        for (i = 0; i < numRecords; i++) {
                            if (storage.getCachedDoc(i, null) == null) {
                                // Places one molecule per free record in order.
                                if (setCount < mol.length) {
                                    Molecule[] mols = new Molecule[1];
                                    mols[0] = mol[setCount++];
                                    molLoaded(mols, i);
                                } else {
                                    molLoaded(null, i);
                                }
                            }
                        }
                        // Molecules left over append records when the handler can grow; in the
                        // example records 3 and 4 get molecules 1 and 2.
                        if (setCount < mol.length && viewHandler.isIncrementable()) {
                            viewHandler.setNumRecords(numRecords + mol.length - setCount);
                            // Appends the rest in order from the old record count.
                            for (i = numRecords; setCount < mol.length; ++i) {
                                Molecule[] mols = new Molecule[1];
                                mols[0] = mol[setCount++];
                                molLoaded(mols, i);
                            }
                        }
                    }
                } else {
                    // normal
                    molLoaded(mol, id);
                }
            } else {
                // A loader without molecules clears its record.
                molLoaded(null, id);
            }
        }
        // The loader is cleared only on this path; earlier returns skip it.
        l.clear();
        return false;
    }

    /**
     * @param command command without prefix
     */
    Object execRasmolCommand(String command, int index, Object o) {
        // "zap" refreshes the record with a null new document; the storage itself is not changed
        // here.
        if (command.equals("zap")) {
            // The old document is looked up by index.
            updateRecord(index, viewHandler.getStorage().getCachedDoc(index, null), null);
        } else if (command.equals("repaint")) {
            viewHandler.repaintMolComponent(index);
        } else if (command.equals("getM")) {
            MDocument doc = getDocument(index);
            return (doc != null) ? doc.getPrimaryMolecule() : null;
        } else if (command.equals("getCenter")) {
            getCenter(index, (DPoint3) o);
        } else if (command.equals("setCenter")) {
            // The point is copied, so the caller can reuse its object.
            viewHandler.setMolCenter(index, new DPoint3((DPoint3)o));
        } else if (command.equals("load")) {
            molLoaded((Molecule[]) o, index);
        }
        // Only "getM" returns a value; every other command gives null.
        return null;
    }

    /**
     * The superclass answers first, and any non-null result of it wins.
     */
    public Object callback(String funcName, Object arg) {
        // Only a null result falls through to the commands below.
        Object result = super.callback(funcName, arg);
        if (result != null) {
            return result;
        }

        // The argument arrays hold the document, the Integer cell index and a Boolean "structural"
        // flag.
        if (funcName.equals("setMol")) {
            Object[] args = (Object[]) arg;
            // setMol first puts the cell back from the sketcher, then stores the molecule.
            setMolRemoveSketch(args);
            setMolImpl(args);
            return null;
        } else if (funcName.equals("removeSketch")) {
            Object[] args = (Object[]) arg;
            setMolRemoveSketch(args);
            return null;
        } else if (funcName.equals("setSketchMol")) {
            Object[] args = (Object[]) arg;
            setMolImpl(args);
            return null;
        } else if (funcName.equals("getMol")) {
            // -1 (or a null argument) means the visible selected cell.
            int index = -1;
            if (arg != null) {
                index = ((Integer) arg).intValue();
            }
            // Falls back to the visible selection, then to an error.
            if (index < 0) {
                index = getVisibleSelectedCellIndex();
            }
            if (index < 0) {
                showNoCellSelectedError();
                return null;
            }
            if (getDocument(index) == null)
                return null;
            // A clone is returned, so the caller cannot change the shown document.
            Molecule m = (Molecule) getDocument(index).cloneDocument().getMainMoleculeGraph();
            // Returned in expanded display state.
            m.setGUIContracted(false);
            return m;
        } else if (funcName.startsWith("rasmol_")) {
            // The "rasmol_" prefix (7 characters) is cut off; the arguments are [Integer index,
            // argument].
            Object[] pars = (Object[]) arg;
            int index = ((Integer) pars[0]).intValue();
            // Forwards the command without its prefix.
            return execRasmolCommand(funcName.substring(7), index, pars[1]);
        } else if (funcName.equals("isImportEnabled")) {
            // Answers with a boxed Boolean.
            return isImportEnabled();
        } else if (funcName.equals("saveAll") || funcName.equals("saveMore")) {
            // Both names pass through the same method, which reads the mode from the name.
            saveCallback(funcName, (Object[]) arg);
        } else if (funcName.equals("savePerformed")) {
            updateRecentFileListMenu();
        }
        return null;
    }
    
    /**
     * Puts the cell's canvas back into the layout, which launchSketcher had taken it out of, and
     * tells the sketcher.
     */
    private void setMolRemoveSketch(Object[] args) {
        int index = ((Integer) args[1]).intValue();
        int numc = viewHandler.getNumMoleculesInRecord();
        int recordIndex = index / numc;
        // The cell index is split into record and position.
        viewHandler.addCanvasAgain(recordIndex, index - recordIndex * numc);
        // The sketcher is told only when it exists.
        if (skbridge != null) {
            skbridge.callback("remove", new Integer(index));
        }
    }

    /**
     * Stores a molecule from the sketcher into its cell, either as a field of the record or as the
     * record's main document.
     */
    private void setMolImpl(Object[] args) {
        int index = ((Integer) args[1]).intValue();
        int numc = viewHandler.getNumMoleculesInRecord();
        int recordIndex = index / numc;
        int cellIndex = index - recordIndex * numc;
        // A structural change brings a new document; otherwise the cached one is kept.
        boolean structural = ((Boolean) args[2]).booleanValue();
        MDocument doc = null;

        // The new document comes from the arguments.
        if (structural) {
            doc = (MDocument) args[0];
        } else {
            // The cell's cached document is reused.
            doc = viewHandler.getCachedDocument(recordIndex, cellIndex);
        }
        Molecule[] mols = new Molecule[1];
        if (doc != null) {
            mols[0] = (Molecule) doc.getMainMoleculeGraph();
        } else {
            mols[0] = new Molecule();
        }
        // A non-null key means the cell shows a data field of the record, not its main structure.
        String key = viewHandler.fieldKeyFromMolCellIndex(cellIndex);
        if (key != null) {
            MDocStorage storage = viewHandler.getStorage();
            MDocument origMDoc = storage.getCachedDoc(recordIndex, null);
            Molecule origGraph = null;
            if (origMDoc != null) {
                origGraph = (Molecule) origMDoc.getMainMoleculeGraph();
            }
            // The molecule is stored as a field value on the record's main graph.
            storage.getFieldAccessor().setField(recordIndex, origGraph, key, new MMoleculeProp(mols[0]));
            MDocument newMDoc = mols[0].getDocument();
            if (newMDoc == null) {
                newMDoc = new MDocument(mols[0]);
            }
            // The handler gets the new field document.
            viewHandler.setValueAt(newMDoc, recordIndex, key);
            // The same document is passed as old and new, since the main document did not change.
            updateRecord(recordIndex, origMDoc, origMDoc);
            updateSaveAsMenu();
        } else {
            // Without a field key the molecule replaces the record's main document.
            molLoaded(mols, recordIndex);
        }
    }

    /**
     * Schedules SaveThread without an index list, so every record from 0 is written.
     */
    private void saveAll(
            File file, MolExportModule mw, CallbackIface bean, String mime) 
            throws MolExportException 
    {
        SequentialScheduler scheduler = viewHandler.getScheduler();
        // The second argument to invokeLater is 0 for this first run.
        scheduler.invokeLater(new SaveThread(file, mw, bean, mime, scheduler, null), 0, "saveAll");
    }
    
    /**
     * Writes one document; nothing is written when it has no primary molecule.
     */
    private void saveMol(File file, MDocument doc, MolExportModule mw, CallbackIface bean)
    throws MolExportException {
        Molecule m = doc != null ? doc.getPrimaryMolecule() : null;
        // When R-groups are not enabled (see isEnableRgroups), the root structure is written.
        if (m != null && !m.isEmpty() && (painterCommon.getDispopts() & 0x4000000) == 0 && m instanceof RgMoleculeGraphIface) {
            m = (Molecule) ((RgMoleculeGraphIface) m).getRootG();
        }
        if (m != null) {
            // Unlike the header written in saveCallback, which passes FALSE, records pass TRUE.
            Object[] pars2 = new Object[3];
            pars2[0] = file;
            pars2[1] = mw.convert(m);
            pars2[2] = Boolean.TRUE;
            bean.callback("simpleWrite", pars2);
        }
    }

    /**
     * Writes the export module's closing text and reports the save, or shows the error on the
     * event thread.
     */
    private void endSave(File file, MolExportModule mw, CallbackIface bean, String mime) {
        try {
            Object[] pars2 = new Object[3];
            pars2[0] = file;
            // close returns the trailing text of the file.
            pars2[1] = mw.close();
            pars2[2] = Boolean.TRUE;
            bean.callback("simpleWrite", pars2);
            // Refreshes the recent-files menu through the callback.
            callback("savePerformed", bean);
        } catch (IOException s) {
            final IOException sf = s;
            final String mimef = mime;
            // The error is shown on the event thread; the file is then reset through
            // "setFileFromLoadSave".
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getErrorDisplay().error("Cannot convert molecule(s) to `" + mimef + "' format", sf);
                    callback("setFileFromLoadSave", ViewPanel.this);
                }
            });
        }
    }

    /**
     * Writes the file header and schedules the saving of the molecules.
     */
    private void saveCallback(String funcName, Object[] args) {
        // The argument array holds file, mime type and writer at 0 to 2 and the selected indices
        // at 4; slot 3 is not read.
        final File file = (File) args[0];
        final String mime = (String) args[1];
        final CallbackIface bean = (CallbackIface) args[2];
        // Read for every mode but used only by "saveMore".
        int[] selectedIndices = (int[]) args[4];
        
        // The busy cursor covers only the header and the scheduling; SaveThread starts its own.
        beginHourglass();
        try {
            // The export module is picked by mime type.
            final MolExportModule mw = MFileFormatUtil.createExportModule(mime);
            // A missing module is thrown so the general handler below reports it.
            if (mw == null) {
                throw new Exception("Cannot load export module for `" + mime + "'");
            }

            // Global GUI properties are added only for "mrv" output and only when the user setting
            // asks for it.
            if (mw instanceof MrvExport && "mrv".equals(mime) 
                    && getUserSettings().getSaveGUIPropertiesInMRV()) {
                ((MrvExport)mw).setGlobalGUIProperties(getGlobalGUIProperties());
            }
                        
            Object[] pars2 = new Object[3];
            pars2[0] = file;
            // open returns the header text written first.
            pars2[1] = mw.open(mime);
            pars2[2] = Boolean.FALSE;
            // FALSE here, TRUE for the record writes.
            bean.callback("simpleWrite", pars2);

            // "saveMore" writes only the listed indices, in array order.
            if (funcName.equals("saveMore")) {
                SequentialScheduler scheduler = viewHandler.getScheduler();
                // Wraps the indices for SaveThread.
                Iterator selectedIndexIt = new IntArrayIterator(selectedIndices);

                scheduler.invokeLater(new SaveThread(file, mw, bean, mime, scheduler, selectedIndexIt), 0, "saveMore");
            } else {
                // Any other name writes every record.
                saveAll(file, mw, bean, mime);
            }
        } catch (SecurityException s) { // firewall
            getErrorDisplay().firewallError(s, null);
        } catch (Throwable t) {
            getErrorDisplay().error("Cannot convert molecule(s) to `" + mime
                + "' format", t);
            // After any error the file is reset through the callback.
            callback("setFileFromLoadSave", this);
        } finally {
            endHourglass();
        }
    }

    /**
     * Iterates an int array as boxed Integers; the array must not be null.
     */
    private class IntArrayIterator implements Iterator {
            private int[] array;
            private int index = 0;

            public IntArrayIterator(int[] array) {
                this.array = array;
            }

            /**
             * True until every element is returned.
             */
            public boolean hasNext() {
                return index < array.length;
            }

            /**
             * Past the end it throws NoSuchElementException, which SaveThread uses as its end
             * signal.
             */
            public Object next() {
                if (hasNext()) {
                    return new Integer(array[index++]);
                } else {
                    throw new NoSuchElementException("No more element");
                }
            }

            /**
             * Removing is not supported.
             */
            public void remove() {
                throw new UnsupportedOperationException("Unsupported operation");
            }
    }

    /**
     * Writes records in passes on the scheduler and schedules itself again when the storage grew
     * during a pass.
     */
    private class SaveThread implements Runnable {
        private File file;
        private final MolExportModule mw;
        private final CallbackIface bean;
        private final String mime; // for error message
        private final SequentialScheduler scheduler;
        private final Iterator selectedIndexIt;
        /**
         * Position where the next pass starts.
         */
        private int startpos = 0;
        /**
         * Keeps the busy cursor from starting again on later passes.
         */
        private boolean isStartedHourglass = false;

        /**
         * With an index list the first index is taken here. An empty list throws
         * NoSuchElementException, which saveCallback reports as a conversion error.
         */
        private SaveThread(File file, MolExportModule mw, CallbackIface bean, String mime, SequentialScheduler scheduler, Iterator selectedIndexIt) {
            this.file = file;
            this.mw = mw;
            this.bean = bean;
            this.mime = mime;
            this.scheduler = scheduler;
            this.selectedIndexIt = selectedIndexIt;
            // Only the index-list mode takes its first index here.
            if (this.selectedIndexIt != null) {
                startpos = ((Integer) this.selectedIndexIt.next()).intValue();
            }
        }
        
        /**
         * Writes the closing text, then always ends the busy cursor through finally.
         */
        private void end() {
            try {
                endSave(file, mw, bean, mime);
            } finally {
                endHourglass();
            }
        }

        /**
         * One pass: writes records from startpos up to the size seen at the start of the pass.
         */
        public void run() {
            MDocStorage storage = viewHandler.getStorage();
            // Records added after this line are left for the next pass.
            int torun = storage.getSize();
            // The busy cursor starts only on the first pass.
            if (!isStartedHourglass) {
                beginHourglass();
                isStartedHourglass = true;
            }
            int counter;
            try {
                // Index-list mode takes indices from the list until one is at or past torun.
                if (selectedIndexIt != null) {
                    try {
                        int pos;
                        // The loop ends when an index is not below torun; e.g. with [2, 5, 9] and
                        // 6 records, 2 and 5 are written and 9 stops the pass.
                        for (pos = startpos; pos < torun; pos = ((Integer) selectedIndexIt.next()).intValue()) {
                            MDocument doc = storage.getMainDoc(pos);
                            saveMol(file, doc, mw, bean);
                        }
                        // The stopping index is kept for the next pass.
                        startpos = pos;
                    } catch (NoSuchElementException e) {
                            // The list ran out, so the file is closed and the pass ends.
                            end();
                            return;
                    }

                } else {
                    // Full mode writes every record from startpos.
                    for (counter = startpos; counter < torun; counter++) {
                        MDocument doc = storage.getMainDoc(counter);
                        saveMol(file, doc, mw, bean);
                    }
                    startpos = counter;
                }
            } catch (LicenseException lex) {
                // A license error is shown later on the event thread, and the pass then continues
                // to the size check.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getErrorDisplay().error(lex.getMessage(), lex);
                    }
                });
            } catch (IOException s) {
                // The file is closed before the error is shown.
                end();
                final IOException sf = s;
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        getErrorDisplay().error("Cannot convert molecule(s) to `" + mime
                            + "' format", sf);
                        callback("setFileFromLoadSave", ViewPanel.this);
                    }
                });
                return;
            } catch (MDocStorage.RecordUnavailableException e) {
                // An unavailable record ends the save silently.
                end();
                return;
            }
            // When the storage did not grow during the pass the save is done; in index-list mode,
            // indices past the end are then dropped.
            if (storage.getSize() == torun) {
                end();
            } else {
                // The task label includes torun.
                String counterString = selectedIndexIt != null ? "saveAll(" + torun + "-" : "saveMore(" + torun + "-";
                // The next pass starts from the saved position.
                scheduler.invokeLater(this, torun, counterString);
            }
        }
    }

    /**
     * Places the loaded molecules into the record with the given id and
     * makes them visible. It also works if <code>mols</code> is null.
     *
     * @param mols the loaded structures
     * @param id record index
     */
    public void molLoaded(Molecule[] mols, long id) {
        // Debug output prints the id in hexadecimal.
        if (getDebug() > 1) {
            System.err.println("ViewPanel.molLoaded(" + mols + ", #" + Long.toHexString(id) + ")");
        }

        // The superclass runs first, before the palettes and the record update below.
        super.molLoaded(mols, id);

        final ViewHandler viewHandler = this.viewHandler;
        // Unset set palettes are filled against the current background.
        final Color molbg = getMolbg();
        if (mols != null) {
            int i;
            // Null entries are skipped.
            for (i = 0; i < mols.length; ++i) {
                Molecule c = mols[i];
                if (c != null) {
                    painterCommon.fillUnsetSetPaletteInDoc(c, molbg);
                }
            }
        }

        final int index = (int) id;
        // Without a handler only the superclass and palette steps run.
        if (viewHandler == null) {
            return;
        }
        // The old document is kept for the "docN" event.
        MDocument oldDoc = viewHandler.getStorage().getCachedDoc(index, null);
        MDocument newDoc = null;
        // Null or empty input leaves newDoc null, which clears the record.
        if (mols != null && mols.length != 0) {
            // One molecule keeps its own document, or gets one made for it.
            if (mols.length == 1) {
                newDoc = mols[0].getDocument();
                if (newDoc == null) {
                    newDoc = new MDocument(mols[0]);
                }
            } else {
                // Several molecules share a single new document.
                newDoc = new MDocument(mols);
            }
        }
        // The null key stores the document as the record's main value.
        viewHandler.setValueAt(newDoc, index, null);
        // Refreshes painters, selections and centers of the record.
        updateRecord(index, oldDoc, newDoc);
        updateSaveAsMenu();
    }


    /**
     * Updates the molecule index cellIndex with a molecule newMol.
     * @param cellIndex index of the displayed molecule
     * @param newMol new molecule object
     */
    public void updateMol(int cellIndex, Molecule newMol) {
        // The cell index goes to molLoaded as its id.
        molLoaded(new Molecule[] {newMol}, cellIndex);
    }

    public ViewActions getViewActions() {
        return viewActions;
    }
    
    public Action getFindAction() {
        return findAction;
    }
    
    public Action getFindAgainAction() {
        return findAgainAction;
    }
    
    /**
     * Icon policy is 44 with icons and 0 without, the same pair every menu builder here uses.
     */
    public void makeEditMenu(Container menu, boolean viewIcons, Object viewProvider) {
        CommonActions commonActions = getCommonActions();
        // The same value is passed to every item of this menu.
        int iconPolicy = viewIcons ? 44 : 0;
        
        // copy and paste actions
        commonActions.getCopyAction().addTo(menu, iconPolicy, viewProvider);
        commonActions.getCopyAsAction().addTo(menu, iconPolicy, viewProvider);
        commonActions.getCopySMILES().addTo(menu, iconPolicy, viewProvider);
        commonActions.getPasteAction().addTo(menu, iconPolicy, viewProvider);
        
        menu.add(new JSeparator());
        
        menu.add(new JMenuItem(getFindAction()));
        menu.add(new JMenuItem(getFindAgainAction()));
        
        menu.add(new JSeparator());
                
        viewActions.getEditStructure().addTo(menu, iconPolicy, viewProvider);
        
        commonActions.getSource().addTo(menu, iconPolicy, viewProvider);
        
        menu.add(new JSeparator());

        commonActions.getPreferences().addTo(menu, iconPolicy, viewProvider);
    }
    
    /**
     * Adds the clean, add, remove, aromatization and group submenus, then bond regeneration.
     */
    public void makeStructureMenu(Container pop, boolean viewIcons, Object viewProvider) {
        int iconPolicy = viewIcons ? 44 : 0;
        
        // Clean comes first, followed by a separator.
        addEditCleanMenu(pop, viewIcons);
        pop.add(new JSeparator());

        addEditAddMenu(pop, viewIcons, viewProvider);
        addEditRemoveMenu(pop, viewIcons, viewProvider);
        
        pop.add(new JSeparator());

        addAromatizationMenu(pop, viewIcons);
        addEditSgroupMenu(pop, viewIcons, viewProvider);
        
        pop.add(new JSeparator());
        
        getCommonActions().getRegenBondsAction().addTo(pop, iconPolicy);
    }

    /**
     * enabled means the cell is animating: the item then shows Pause and sends "stoprot",
     * otherwise Play and "startrot".
     */
    public void setAnimMenuItems(boolean enabled, int len) {
        MAction action = viewActions.getAnimPlay();
        // The label comes from the actions' resource texts.
        action.setNameAndMnemonic(
                ViewActions.RESOURCES.getString(enabled ? "animPause" : "animPlay"));
        // The command matches the label.
        action.setActionCommand(enabled ? "stoprot" : "startrot");
        // Play needs at least one frame.
        action.setEnabled(len > 0);
        // Rewind needs at least two; with len 1 and animation on, play, quantum spin and
        // drag-to-spin are enabled and rewind is not.
        viewActions.getAnimRewind().setEnabled(len > 1);
        viewActions.getAnimQuantSpin().setEnabled(enabled && len > 0);
        viewActions.getDragToSpin().setEnabled(enabled && len > 0);
    }

    /**
     * @param index cell index or -1
     */
    public void addAnimationMenu(Container pop, boolean viewIcons, int index, Object viewProvider) {
        // With index -1 the cell counts as not animated and has length 0, so every item in the
        // submenu is disabled.
        int iconPolicy = viewIcons ? 44 : 0;
        
        JMenu submenu = SwingUtil.createMenu(RESOURCES, "animationMenuLabel", !viewIcons);
        pop.add(submenu);
        
        // Play, Rewind, Quantum Spin
        viewActions.getAnimPlay().addTo(submenu, iconPolicy, viewProvider);
        viewActions.getAnimRewind().addTo(submenu, iconPolicy, viewProvider);
        viewActions.getAnimQuantSpin().addTo(submenu, iconPolicy, viewProvider);
        
        // Drag to Spin
        viewActions.getDragToSpin().addTo(submenu, iconPolicy, viewProvider);
        
        // set enabilities
        setAnimMenuItems(isAnimated(index), getAnimLength(index));
    }
    
    /**
     * Adds the three print entries: all, visible and one cell.
     */
    public void addPrintMenu(Container pop, boolean viewIcons, Object viewProvider) {
        int iconPolicy = viewIcons ? 44 : 0;
        
        JMenu printMenu = SwingUtil.createMenu(RESOURCES, "printMenuLabel", !viewIcons);
        pop.add(printMenu);
        
        viewActions.getPrintAll().addTo(printMenu, iconPolicy, viewProvider);
        viewActions.getPrintVisible().addTo(printMenu, iconPolicy, viewProvider);
        viewActions.getPrintCell().addTo(printMenu, iconPolicy, viewProvider);
    }
    
    /**
     * Adds the save entries, then sets their enabled state.
     */
    public void makeSaveAsMenu(Container pop, boolean viewIcons, Object viewProvider) {
        int iconPolicy = viewIcons ? 44 : 0;
        
        viewActions.getSaveSelected().addTo(pop, iconPolicy, viewProvider);
        viewActions.getSaveAll().addTo(pop, iconPolicy, viewProvider);

        // Enables the entries right after adding them.
        updateSaveAsMenu();
    }
    
    /**
     * Builds the recent-files submenu only outside applets; the actions are still created inside
     * one.
     */
    public void makeRecentFileListMenu(Container menu) {
        Action[] actions = new ViewRecentFileActions(this).getActions();
        // No submenu when running as an applet.
        if (!Environment.APPLET) {
            JMenu recentFilesMenu = BasicActions.createRecentFileListMenu();
            for (int i = 0; i < actions.length; i++) {
                recentFilesMenu.add(new JMenuItem(actions[i]));
            }
            menu.add(recentFilesMenu);
        }
    }

    /**
     * Saving needs a trusted environment.
     */
    private void updateSaveAsMenu() {
        viewActions.getSaveAll().setEnabled(!Environment.UNTRUSTED);
        // "Save selected" also needs more than one cell; a single cell disables it.
        viewActions.getSaveSelected().setEnabled(!Environment.UNTRUSTED && getMolCount() > 1);
    }
    
    /**
     * The select-conformer clean needs a selected cell.
     */
    private void updateSelectionDependentActions() {
        getCommonActions().getClean3dSelectConformerAction().setEnabled(selected != -1);
        // Find is enabled only while no cell is selected.
        findAction.setEnabled(selected == -1);
    }
    
    /**
     * Finds the "file" menu and its "recentfiles" submenu by component name, ignoring case, and
     * rebuilds the items; it stops silently when any part is missing.
     */
    public void updateRecentFileListMenu() {
        // Nothing to update without a menu bar.
        Container menuBar = getMarvinMenuBar(getRootPane());
        if (menuBar == null)
            return;
        final Component[] mcs = menuBar.getComponents();
        int i = 0;
        // Searches the menu bar by component name.
        for(; i < mcs.length; ++i)
            if (mcs[i].getName() != null
                    && mcs[i].getName().equalsIgnoreCase("file"))
                break;
        // Runs only if a "file" menu was found.
        if (i < mcs.length) {
            JPopupMenu jpm = ((JMenu) mcs[i]).getPopupMenu();
            if (jpm != null) {
                Component[] mcs2 = jpm.getComponents();
                int ii = 0;
                // Searches that menu's popup for the "recentfiles" submenu.
                for (; ii < mcs2.length; ++ii)
                    if (mcs2[ii].getName() != null
                            && mcs2[ii].getName().equalsIgnoreCase("recentfiles"))
                        break;
                if (ii < mcs2.length) {
                    JMenu recentFilesMenu = (JMenu) mcs2[ii];
                    JPopupMenu rpm = recentFilesMenu.getPopupMenu();
                    if (rpm != null) {
                        // Old items are removed before the current list is added.
                        rpm.removeAll();
                        Action[] actions = new ViewRecentFileActions(this).getActions();
                        for (int iii = 0; iii < actions.length; ++iii)
                            rpm.add(new JMenuItem(actions[iii]));
                        updateMarvinMenuBar(getRootPane(), (JMenuBar) menuBar);
                    }
                }
            }
        }
    }

    /**
     * Opens the sketcher for the given molecule cell and removes the cell from the panel.
     */
    void launchSketcher(int cellIndex) {
        // Loads the sketcher on first use, then shows it for the cell and takes the cell out of
        // the panel.
        if (skbridge == null) {
            try {
                skbridge = (CallbackIface) MarvinModule.load("view.swing.MViewSketch", this);
            } catch (SecurityException s) { // firewall
                getErrorDisplay().firewallError(s, null);
            }
            // A failed load returns before the cell is removed.
            if (skbridge == null) {
                return;
            }
            // The new bridge gets the panel and then the molecule provider.
            skbridge.callback("init", this);
            skbridge.callback("setProvider", getSketchMoleculeProvider());
        }

        skbridge.callback("show", new Integer(cellIndex)); // update and bring the dialog visible
        
        // setMolRemoveSketch puts the cell back later.
        viewHandler.removeCellFromPanel(cellIndex);
    }



    /**
     * Sets the MoleculeProvider used by the sketcher dialog.
     */
    public void setSketchMoleculeProvider(MoleculeProvider provider) {
        sketchMoleculeProvider = provider;
    }

    /**
     * Created on first use when no provider was set.
     */
    public MoleculeProvider getSketchMoleculeProvider() {
        if (sketchMoleculeProvider == null) {
            sketchMoleculeProvider = new DefaultSketchMoleculeProvider(this);
        }
        return sketchMoleculeProvider;
    }


    /**
     * Opens MarvinSpace and adds the selected or the visible molecules to it.
     */
    private void openMSpace() throws Exception {
        // The 3D dialog is shown before any molecules are added.
        CallbackIface mSpaceMod = loadMSpaceViewer();
        
        // Made visible before the molecules are added.
        getMSpaceDialog(mSpaceMod).setVisible(true);
        
        // With a selection only that cell is sent.
        int index = getVisibleSelectedCellIndex();
        if(index >= 0) {
            if (getDocument(index) != null) {
                Molecule m = (Molecule) getDocument(index)
                        .cloneDocument().getMainMoleculeGraph();
                m.setGUIContracted(false);
                Object ret = mSpaceMod.callback("addMoleculeToEmptyCell", m);
                // An exception returned by the module is thrown to doOpenMSpace, which shows it.
                if (ret != null && ret instanceof Exception) {
                    throw (Exception) ret;
                }
            }
        } else {
            // nothing is selected, bring all visible molecules
            // to MarvinSpace's canvas area
            int[] dims = {getVisibleRows(), getVisibleCols()};
            // Without a selection the layout copies the visible rows × cols.
            mSpaceMod.callback("setLayout", dims);
            // Cells 0 upward are sent until the grid is full or a cell has no document.
            for(int i = 0;
                i < dims[0]*dims[1] && getDocument(i) != null; ++i) {
                
                Molecule m = (Molecule) getDocument(i)
                    .cloneDocument().getMainMoleculeGraph();
                m.setGUIContracted(false);
                mSpaceMod.callback("addMoleculeToEmptyCell", m);
            }
        }
    }
    
    /**
     * Handles double click actions of molcanvas instruments.
     * @param cellIndex Index of the molecule cell on which the event is occurred.
     */
    public void doubleClick(int cellIndex) {

        // The sketcher wins when the panel is fully editable; otherwise a detached viewer opens if
        // allowed.
        if (!openSketcher(cellIndex)) {
            openViewer(cellIndex);
        }
    }

    /**
     * Asks the sketcher; no sketcher or a null reply gives false.
     */
    public boolean isSketchOpened(int index) {
        if (skbridge != null) {
            Object opened = skbridge.callback("isOpened", new Integer(index));
            // A null reply means not opened.
            if (opened != null)
                return ((Boolean) opened).booleanValue();
        }
        return false;
    }
    
    /**
     * Opens a sketcher window for a molecule if the panel is fully editable.
     * @param cellIndex Index of the molecule cell associated with this sketcher. 
     * @return true if the sketcher has been opened, false else.
     * @see #launchSketcher(int)
     */
    public boolean openSketcher(int cellIndex) {
        // Returns false when the level is not 2.
        boolean ret = false;
        // Level 1 allows editing actions but not this double-click sketcher.
        if (getEditable() == 2) {
            beginHourglass();
            try {
                launchSketcher(cellIndex);
                ret = true;
            } finally {
                endHourglass();
            }
        }
        return ret;
    }

    /**
     * Opens a detached viewer for the molecule cell if detachable is true.
     *
     * @param cellIndex Index of the molecule cell.
     * @return true if the viewer has been opened, false else.
     */
    public boolean openViewer(int cellIndex) {
        boolean ret = false;
        // Only a detachable panel opens a viewer.
        if(isDetachable()) {
            beginHourglass();
            try {
                // Mode 1 brings up the detached window for the cell.
                setWinmode(1, cellIndex); // update and bring the dlg visible
                ret = true;
            } finally {
                endHourglass();
            }        
        }
        return ret;
    }
    
    /**
     * Closes the sketcher of a molecule cell.
     * Does nothing if no sketcher is opened.
     * @param cellIndex Index of the molecule cell associated with this sketcher. 
     * @see #launchSketcher(int)
     */
    public void closeSketcher(int cellIndex) {
        // Does nothing without a sketcher.
        if (skbridge != null) {
            skbridge.callback("close", new Integer(cellIndex));
        }
    }
    
    /**
     * Destroys the sketcher module.
     * Does nothing if no sketcher is opened.
     */
    public void destroySketcher() {
        // The bridge is set to null after destroy, so the next launchSketcher loads a new one.
        if (skbridge != null) {
            skbridge.callback("destroy", null);
            skbridge = null;
        }
    }

    /**
     * Uses the current dimension with a progress dialog; the cancel result is ignored.
     */
    protected void clean(int index) {
        clean0(index, getCleanDim(), true);
    }

    /**
     * "hydrogenize" adds hydrogens and any other text removes them; -1 processes every record.
     */
    private void hydrogenize(String opts, int index) {
        String[] error = new String[1];
        MDocStorage storage = viewHandler.getStorage();
        // Only the exact text "hydrogenize" adds.
        final boolean add = opts.equals("hydrogenize");
        boolean ok;
        // -1 processes every record and then repaints all molecules.
        if (index == -1) {
            ok = storage.hydrogenizeAll(add, error);
            if (ok) {
                // this is a way to run over all records...
                viewHandler.visibleCells(true);
            }
            if (ok) {
                viewHandler.repaintMols();
            }
        } else {
            // A single cell maps to its record and field key.
            ok = storage.hydrogenize(
                    viewHandler.recordIndexFromMolCellIndex(index),
                    viewHandler.fieldKeyFromMolCellIndex(index), add, error);
            if (ok && getVisibleCellIndex(index) != -1) {
                viewHandler.setVisibleCell(index);
            }
            if (ok) {
                viewHandler.repaintMolComponent(index);
            }
        }
        // The storage's error text shows as a warning after either path.
        if (error[0] != null) {
            JOptionPane.showMessageDialog(this, 
                    error[0], 
                    "Cannot perform operation", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Refreshes the animation menu items when cellIndex matches the selection or is negative, or
     * when nothing is selected and there is one cell.
     */
    public void setAnimatedIfNeeded(int cellIndex) {
        int selIndex = getSelectedCellIndex();
        // E.g. selection 2 with cellIndex 2 or -1 refreshes, while selection 2 with cellIndex 5
        // does not.
        if (selIndex >= 0 && (selIndex == cellIndex || cellIndex < 0) || selIndex < 0 && getMolCount() == 1) {
            setAnimated(selIndex, getAnimLength(cellIndex));
        }
    }

    /**
     * Null without an animator.
     */
    public String getAnimated() {
        MarvinModule animator = this.animator;
        return animator != null ? (String) animator.getSomething("getAnimated") : null;
    }

    /**
     * Returns whether the molecule in the given cell is animated.
     */
    public boolean isAnimated(int index) {
        // Read once, so the check and the call see the same module.
        MarvinModule animator = this.animator;
        // Without an animator, or for a negative index, nothing counts as animated.
        if (animator != null && index >= 0) {
            return ((Boolean) animator.getSomething(new Integer(index))).booleanValue();
        }
        return false;
    }
    
    /**
     * Falls back to cell 0 when no cell is given and the panel has one cell.
     */
    public void setAnimated(int cellIndex, int len) {
        JMenuItem[] items = new JMenuItem[4];
        boolean animated = false;
        // A real cell is asked directly.
        if (cellIndex >= 0) {
            animated = isAnimated(cellIndex);
        } else if (getMolCount() == 1) {
            animated = isAnimated(0);
        }
        setAnimMenuItems(animated, len);
    }

    /**
     * Reset to false on every molInit.
     */
    public boolean isAnimSync() {
        return animSynchronized;
    }

    /**
     * Fires "animSync" even when the value is unchanged.
     */
    public void setAnimSync(boolean val) {
        Boolean oldvalue = this.animSynchronized;
        Boolean newvalue = val;
        this.animSynchronized = val;
        changeListeners.firePropertyChange("animSync", oldvalue, newvalue);
    }

    /**
     * Creates the animator if needed; e.g. "animate 2" starts cell 2 and "animate -3" stops it.
     */
    public void animate(String command) {
        getAnimator().modfunc("animate ".concat(command));
    }

    /**
     * Internal method. "index" may be -1 when the spin is set to the whole viewer.
     */
    public void setSpin(int index, double[] v) {
        // index -1 means the whole viewer; v may be null when readSpin got an empty value.
        Object[] o = new Object[2];
        o[0] = new Integer(index);
        o[1] = v;
        // The animator is created if needed.
        MarvinModule animator = getAnimator();
        if (animator != null) {
            animator.modfunc(o);
        }
    }

    /**
     * Returns whether the drag to spin option is selected by the user.
     */
    public boolean getDragToSpin() {
        return viewActions.getDragToSpin().isSelected();
    }

    /**
     * The scale set by parameter or by setWinScale.
     */
    public double getWinScale() {
        return winScale;
    }

    /**
     * Passes the scale to the handler, stores it as "imageScale" in the settings and fires
     * "winScale".
     */
    public void setWinScale(double value) {
        Double oldValue = new Double(winScale);
        winScale = value;
        viewHandler.setWinScale(value);
        Double newValue = new Double(winScale);
        // The third argument is false.
        userSettings.setProperty("imageScale", String.valueOf(winScale), false);
        changeListeners.firePropertyChange("winScale", oldValue, newValue);
    }

    /**
     * Every existing painter recomputes its zoom; cells without one are skipped.
     */
    private void initZoom() {
        int numRecords = viewHandler.getNumRecords();
        for (int irec = 0; irec < numRecords; ++irec) {
            for (int icell = 0, numc = viewHandler.getNumMoleculesInRecord(); icell < numc; ++icell) {
                MolPainter painter = viewHandler.getMolPainter(irec * numc + icell);
                if (painter != null)
                    painter.initZoom();
            }
        }
    }

    /**
     * Returns the tab scale, calculating it first if needed.
     */
    public double getTabScale(boolean useTabScale) {
        // While a scan runs, a caller that wants the stored value gets it without waiting on
        // tabScaleLock.
        if (useTabScale && tabScaleCalcInProgress != 0) return tabScale;
        // A recalculation requested through the flag runs under the lock.
        synchronized(tabScaleLock) {
            if (tabScaleCalcNeeded) {
                tabScaleCalcNeeded = false;
                // Can store -1 when no cell has a positive best scale.
                setTabScale(getBestTabScale((MProgressMonitor) null));
            }
            return tabScale;
        }
    }

    /**
     * Returns the stored value under the lock, never recalculated.
     */
    public double getTabScaleSimple() {
        synchronized(tabScaleLock) {
            return tabScale;
        }
    }

    /**
     * The tabScale denotes the scale factor.
     * A non-positive value denotes the best scale of each cell.
     * @param tabScale
     */
    public void setTabScale(double tabScale) {
        // Reinitializes every painter's zoom, fires "tabScale" and repaints, all under the lock.
        synchronized(tabScaleLock) {
            Double oldValue = new Double(this.tabScale);
            this.tabScale = tabScale;
            Double newValue = new Double(tabScale);
            // Painters pick up the new scale.
            initZoom();
            changeListeners.firePropertyChange("tabScale", oldValue, newValue);
            repaint();
        }
    }
    
    /**
     * A positive shared scale wins; otherwise each cell gets its own best scale.
     */
    public double getTabScale(int cellIndex) {
        synchronized(tabScaleLock) {
            // 0 and negative values count as unset.
            if (tabScale > 0.0) {
                return tabScale;
            }
            return getBestTabScale(cellIndex);
        }
    }

    /**
     * Cell index 7 with 3 molecules per record gives record 2, position 1.
     */
    public double getBestTabScale(int cellIndex) {
        synchronized(tabScaleLock) {
            int cnum = viewHandler.getNumMoleculesInRecord();
            // Integer division gives the record.
            int rIndex = cellIndex / cnum;
            return viewHandler.getBestTabScale(rIndex, cellIndex - rIndex * cnum);
        }
    }
    
    /**
     * Returns the smallest positive best scale over every cell, or -1 when none is positive.
     */
    public double getBestTabScale(MProgressMonitor progressMonitor) {
        // Raised before locking, so getTabScale(true) can answer while this waits or runs.
        tabScaleCalcInProgress++;
        try {
            synchronized(tabScaleLock) {
                // -1 until a positive cell scale is found.
                double scale = -1.0;
                double cScale;
                int numRecords = viewHandler.getNumRecords();
                if (progressMonitor != null) {
                    progressMonitor.initProgressMonitor(null, 0, numRecords);
                }
                for (int irec = 0; irec < numRecords; ++irec) {
                    for (int icell = 0, numc = viewHandler.getNumMoleculesInRecord(); icell < numc; ++icell) {
                        cScale = getBestTabScale(irec * numc + icell);
                        // With cell scales [-1, 0.8, 0.5, 0] the result goes -1, 0.8, 0.5 and
                        // stays 0.5.
                        if (scale < 0.0 && cScale > 0.0 || scale > 0.0 && cScale > 0.0 && cScale < scale)
                            scale = cScale;
                    }
                    // Records can be added during the scan; the bound and the monitor follow them.
                    int nnum = viewHandler.getNumRecords();
                    if (nnum != numRecords) {
                        // may be modified when running
                        numRecords = nnum;
                        if (progressMonitor != null)
                            progressMonitor.setMaximum(numRecords);
                    }
                    if (progressMonitor != null) {
                        progressMonitor.setProgressValue(irec);
                        // A cancel ends the scan early and returns the smallest value found so
                        // far.
                        if (progressMonitor.isCanceled())
                            break;
                    }
                }
                if (progressMonitor != null)
                    progressMonitor.setProgressValue(numRecords);
                // Still -1 if no cell had a positive scale.
                return scale;
            }
        } finally {
            // Lowered in finally, so an exception does not leave getTabScale(true) skipping the
            // lock.
            tabScaleCalcInProgress--;
        }
    }

    /**
     * Set from the "autoTabScale" parameter or setAutoTabScale.
     */
    public boolean getAutoTabScale() {
        return autoTabScale;
    }

    /**
     * Fires "autoTabScale" under the lock, even when the value is unchanged.
     */
    public void setAutoTabScale(boolean val) {
        synchronized(tabScaleLock) {
            Boolean oldvalue = this.autoTabScale;
            Boolean newvalue = val;
            this.autoTabScale = val;
            changeListeners.firePropertyChange("autoTabScale", oldvalue, newvalue);
        }
    }
    
    /**
     * Asks what to print; each choice then asks for the device through its do method, so the user
     * sees two dialogs.
     */
    public void print() {
        String title = "Print Mode" ;
        String[] buttons = {"All", "All Visible", "This Molecule"};
        // Closing the dialog matches no case and prints nothing.
        int ret = MessagePanel.showOptionDialog(this,
                title, title, buttons, buttons[0]);
        switch (ret) {
            case 0 :
                doPrintAll();
                break;
            case 1 :
                doPrintVisible();
                break;
            case 2:
                doPrintCell();
                break;
            default:
                break;
        }
    }

    private void visibleCells(boolean visibility) {
        // only when the storage has no document source
        if (viewHandler.getStorage().getDocSource() == null) {
            // Cells are built by the handler only then.
            viewHandler.visibleCells(visibility);
        }
    }

    /**
     * Sets the debugging mode.
     * In the debugging mode the messages are logged on System.err.
     * @param debug the "debugging" flag
     */
    public void setDebug(int debug) {
        // The handler gets debugging on for any non-zero level.
        super.setDebug(debug);
        final ViewHandler viewHandler = this.viewHandler;
        if (viewHandler != null) {
            // Converted to a boolean for the handler.
            viewHandler.setDebug(debug != 0);
        }
    }
    
    /**
     * Releases the animator, the handler and the sketcher, then removes the mouse listener and
     * calls the superclass.
     */
    public void destroy() {
        // getAnimator loads the module if it was never created and then sends "destroy".
        MarvinModule animator = getAnimator();
        if (animator != null) {
            animator.modfunc(new String("destroy"));
        }
        // After this, viewHandler is null and handler calls must not be made.
        if (viewHandler != null) {
            viewHandler.destruct();
            viewHandler = null;
        }
        if (skbridge != null) {
            skbridge.callback("destroy", null);
            skbridge = null;
        }
        /* dispose allocated resources */
        removeMouseListener(this);
        // The superclass runs last.
        super.destroy();
    }

    /**
     * Writes the display state to the settings, stops record pre-reading, then exits through the
     * superclass.
     */
    public void exit() {
        UserSettings settings = getUserSettings();
        // The background is stored under the current dimension.
        if (getCleanDim() == 3) {
            settings.setViewMolbg3d(getMolbg());
        } else {
            settings.setViewMolbg2d(getMolbg());
        }
        // The scheme is stored only when the user changed it in the GUI.
        if (colorSchemeChangedFromGUI) {
            settings.setViewColorScheme(getColorScheme());
        }
        // Implicit hydrogen mode is stored each time.
        settings.setViewImplicitH(getImplicitH());

        final ViewHandler vh = viewHandler;
        if (vh != null) {
            // Pre-reading is cancelled only if a record fetcher exists.
            RecordFetcher rf = vh.getRecordFetcher();
            if (rf != null) {
                rf.cancelPreread();
            }
        }
        super.exit();
    }

    /**
     * Listeners also get the navigation actions' events.
     */
    public void addActionListener(java.awt.event.ActionListener l) {
        super.addActionListener(l);
        addActionListenerToMyActions(l);
    }
    
    /**
     * navigationActions must exist, which initActions ensures in the constructor.
     */
    private void addActionListenerToMyActions(ActionListener l) {
        for (int i = 0; i < navigationActions.length; ++i) {
            navigationActions[i].addActionListener(l);
        }
    }

    /**
     * Removes the listener from the superclass and from every navigation action.
     */
    public void removeActionListener(java.awt.event.ActionListener l) {
        super.removeActionListener(l);

        for (int i = 0; i < navigationActions.length; ++i) {
            navigationActions[i].removeActionListener(l);
        }
    }
    
    /**
     * A null format counts as "DEFAULT", which is replaced by the input format of the loaded data.
     */
    public String getFormat() {
        String format = super.getFormat();
        // Null is treated as the default.
        if (format == null) {
            format = "DEFAULT";
        }
        // Any other format is returned as it is.
        if (format.equals("DEFAULT")) {
            // The selected document decides first; when its format is null, "DEFAULT" is returned
            // without a scan.
            MDocument doc = getSelectedDocument();
            if (doc != null) {
                String f = doc.getInputFormat();

                return f != null ? f : format;
            } else {
                // Without a selection the cached documents are searched in order.
                MDocStorage storage = viewHandler.getStorage();
                final int[] indexes = storage.getCachedDocIndices();
                int i;
                // The first document with a known input format decides.
                for (i = 0; i < indexes.length; ++i) {
                    int id = indexes[i];
                    try {
                        doc = storage.getMainDoc(id);
                    } catch (MDocStorage.RecordUnavailableException r) {
                        // Records that cannot be read are skipped.
                        continue;
                    } catch (IOException io) {
                        continue;
                    }
                    // Documents without a format are passed over.
                    if (doc != null) {
                        String f = doc.getInputFormat();
                        if (f != null) {
                            return f;
                        }
                    }
                }
            }
        }

        return format;
    }

    /**
     * The command carries the index, e.g. "cloneForSaving2"; null without an animator.
     */
    MarvinModule getAnimatorForSaving(int index) {
        MarvinModule animator = this.animator;
        return animator != null ? ((MarvinModule)animator.modfunc("cloneForSaving" + index)) : null;
    }

    /**
     * Shown by commands that need a cell when none can be chosen.
     */
    private void showNoCellSelectedError() {
        JOptionPane.showMessageDialog(this, "Select a molecule first.", 
                "No molecule selected", JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * The argument is not used; the handler sets the cursor itself.
     */
    protected void setMarvinCursor(Cursor c) {
        if (viewHandler != null) {
            viewHandler.setMarvinCursor();
        }
    }
    
    /**
     * Order matters: the display and clean settings first, then viewActions, then navigation and
     * find actions.
     */
    private void initActions() {
        getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
        getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());
        updateImplicitHActions();

        // These setters also select the matching menu items.
        setClean2dOpts(userSettings.getClean2dOpts());
        setClean3dOpts(userSettings.getClean3dOpts());

        // Also selects the method's menu item.
        setAromatizeMethod(userSettings.getAromatizeMethod());
        
        // Must exist before setEditable or setAnimMenuItems is called.
        viewActions = new ViewActions(this);
        
        // Drag-to-spin starts selected.
        viewActions.getDragToSpin().setSelected(true);
        
        // Key bindings of the common actions.
        getCommonActions().initAccelerators(this);
        
        // Each navigation key has no modifier and uses its own name as command, which
        // actionPerformed matches.
        navigationActions = new MAction[] {
            createAction("vkDown", "vkDown", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0)),
            createAction("vkEnd", "vkEnd", KeyStroke.getKeyStroke(KeyEvent.VK_END, 0)),
            createAction("vkEnter", "vkEnter", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)),
            createAction("vkHome", "vkHome", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0)),
            createAction("vkLeft", "vkLeft", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0)),
            createAction("vkPageDown", "vkPageDown", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0)),
            createAction("vkPageUp", "vkPageUp", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0)),
            createAction("vkRight", "vkRight", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0)),
            createAction("vkUp", "vkUp", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0))
        };
        
        // Find uses the platform's command key with F, find-again uses F3.
        SwingUtil.initAction(findAction, RESOURCES, "find",
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_F));
        
        SwingUtil.initAction(findAgainAction, RESOURCES, "findAgain",
                KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        
        // Disabled until the find module reports a word.
        findAgainAction.setEnabled(false);
    }
    
    /**
     * Rebuilds the fields that serialization does not keep.
     */
    private void initTransient() {
        tabScaleLock = new Object();
        // Skipped while no handler exists, as in the constructor.
        if (viewHandler != null)
            viewHandler.initTransientC();
    }

    /**
     * Restores the transient lock and the menu states after deserialization.
     */
    private void readObject(ObjectInputStream s)
            throws ClassNotFoundException, IOException
    {
        // Reads the non-transient fields first.
        s.defaultReadObject();
        // Transient fields are null after reading, so the lock is made again.
        initTransient();
        // Menu states follow the restored display options.
        setDispoptsMenuItems();
    }

    /**
     * Counts every panel ever created.
     */
    public static long getTotalInstanceNumber() {
        return total;
    }

    /**
     * Counts panels created and not yet finalized.
     */
    public static long getLiveInstanceNumber() {
        return live;
    }

    /**
     * Lowers the live count when the panel is finalized.
     */
    protected void finalize() throws Throwable {
        // Matches the increment in the constructor.
        --live;
        if (getDebug() != 0) {
            System.err.println("ViewPanel#" + hashCode() + " died");
        }
        super.finalize();
    }
    
    /**
     * Adds the page menu from the common actions to the container and returns it.
     */
    public javax.swing.JMenu addPagesMenu(Container container, boolean viewIcons) {
        javax.swing.JMenu menu = getCommonActions().getPagesActions().createMenu(viewIcons);
        
        container.add(menu);
        return menu;
    }

    public MPropertyContainer getGlobalGUIProperties() {
        return super.getGlobalGUIProperties();
    }
    
    /**
     * When properties exist, copies the current display state into the user settings for the
     * current dimension.
     */
    public void setGlobalGUIProperties(MPropertyContainer gpc) {
        super.setGlobalGUIProperties(gpc);
        // Nothing is stored when the properties are null.
        if (globalGUIProperties != null) {
            UserSettings settings = getUserSettings();
            // 2D writes the 2D settings; any other dimension writes the 3D ones, and the stored
            // navigation mode is applied.
            if (getCleanDim() == 2) {
                settings.setViewMolbg2d(getMolbg());
                settings.setViewRendering2d(getRendering());
                setNavmode(settings.getViewNavmode2d());
            } else {
                settings.setViewMolbg3d(getMolbg());
                settings.setViewRendering3d(getRendering());
                setNavmode(settings.getViewNavmode3d());
            }
            settings.setViewAnyBond(getAnyBond());
            settings.setViewImplicitH(getImplicitH());
            settings.setViewColorScheme(getColorScheme());
        }
    }
    
    /**
     * Only direct children are switched.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Each child gets the same state.
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; ++i) {
            comps[i].setEnabled(enabled);
        }
    }
    
    /**
     * Returns true if instruments can be dragged around.
     *
     * @see #setDraggable(boolean)
     */
    public boolean isDraggable() {
        return draggable;
    }
    
    /**
     * If false is set, instruments are fixed to their positions.
     *
     * @param draggable whether instruments can be dragged around.
     */
    public void setDraggable(boolean draggable) {
        // An unchanged value fires no event.
        if (this.draggable == draggable) return;

        Boolean oldValue = this.draggable;
        Boolean newValue = draggable;
        this.draggable = draggable;
        changeListeners.firePropertyChange("draggable", oldValue, newValue);
    }

    /**
     * Sets the common painter and the superclass under the panel lock.
     */
    public void setValenceErrorVisibleInView(boolean valueErrorVisibleInView) {
        synchronized (getMolPanelLock()) {
            painterCommon.setValenceErrorVisibleInView(valueErrorVisibleInView);
            super.setValenceErrorVisibleInView(valueErrorVisibleInView);
        }
    }
    
    /**
     * Same bit that doSave, saveMol and its callers test before writing the R-group root.
     */
    public boolean isEnableRgroups() {
        return (painterCommon.getDispopts() & 0x4000000) != 0;
    }

    /**
     * Adds the hydrogen-adding item in its own submenu and returns it.
     */
    public JMenu addEditAddMenu(Container pop, boolean viewIcons, Object viewProvider) {
        int iconPolicy = viewIcons ? 44 : 0;
        
        JMenu submenu = SwingUtil.createMenu(RESOURCES,
                "editAddMenuLabel", !viewIcons);
        pop.add(submenu);
        
        getCommonActions().getHydrogenizeAction().addTo(submenu, iconPolicy, viewProvider);

        return submenu;
    }
    
    /**
     * Aromatize, then the method submenu, then dearomatize.
     */
    public void addAromatizationMenu(Container pop, boolean viewIcons) {
        int iconPolicy = viewIcons ? 44 : 0;

        JMenu submenu = SwingUtil.createMenu(RESOURCES,
                "aromatization", !viewIcons);
        pop.add(submenu);
        getCommonActions().getAromatize().addTo(submenu, iconPolicy);
        JMenu conversionMethodMenu = SwingUtil.createMenu(RESOURCES,
                "conversionMethod", !viewIcons);
        // The method submenu is a toggle group starting at index 0.
        getCommonActions().getAromatizeMethodActions().addTo(conversionMethodMenu, 0, iconPolicy);
        submenu.add(conversionMethodMenu);
        getCommonActions().getDearomatize().addTo(submenu, iconPolicy);
    }

    /**
     * Adds the 2D clean submenu, with wedge-bond cleaning after a separator.
     */
    public JMenu addClean2DMenu(Container pop, boolean viewIcons) {
        int iconPolicy = viewIcons ? 44 : 0;
        
        JMenu submenu = SwingUtil.createMenu(RESOURCES,
                "clean2d", !viewIcons);
        getCommonActions().getClean2dAction().addTo(submenu, iconPolicy);
        submenu.addSeparator();
        getCommonActions().getClean2dWedgeBondsAction().addTo(submenu, iconPolicy);
        pop.add(submenu);
        return submenu;
    }

    /**
     * Adds 3D clean, its option group and the select-conformer item.
     */
    public JMenu addClean3DMenu(Container pop, boolean viewIcons) {
        int iconPolicy = viewIcons ? 44 : 0;

        JMenu submenu = SwingUtil.createMenu(RESOURCES,
                "clean3d", !viewIcons);
        getCommonActions().getClean3dAction().addTo(submenu, iconPolicy);
        JMenu cleanMenu2 = SwingUtil.createMenu(RESOURCES,
                "clean3dOpts", !viewIcons);
        getCommonActions().getClean3dOptActions().addTo(cleanMenu2, 0, iconPolicy);
        submenu.add(cleanMenu2);
        submenu.addSeparator();
        getCommonActions().getClean3dSelectConformerAction().addTo(submenu, iconPolicy);
        pop.add(submenu);
        return submenu;
    }

    /**
     * createVecs runs first, before the clean submenus are built.
     */
    public void addEditCleanMenu(Container pop, boolean viewIcons) {
        createVecs();

        addClean2DMenu(pop, viewIcons);
        addClean3DMenu(pop, viewIcons);
    }

    /**
     * Adds the hydrogen-removal item in its own submenu and returns it.
     */
    public JMenu addEditRemoveMenu(Container pop, boolean viewIcons, Object viewProvider) {
        int iconPolicy = viewIcons ? 44 : 0;
        
        JMenu submenu = SwingUtil.createMenu(RESOURCES,
                "editRemoveMenuLabel", !viewIcons);
        pop.add(submenu);

        getCommonActions().getDehydrogenizeAction().addTo(submenu, iconPolicy, viewProvider);

        return submenu;
    }

    /**
     * Adds contract and expand items under a "groups" submenu.
     */
    public JMenu addEditSgroupMenu(Container pop, boolean viewIcons, Object viewProvider) {
        int iconPolicy = viewIcons ? 44 : 0;

        JMenu submenu = createMenuG("groups", !viewIcons);
        pop.add(submenu);

        getCommonActions().getContractSgroupAction().addTo(submenu, iconPolicy, viewProvider);
        getCommonActions().getExpandSgroupAction().addTo(submenu, iconPolicy, viewProvider);

        return submenu;
    }
    
    /**
     * Navigation modes, the menu states, then reset view after a separator.
     */
    public void addTransformViewMenuItems(JMenu menu, boolean viewIcons, Object viewProvider) {
        DispOptsActions dispOptsActions = getCommonActions().getDispOptsActions();
        int iconPolicy = viewIcons ? 44 : 0;

        dispOptsActions.getNavmodeActions().addTo(menu, 0, iconPolicy, viewProvider);
        

        // Brings the toggles in line with the current options.
        setDispoptsMenuItems();

        menu.addSeparator();
        
        getCommonActions().getResetViewAction().addTo(menu, iconPolicy, viewProvider);
    }

    /**
     * Adds the 3D viewer entry without an icon policy.
     */
    public void addOpenMSpaceMenuItem(Container pop) {
        getCommonActions().getOpenMSpaceAction().addTo(pop);
    }
    
    /**
     * Creates the MarvinView-specific Transform popup menu.
     */
    public JMenu createTransformMenu(boolean viewIcons) {
        return SwingUtil.createMenu(RESOURCES,
                    "transformMenuLabel", !viewIcons);
    }
    /**
     * Adds the display, colors, stereo, hydrogen and miscellaneous submenus.
     * @param pop
     */    
    public void addViewSubmenus(Container pop, boolean viewIcons) {
        // Builds the display, colors, stereo, hydrogen and misc submenus, then brings every toggle
        // in line with the options.
        int iconPolicy = viewIcons ? 44 : 0;
        DispOptsActions dispOptsActions = getCommonActions().getDispOptsActions();

        // createVecs runs before any group is added.
        createVecs();
        
        JMenu submenu;

        pop.add(submenu = createMenuG("display", !viewIcons));
        // The submenus are named "display.view" and "colors.view".
        submenu.setName("display.view");
        dispOptsActions.getAtomSymbolsVisibleAction().addTo(submenu, iconPolicy);
        submenu.addSeparator();
        
        dispOptsActions.getRenderingActions().addTo(submenu, 0, iconPolicy);
        submenu.addSeparator();

        JMenu qualityMenu;
        submenu.add(qualityMenu = SwingUtil.createMenu(RESOURCES,
                "viewDisplayQualityMenuLabel", !viewIcons));
        dispOptsActions.getDispQualityActions().addTo(qualityMenu, 0, iconPolicy);

        pop.add(submenu = createMenuG("colors", !viewIcons));
        submenu.setName("colors.view");

        dispOptsActions.getColorSchemeActions().addTo(submenu, 0, iconPolicy);
        dispOptsActions.getSetColoringEnabledAction().addTo(submenu, iconPolicy);
        
        submenu.addSeparator();
        getCommonActions().getChoosebg().addTo(submenu, iconPolicy);
        getCommonActions().getWhitebg().addTo(submenu, iconPolicy);
        getCommonActions().getBlackbg().addTo(submenu, iconPolicy);
                
        pop.add(dispOptsActions.createStereoMenu(viewIcons));
        pop.add(dispOptsActions.createHydrogenMenu(viewIcons));
        pop.add(dispOptsActions.createMiscMenu(viewIcons));
        // Runs after every group was added, so all toggles match.
        setDispoptsMenuItems();
    }
    


    /**
     * Help contents only when a help URL exists; licenses and JVM info always.
     */
    public void makeHelpMenu(Container container, boolean viewIcons, Object viewProvider) {
        int iconPolicy = viewIcons ? 44 : 0;
        
        // No help entry without a help URL.
        if (getHelpURL() != null) {
            getCommonActions().getHelpContents().addTo(container, iconPolicy, viewProvider);
        }
                
        container.add(new JSeparator());
        
        getCommonActions().getLicenses().addTo(container, iconPolicy, viewProvider);
        
        container.add(new JSeparator());
        
        getCommonActions().getAboutJVM().addTo(container, iconPolicy, viewProvider);
    }

    /**
     * The menu group is given the method as an Integer.
     */
    public void setAromatizeMethod(int method) {
        super.setAromatizeMethod(method);
        getCommonActions().getAromatizeMethodActions().setValue(new Integer(method));
    }
    
    /**
     * Implicit hydrogen choices are rechecked after the rendering changes.
     */
    public void doSetRendering(int val) {
        super.doSetRendering(val);
        // Updates the group's enabled and selected states.
        updateImplicitHActions();
    }
    
    /**
     * This implementation updates the corresponding menu item.
     */
    public void setAtomMappingVisible(boolean atomMappingVisible) {
        // These setters call the superclass, then set the matching menu item.
        super.setAtomMappingVisible(atomMappingVisible);
        getCommonActions().getDispOptsActions().getAtomMappingVisibleAction().setSelected(atomMappingVisible);
    }
    
    /**
     * This implementation updates the corresponding menu item.
     */
    public void setAtomNumbersVisible(boolean atomNumbersVisible) {
        super.setAtomNumbersVisible(atomNumbersVisible);
        getCommonActions().getDispOptsActions().getAtomNumbersVisibleAction().setSelected(atomNumbersVisible);
    }

    /**
     * This implementation updates the corresponding menu item.
     */
    public void setClean2dOpts(String opts) {
        super.setClean2dOpts(opts);
        // An unknown option text clears the group's selection (see setGroupValue).
        setGroupValue(opts, getCommonActions().getClean2dOptActions());
    }

    /**
     * This implementation updates the corresponding menu item.
     */
    public void setClean3dOpts(String opts) {
        super.setClean3dOpts(opts);
        setGroupValue(opts, getCommonActions().getClean3dOptActions());
    }
    
    /**
     * This implementation updates the corresponding menu item.
     */
    public void setDispQuality(int quality) {
        super.setDispQuality(quality);
        getCommonActions().getDispOptsActions().getDispQualityActions().setValue(new Integer(quality));
    }
    
    /**
     * This implementation updates the corresponding menu item.
     */
    public void setGrinvVisible(boolean grinvVisible) {
        super.setGrinvVisible(grinvVisible);
        getCommonActions().getDispOptsActions().getGrinvVisibleAction().setSelected(grinvVisible);
    }

    /**
     * This implementation updates the corresponding menu item.
     */
    public void setLonePairsAutoCalc(boolean lonePairsAutoCalc) {
        super.setLonePairsAutoCalc(lonePairsAutoCalc);
        getCommonActions().getDispOptsActions().getLonePairsAutoCalcAction().setSelected(lonePairsAutoCalc);
    }

    /**
     * This implementation updates the corresponding menu item.
     */
    public void setLonePairsVisible(boolean lonePairsVisible) {
        super.setLonePairsVisible(lonePairsVisible);
        getCommonActions().getDispOptsActions().getLonePairsVisibleAction().setSelected(lonePairsVisible);
    }
    
    public void setValencePropertyVisible(boolean valencePropertiesVisible) {
        super.setValencePropertyVisible(valencePropertiesVisible);
        getCommonActions().getDispOptsActions().getValencePropertiesVisibleAction().setSelected(valencePropertiesVisible);        
    }

    /**
     * This implementation updates the corresponding menu item.
     */
    public void setRendering(String rendering) {
        super.setRendering(rendering);
        getCommonActions().getDispOptsActions().getRenderingActions().setValue(rendering);
    }

    /**
     * This implementation updates the corresponding menu item.
     */
    public void setSetColoringEnabled(boolean setColoringEnabled) {
        super.setSetColoringEnabled(setColoringEnabled);
        getCommonActions().getDispOptsActions().getSetColoringEnabledAction().setSelected(setColoringEnabled);        
    }
    
    /**
     * An unknown value throws IllegalArgumentException, which leaves the group with nothing
     * selected.
     */
    private void setGroupValue(String value, ToggleButtonActionGroup group) {
        try {
            // Selects the item matching value.
            group.setValue(value);
        } catch (IllegalArgumentException e) {
            // unknown value: clear the selection
            group.setSelectedIndex(-1);
        }
    }
    
    /**
     * Menu items update only when asked.
     */
    public void setDispopts(int dispopts, boolean fire, boolean updateMenuStates) {
        super.setDispopts(dispopts, fire, updateMenuStates);
        // Skipped when the caller does not want menu updates.
        if (updateMenuStates) {
            setDispoptsMenuItems();
        }
    }
    
    /**
     * Clears the common action groups; molInit calls it before rebuilding.
     */
    public void cleanupActionGroups() {
        getCommonActions().cleanupActionGroups();
    }

    /**
     * Copies the common painter's options into the toggles.
     */
    protected void setDispoptsMenuItems() {
        // createVecs runs before the groups are used.
        createVecs();
        getCommonActions().getDispOptsActions().setDispOpts(painterCommon.getDispopts());
        getCommonActions().getDispOptsActions().setDispOptsExt(painterCommon.getDispoptsExt());
        updateImplicitHActions();
        
        // Reverse chiralityFlag-s
        ToggleButtonActionGroup actGroup = getCommonActions().getDispOptsActions().getChiralitySupportActions();
        // The chirality group is stored in reverse order: index 0 and 2 swap and 1 stays.
        actGroup.setSelectedIndex(2 - actGroup.getSelectedIndex());
    }
    
    /**
     * The four implicit hydrogen items follow the painter's options.
     */
    private void updateImplicitHActions() {
        int dispopts = painterCommon.getDispopts();
        ToggleButtonActionGroup actGroup = getCommonActions().getDispOptsActions().getImplicitHActions();
        // When implicit hydrogens are on but not for carbons, only items 2 and 3 are allowed.
        if (painterCommon.isImplicitHEnabled() && !painterCommon.isImplicitHEnabledWhenCarbon()) {
            int ind = actGroup.getSelectedIndex();
            actGroup.setEnabled(3, true);
            actGroup.setEnabled(2, true);
            actGroup.setEnabled(1, false);
            actGroup.setEnabled(0, false);
            // A selection of 0 or 1 moves to 2.
            if (ind <= 1) {
                actGroup.setSelectedIndex(2);
            }
        } else {
            actGroup.setEnabled(painterCommon.isImplicitHEnabled());
            // Subtraction binds tighter than &, so this is (3 - dispopts) & 3, which equals 3 -
            // (dispopts & 3); low bits 1 select item 2 and low bits 3 select item 0.
            actGroup.setSelectedIndex(3 - dispopts & 3); // 0..3
        }
    }

    /**
     * Created on first use with MM_MAP and a null third argument.
     */
    public CommonActions getCommonActions() {
        // Checked on each call.
        if (commonActions == null)
            commonActions = new CommonActions(this, MM_MAP, null);
        return commonActions;
    }

    /**
     * Registers the accelerator with the action; a null key registers no key.
     */
    protected final MAction createAction(String actionCommand, String globalWorkflowPropGroup, KeyStroke accelerator) {
        MAction action = new MAction(actionCommand, globalWorkflowPropGroup, accelerator);
        // The accelerator becomes a one-element array, or null.
        initAccelerators(action, accelerator != null ? new KeyStroke[]{accelerator} : null);
        return action;
    }
    
    /**
     * Empties a container, detaching each action component from its action first and descending
     * into submenus.
     */
    public static void removeFromActionsRecursively(Container container) {
        if (container == null) {
            return;
        }
        int componentCount = container.getComponentCount();
        // A JMenu's items are counted through the menu, not through the container.
        if (container instanceof JMenu) {
            componentCount = ((JMenu) container).getItemCount();
        }
        // Going from the last index down keeps the unvisited indices valid during removal.
        for (int i = componentCount - 1; i >= 0; i--) {
            // getItem is null for JMenu entries that are not menu items, and those are still
            // removed.
            Component component = container instanceof JMenu ? ((JMenu) container).getItem(i) : container.getComponent(i);
            if (component instanceof JMenu) {
                removeFromActionsRecursively((Container) component);
            }
            if (component instanceof MActionComponent) {
                ((MActionComponent) component).removeFromAction();
            }
            // Removed after the submenu was emptied and the action link was dropped.
            container.remove(i);
        }
    }

    /**
     * All three print entries follow the flag.
     */
    public void setPrintEnabled(boolean printEnabled) {
        super.setPrintEnabled(printEnabled);
        getViewActions().getPrintAll().setEnabled(printEnabled);
        getViewActions().getPrintCell().setEnabled(printEnabled);
        getViewActions().getPrintVisible().setEnabled(printEnabled);
    }

    /**
     * Recomputes the bounds of the selected cell's molecule, or cell 0's, and fits the page.
     */
    public void updateBounds() {
        int index = getSelectedCellIndex();
        ViewCanvas c;
        // With no selection, cell 0 is used.
        if (index >= 0) {
            c = getCanvas(index);
        } else {
            c = getCanvas(0);
        }
        if (c != null) {
            MoleculeGraph mol = c.getDocument().getMainMoleculeGraph();
            Molecule molToDraw = null;
            // With R-group definitions hidden, only the root structure is measured.
            if (!painterCommon.isRgDefinitionVisible() && mol instanceof RgMoleculeGraphIface) {
                molToDraw = (Molecule) ((RgMoleculeGraphIface) mol).getRootG();
            } else if (mol instanceof Molecule) {
                molToDraw = (Molecule) mol;
            }

            if (molToDraw != null) {
                // Bounds are set for the chosen molecule.
                c.getPainter().setBoundsFor(molToDraw, false, false);
                // The page fits only when a molecule was found.
                c.fitPage();
            }
        }
    }

}
