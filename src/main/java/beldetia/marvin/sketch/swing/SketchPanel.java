package beldetia.marvin.sketch.swing;

import cb.aloe.swing.tools.DockPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.MoleculeProvider;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.KeyboardInput;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.modules.DockDropTarget;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.uif.aloe.AloeDockHandler;
import beldetia.marvin.util.AbbrevGroupCollection;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.History;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.RectangleSelectSM;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.sketch.swing.modules.PubChemDialog;
import beldetia.marvin.sketch.swing.modules.RadioChooserDialog;
import beldetia.marvin.sketch.swing.templates.TemplatePresentationModel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMolecule;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MNameTextBox;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.util.NetUtil;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;

/**
 * The panel registers itself as the listener for several sources: mouse events from the canvas and
 * from itself, adjustment events from both scrollbars, component events from the canvas, window
 * events from its own detached frame, and change events from the dock handler when personalization
 * saving is enabled.
 */
public class SketchPanel extends MolPanel
    implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener {
    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Public selection transform codes. doSetSelectionMove turns translate, 2D rotation, 3D
     * rotation and none into editor move modes 1, 2, 3 and 0, and getSelectionTransformMode maps
     * the editor's move mode back.
     */
    public static final int TRANSFORMSEL_NONE = -1;
    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;
    /**
     * 3D rotation codes. Values 0 to 5 equal the editor's 3D rotation modes one to one, so the
     * getter and setter below pass them through unchanged; -1 means none.
     */
    public static final int TRANSFORMSEL_ROT3D_NONE = -1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;
    /**
     * This value of 28.0 is the scale that molInit, doResetView, setMagnification and the paste
     * bounds check also write as a literal. A magnification of 1 maps to it.
     */
    public static final double DEFAULT_SCALE = 28.0;
    /**
     * Editor mode values: 0 edits the molecule and 1 edits the focused text box. They match the
     * literals that updateSketcherMenus passes to setEditorMode.
     */
    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    public static final ResourceBundle RESOURCES = getResourceBundle(SketchPanel.class.getName());

    /**
     * Counters of panels constructed so far and panels not yet finalized. The constructor
     * increments both, and finalize decrements only the live count.
     */
    private static long total = 0;
    private static long live = 0;
    /**
     * The drawing surface. It owns the MolEditor that getEditor returns, so nearly every edit,
     * scroll and repaint path goes through this field.
     */
    private SketchCanvas sketchCanvas = null;

    public JPanel mainPanel = null;
    private DockPane dockPane = null;
    private SketchStatusBar theStatusBar = null;

    // ------------- Transient fields ----------------------
    private transient Object abbrevGroupLock = new Object();
    /**
     * Typing buffer for atom symbols and abbreviations. Because it is transient, initAbbrevGroups
     * and initUserTemplates create it under abbrevGroupLock if it is missing after
     * deserialization.
     */
    private transient KeyboardInput keyboardInput;
    /**
     * Key bindings built at the end of molInit. They receive the text box editor later, when
     * setEditorMode loads it.
     */
    private SketchKeyBindings sketchKeyBindings;


    // ------------- GUI fields ----------------------
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    /**
     * When true, closing the detached frame with its close box also takes the applet out of button
     * mode and back to the docked panel, provided canDockWindowSketcher allows it.
     */
    private boolean undetachByX = true;

    /**
     * Frame created lazily by makeMyFrame for detached mode. This panel becomes its content pane
     * and listens to its window events.
     */
    private JFrame mframe = null;
    /**
     * In button mode this button is the applet's content pane and shows a thumbnail of the current
     * molecule.
     */
    private MolButton mbutton = null;
    /**
     * Painter for the button thumbnail. autoScale also creates and uses it to compute a fitting
     * scale, with its own copy of the display options.
     */
    private MolPainter mpainter = null;

    /**
     * Controls whether the periodic system dialog may be shown. Turning it off also closes the
     * dialog.
     */
    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;

    // ----------- Abbreviation groups
    private AbbrevGroupCollection abbrevGroups = null;
    private String abbrevGroupsFile = null;
    /**
     * setUsrAbbrevGroups fills a slot by index. initAbbrevGroups adds the non-null slots from
     * index 127 down to 0, and the default collection last.
     */
    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128]; // User-specified groups for each element
    /**
     * Merged collection read by the keyboard input and by the abbreviation name list.
     * initAbbrevGroups replaces it as a whole, under abbrevGroupLock.
     */
    private AbbrevGroupCollection allAbbrevGroups = null;
    /**
     * From the abbrevgroupsAllowed parameter. When false, initAbbrevGroups returns at once and a
     * custom abbrevgroups file is ignored.
     */
    private boolean abbrevGroupsAllowed = true;

    // Main menubar and button menubar
    private JMenuBar currentSketcherMenuBar = null;
    /**
     * Menu bar shown with the button in button mode. It is built lazily from the GUI module, and
     * only when both menubar flags are set.
     */
    private JMenuBar viewButtonMenuBar = null;

    /**
     * The editor currently active for a non-molecule object, or null in molecule editing mode.
     * setEditorMode ends one and begins the other when they differ.
     */
    private MObjectEditor objectEditor = null;
    /**
     * Text box editor module, loaded once on the first switch to text editing and then reused.
     */
    private MObjectEditor textBoxEditor = null;

    //periodic system dialog
    private PeriodicSystemDialog periodicSystemDialog;

    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    /**
     * False asks the next setScrollbars call to center the view on the molecule bounds, after
     * which it is set to true. True keeps the current scroll position and widens the range if the
     * position falls outside it.
     */
    private boolean scrlpos;
    /**
     * Current drawing scale. It stays 0 until molInit stores the parameter value and applies it
     * through setScale.
     */
    private double sketchScale = 0;
    /**
     * Upper bound that autoScale applies in single-page mode, taken from the maxscale parameter. 0
     * means no bound.
     */
    private double maxScale = 0.0;
    /**
     * Upper bound for the button thumbnail scale, taken from the detach parameter's maxscale
     * option. 0 means no bound.
     */
    private double buttonMaxScale = 0.0;
    /**
     * Index of the molecule this sketcher edits for its molecule provider; negative for a
     * stand-alone panel. At 0 or more, button mode is skipped and leaving window mode hands the
     * document back to the parent panel.
     */
    private int mvindex;
    private JRootPane rootPane;
    /**
     * Drag-and-drop handler. It is transient and rebuilt by getDnD after construction and after
     * deserialization.
     */
    private transient DnD sketchDnD = null;
    // General rgroup definition and logic function editor dialog
    private CallbackIface rlogicDialog = null;

    // Group creation dialog handler
    private CallbackIface groupCreationDialogHandler = null;

    /**
     * Script from the molLoaderFinishedEvent parameter. In an applet it runs on its own thread
     * after each molecule load.
     */
    private String molLoaderFinishedJs = null;

    /**
     * Starts 1000 ms in the past so the first exit check is outside the 100 ms window. The stored
     * answer starts as CANCEL, the only stored answer that lets the save dialog appear again.
     */
    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;

    /**
     * When false, isExitCanceled never asks to save. Nested substituent sketchers switch it off.
     */
    private boolean confirmExit = true;



    /**
     * Copy modes
     */
    private static int COPY_DEFAULT = 1;

    /**
     * Copy codes passed to clipboardOp by doCopy and doCopySMILES. They are static but not final.
     */
    private static int COPY_AS_SMILES = 2;
    // ------------------ Action manager ---------------------
    private SketchGUIModule guiModule;
    /**
     * Holds the SketchChangeListener registrations. fireChangeEvent reads a snapshot array from
     * it.
     */
    private EventListenerList listenerList;
    /**
     * Shared event object reused by the no-argument fireChangeEvent, so repeated change
     * notifications do not allocate.
     */
    private SketchChangeEvent changeEvent;
    private boolean toolbarVisible = true;
    /**
     * Last selection tool chosen. getLastSelectSM creates a rectangle selection tool if none
     * exists, and pressButton restores this tool when an eraser is pressed over a selection.
     */
    private SketchMode lastSelectSM;

    private boolean personalizationEnabled = true;

    private AloeDockHandler dockHandler;
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean closeEnabled = true;
    private boolean detached;
    private String customizationDirectory;
    private MoleculeProvider moleculeProvider;
    /**
     * From the confirmTransfer parameter. When true, transferring a changed sketch first asks for
     * confirmation.
     */
    private boolean showTransferDialog;
    private boolean transferButtonVisible;
    /**
     * Passed to the GUI module when it is created, and again by molInit if the parameter arrives
     * after the module exists.
     */
    private boolean toolbarFloatable = true;

    // Background loader / scheduler
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;

    // Prescheduling
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;

    // Timer to save user configurations
    private Timer configurationSaveTimer;
    /**
     * Dirty flag guarded by saveLock. markMenuDirty sets it, and savePersonalisation clears it
     * just before writing, so an unchanged configuration is not rewritten.
     */
    private boolean menuChanged;
    private String serializedConfigurationURL = null;
    /**
     * From the valenceCheckEnabled parameter. When false, each newly set or loaded molecule gets
     * valence checking turned off, which molStart, doNew, molLoaded and setMol each repeat.
     */
    private boolean isValenceCheckEnabledParameter = true;
    /**
     * When false, transfer clears the selection before handing the molecule over. When true, the
     * provider is told to overwrite its selection.
     */
    private boolean transferSelection = true;
    /**
     * When true, the GUI module uses the root pane's action map. Personalization saving is then
     * disabled.
     */
    private boolean useComponentActions = false;
    private Object saveLock = new Object();

    /**
     * Builds the widget tree and listeners. Host parameters are read later in molInit, so fields
     * set from parameters still hold their defaults here; calledFromFlags becomes the starting
     * clean dimension through setCleanDim.
     */
    public SketchPanel(Component frameOrApplet, int calledFromFlags, int scale_mvindex, JRootPane rootPane, UserSettings _uSettings) {
        super(frameOrApplet, _uSettings);

        total++;
        live++;
        // Clears the bits in mask 0x38 from the shared painter display options, the same mask that
        // backToSketching clears.
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38);
        // One-shot 15 s timer with this panel as its ActionListener. stateChanged restarts it on
        // each dock change, so a burst of changes leads to a single save when actionPerformed sees
        // the timer as the source.
        configurationSaveTimer = new Timer(15 * 1000, this);
        configurationSaveTimer.setRepeats(false);
        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);
        sketchCanvas = new SketchCanvas(this);
        templateHandler = new TemplateHandler(this);

        setCleanDim(calledFromFlags);
        // toolbarVisible already starts true and dockPane does not exist yet, so this call returns
        // at once without side effects.
        setToolbarVisible(true);

        initTransient();


        mvindex = scale_mvindex;
        this.rootPane = rootPane;
        // Created only after the canvas exists, because the input needs the canvas's editor.
        keyboardInput = new KeyboardInput(getEditor(), this);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);

        gbc.gridx = 0;
        gbc.gridy = 0;
        // The main panel takes row 0 and all spare space. setStatusBarVisible later copies these
        // constraints to put the status bar in the row below.
        gbc.fill = GridBagConstraints.BOTH ;
        gbc.weightx = 1.0 ;
        gbc.weighty = 1.0 ;
        mainPanel = new JPanel();
        add(mainPanel);
        gbl.setConstraints(mainPanel, gbc);

        mainPanel.setLayout(new BorderLayout());
        dockPane = new DockPane(1, 0, 0, 0);
        sketchCanvas.setFocusable(true);

        // Make scrollbars
        vscrollbar = new JScrollBar(JScrollBar.VERTICAL);
        vscrollbar.addAdjustmentListener(this);
        vscrollbar.setFocusable(false);
        hscrollbar = new JScrollBar(JScrollBar.HORIZONTAL);
        hscrollbar.addAdjustmentListener(this);
        hscrollbar.setFocusable(false);

        // Group scrollbars and track in a subpanel
        JPanel subpanel = new JPanel();
        GridBagLayout subgrid = new GridBagLayout();
        // Lets the dock drop-target module register on the dock pane and subpanel. A
        // SecurityException is reported as a firewall error and the panel is built without it.
        initDnD(dockPane, subpanel);
        subpanel.setLayout(subgrid);

        // Subpanel grid: the canvas at cell (0,0) takes all spare width and height, the vertical
        // bar sits at (1,0) stretching only vertically, and the horizontal bar sits at (0,1)
        // stretching only horizontally with no vertical weight.
        gbc = SwingUtil.createTopLeftConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        subpanel.add(sketchCanvas);
        subgrid.setConstraints(sketchCanvas, gbc);

        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridx = 1;
        gbc.weightx = 0.0;
        subpanel.add(vscrollbar);
        subgrid.setConstraints(vscrollbar, gbc);

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        subpanel.add(hscrollbar);
        subgrid.setConstraints(hscrollbar, gbc);
        
        dockPane.setContent(subpanel);
        mainPanel.add(dockPane, BorderLayout.CENTER);
        
        // Empty labels fill the west and east slots of the border layout. With no text their
        // preferred width is zero.
        JLabel l = new JLabel() ;
        mainPanel.add(l, BorderLayout.WEST) ;

        l = new JLabel() ;
        mainPanel.add(l, BorderLayout.EAST) ;                

        // The panel starts with the single bond tool.
        initBondSM();
        addPropertyChangeListener(this);
        // Cleared so that getDnD builds a new handler bound to the now-existing canvas. getDnD
        // skips creation on a 1.1 Java version.
        sketchDnD = null;
        getDnD();

        // Add mouse input and other listeners
        sketchCanvas.addMouseListener(this);
        sketchCanvas.addComponentListener(this);
        // Runs before molInit reads the shortcuts and menuconfig parameters, so both URLs are
        // still null here and only the read and write permissions decide the flag.
        setPersonalizationEnbaled(!(shortcutURL != null || configurationURL != null));

        addMouseListener(this);
        // Focus given to the panel is passed on to the canvas, because the canvas handles key
        // input.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent fe) {
                changeFocus2Canvas();
            }

            public void focusLost(FocusEvent fe) {
            }
        });

        // The scrollbars are not focusable, so a click on either one hands focus back to the
        // canvas.
        MouseAdapter scrollMouseAdapter = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(scrollMouseAdapter);
        vscrollbar.addMouseListener(scrollMouseAdapter);
    }

    /**
     * Shows the hourglass while the drop-target module is loaded and initialised through its
     * "init" callback. The finally block ends the hourglass on every path, including the early
     * return.
     */
    private void initDnD(DockPane pane, JPanel subpanel) {
        beginHourglass();
        try {
            DockDropTarget ddt = new DockDropTarget();
            ddt.callback("init", new Object[]{this, pane, subpanel});
        } catch (SecurityException se) {
            getErrorDisplay().firewallError(se, null);
            return;
        } finally {
            endHourglass();
        }
    }

    /**
     * Parses a tool name from the defaultTool parameter. For example, "bond:2" becomes BondSM with
     * flag 2, "atom:6" becomes AtomSM for element 6, and "lassoSelect" runs the lassoSelectMode
     * action. Names are matched case-insensitively with underscores dropped.
     */
    private void setSketchMode(String modeString) {
        Mode mode = Mode.forName(modeString);
        if (null == mode) {
            return;
        }
        // Tools other than atom and bond are started by firing their GUI action with a null event.
        // An action ID the module does not know does nothing.
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action a = getGUIModule().getActions().getAction(mode.getActionID());
            if (null != a) {
                a.actionPerformed(null);
            }
            return;
        }
        // Atom and bond names need a ":number" suffix. Without it, or with a non-number, getFlag
        // gives -1 and nothing changes.
        int flag = Mode.getFlag(modeString);
        if (-1 == flag) {
            return;
        }
        SketchMode sketchMode = null;
        if (mode == Mode.ATOM) {
            // Atom tools accept only atomic numbers from 1 to the element count of the periodic
            // system.
            if (flag < 1 || flag > PeriodicSystem.getElementCount()) {
                return;
            }
            sketchMode = new AtomSM(getEditor(), new MolAtom(flag));
        } else if (mode == Mode.BOND) {
            sketchMode = new BondSM(getEditor(), flag);
        } else {
            return;
        }
        // Sets the tool as given, with no rescaling and no centering, and still updates the
        // periodic system dialog.
        setSketchMode(sketchMode, false, false, false, true);
    }

    private void initBondSM() {
        setSketchMode(new BondSM(getEditor(), 1), false, false, false, false);
    }

    /**
     * Built lazily on first use. It needs the GUI module, which getGUIModule creates if needed.
     */
    private SketchStatusBar getStatusBar() {
        if (theStatusBar == null) {
            theStatusBar = new SketchStatusBar(this, (SketchGUIModule) getGUIModule());
        }
        return theStatusBar;
    }

    public MoleculeProvider getMoleculeProvider() {
        return moleculeProvider;
    }

    /**
     * @param moleculeProvider
     *            the moleculeProvider to set
     */
    public void setMoleculeProvider(MoleculeProvider moleculeProvider) {
        MoleculeProvider oldValue = this.moleculeProvider;
        this.moleculeProvider = moleculeProvider;
        firePropertyChange("moleculeProvider", oldValue, moleculeProvider);

        if (moleculeProvider != null) {
            molLoaded(new Molecule[]{moleculeProvider.getMolecule(mvindex)}, 0);
        }
    }

    /**
     * Swing calls updateUI from the JPanel constructor, before guiModule exists, so the module is
     * refreshed only once it has been created.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (null != guiModule) {
            guiModule.updateUI();
        }
    }

    @Override
    protected void nextTransformMode() {
    }

    public synchronized void addSketchChangeListener(SketchChangeListener scil) {
        listenerList.add(SketchChangeListener.class, scil);
    }

    public synchronized void removeSketchChangeListener(SketchChangeListener scil) {
        listenerList.remove(SketchChangeListener.class, scil);
    }

    /**
     * getListeners returns a new array, so a listener may add or remove listeners during dispatch
     * without disturbing this loop.
     */
    protected void fireChangeEvent(SketchChangeEvent evt) {
        SketchChangeListener[] scls = listenerList.getListeners(SketchChangeListener.class);
        for (int i = 0; i < scls.length; i++) {
            scls[i].stateChanged(evt);
        }
    }

    /**
     * Reuses one event object for each plain change notification.
     */
    protected void fireChangeEvent() {
        if (null == changeEvent) {
            changeEvent = new SketchChangeEvent(this);
        }
        fireChangeEvent(changeEvent);
    }

    public void doSetStatusBarVisible(boolean visible) {
        setStatusBarVisible(visible);
    }

    public boolean isStatusBarVisible() {
        return hasStatusBar;
    }

    /**
     * Showing copies the constraints of the current last child, moves them one row down, and sets
     * horizontal fill with no vertical weight, so the main panel keeps the spare height. Hiding
     * removes the bar only if it was ever created.
     */
    public void setStatusBarVisible(boolean statusbarVisible) {
        boolean oldhasStatusBar = hasStatusBar;
        if (statusbarVisible) {
            GridBagLayout lay = (GridBagLayout)getLayout();
            GridBagConstraints cons = lay.getConstraints(getComponent(getComponentCount() - 1));
            cons.gridy++;
            cons.fill = GridBagConstraints.HORIZONTAL;
            cons.weighty = 0;
            lay.setConstraints(add(getStatusBar()), cons);
            getStatusBar().update();
            getStatusBar().setEnabled(isEnabled());
            getStatusBar().updateUI();
        } else if (null != theStatusBar) {
            remove(getStatusBar());
        }
        revalidate();
        hasStatusBar = statusbarVisible;

        // The event goes through the panel's own changeListeners support with the old and new
        // flag.
        changeListeners.firePropertyChange("statusBarVisible", oldhasStatusBar, statusbarVisible);
    }

    /**
     * Switches to the first enabled selection transform mode after the current one.
     */
    public void nextSelectionTransformMode() {
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        int[] order = {TRANSFORMSEL_NONE, TRANSFORMSEL_TRANSLATE, TRANSFORMSEL_ROTZ, TRANSFORMSEL_ROT3D};

        int trfmode = getSelectionTransformMode();
        int i = 0;
        boolean found = false;
        // Walks past the entry equal to the current mode, then stops at the first enabled entry
        // after it. For example, from translate with 2D rotation disabled and 3D enabled: index 1
        // matches, index 2 is skipped, index 3 stops, so 3D rotation is chosen; if none are
        // enabled, index 4 gives NONE.
        while (i < order.length && (!found || !isSelectionTransformModeEnabled(order[i]))) {
            found = found || order[i] == trfmode;
            i++;
        }
        doSetSelectionMove(i < order.length ? order[i] : TRANSFORMSEL_NONE);
    }

    /**
     * Opens a non-modal dialog owned by the parent dialog or frame, holding a nested sketcher with
     * flags 2 and index -1. A SubstituentMoleculeProvider receives its result. With neither owner,
     * nothing opens.
     */
    public void doAddNewSubstituent() {
        JDialog substDlg = null;
        if (null != getParentDialog()) {
            substDlg = new JDialog(getParentDialog(), false);
        } else if (null != getParentFrame()) {
            substDlg = new JDialog(getParentFrame(), false);
        }

        if (null != substDlg) {
            SketchPanel spanel = new SketchPanel(this, 2, -1, substDlg.getRootPane(), getUserSettings());
            spanel.setTransferButtonVisible(true);
            spanel.init();
            spanel.init();
            // startstop(false) makes the nested panel run its start path, including the applet
            // background loader setup.
            spanel.startstop(false);

            spanel.setScrollbars();
            spanel.setMoleculeProvider(new SubstituentMoleculeProvider(this, spanel, substDlg));
            // The nested sketcher never asks to save on close, because its result goes back to
            // this panel through the provider.
            spanel.setConfirmExit(false);
            substDlg.add(spanel);
            substDlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            substDlg.setTitle(RESOURCES.getString("newSubstituentDialog.title"));
            substDlg.pack();
            substDlg.setVisible(true);
        }
    }

    @Override
    protected void checkReadEnableActions(boolean shouldBeDoneLater) {
    }

    @Override
    public String getAppletInfo() {
        return "MarvinSketch " + mver + ", (C) 1998-2011 Example Labs";
    }

    @Override
    public String getProgName() {
        return "MarvinSketch";
    }

    @Override
    @Deprecated
    public String getAboutPath() {
        return "";
    }

    @Override
    public String getHelpSetLocation() {
        return "help/sketch_set.hs";
    }

    @Override
    protected String getHelpPropertyName() {
        return "sketchHelp";
    }

    @Override
    protected String getQuickHelpPropertyName() {
        return "sketchQuickHelp";
    }


	/**
	 * @throws Throwable if an error occurs.
	 */
	@Override
	protected void molInit() throws Throwable {
		// Local defaults for scale, stick distance and merge distance. Parameters below may
		// override each one before they are applied.
		sketchScale = 28;
		double stickdst = 0.3;
		double mergedst = 0.1;

		super.molInit();

		String par = null;
		if ((par = getParameter("customizationEnabled")) != null) {
			setPersonalizationEnbaled(Boolean.parseBoolean(par));
		}
		if ((par = getParameter("valenceCheckEnabled")) != null) {
			isValenceCheckEnabledParameter = Boolean.parseBoolean(par);
		}
		if ((par = getParameter("confirmTransfer")) != null) {
			showTransferDialog = Boolean.parseBoolean(par);
		}
		if ((par = getParameter("transferButtonVisible")) != null) {
			setTransferButtonVisible(Boolean.parseBoolean(par));
		}
		if ((par = getParameter("shortcuts")) != null) {
			shortcutURL = par;
		}
		if ((par = getParameter("menuconfig")) != null) {
			configurationURL = par;
		}
		if ((par = getParameter("serializedMenuconfig")) != null) {
			serializedConfigurationURL = par;
		}
		if ((par = getParameter("customizationDirectory")) != null) {
			customizationDirectory = par;
		}
		if ((par = getParameter("terminalBondDeletionStyle")) != null) {
			// "withAtom" makes deleting a terminal bond also delete its end atom, and any other
			// value keeps the atom. A parameter value is also stored in the user settings; without
			// one, the stored setting decides.
			getEditor().setDeleteRemovesTerminalAtoms(par.equals("withAtom"));
			userSettings.setTerminalBondDeletionStyle(par);
		} else {
			getEditor().setDeleteRemovesTerminalAtoms(
					userSettings.getTerminalBondDeletionStyle().
					equals("withAtom"));
		}
		// Switching to component actions remaps the GUI module onto the root pane's action map at
		// once, if the module already exists.
		if ((par = getParameter("useComponentActions")) != null) {
			useComponentActions = isTrue(par);
			updateModuleActionMap();
		} 
		if ((par = getParameter("transferSelection")) != null) {
			transferSelection = isTrue(par);
		}

		if ((par = getParameter("scale|mag")) != null) {
			sketchScale = Double.parseDouble(par);
		}

		if ((par = getParameter("maxscale")) != null) {
			maxScale = Double.parseDouble(par);
			// The cap is also written into the user settings under "maxScale", without saving it
			// as a change.
			userSettings.setProperty("maxScale", par, false);
		}

		if ((par = getParameter("menubar")) != null) {
			hasmenubar = isTrue(par);
			// The dock handler is usually still null here; getDockHandler later creates it with
			// the hasmenubar value read above.
			if (dockHandler != null) {
				dockHandler.setHandleMenuBar(hasmenubar);
			}
		}

		if ((par = getParameter("buttonmenubar")) != null) {
			hasbuttonmenubar = isTrue(par);
		}

		if ((par = getParameter("statusBar")) != null) {
			hasStatusBar = isTrue(par);
			setStatusBarVisible(hasStatusBar);
		}

		if ((par = getParameter("toolbarFloatable")) != null) {
			toolbarFloatable = isTrue(par);
			if (guiModule != null) {
				guiModule.setToolbarFloatable(toolbarFloatable);
			}
		}

		if ((par = getParameter("undetachByX")) != null) {
			undetachByX = isTrue(par);
		}


		if ((par = getParameter("stickdst")) != null) {
			stickdst = Double.valueOf(par).doubleValue();
		}

		if ((par = getParameter("mergedst")) != null) {
			mergedst = Double.valueOf(par).doubleValue();
		}

		// The undo history holds 50 steps unless the undo parameter says otherwise.
		int undo = 50;
		if ((par = getParameter("undo")) != null) {
			undo = Integer.parseInt(par);
		}

		final MolEditor editor = getEditor();

		editor.initAllowedSyms(getParameter("elements"),
						getParameter("extraBonds"),
						getParameter("queryAtoms"),
						getParameter("anyatom"), 
						getParameter("atomStrings"));
		if ((par = getParameter("reactionSupport")) != null) {
				editor.setReactionSupported(isTrue(par));
		}

		sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(),
				getBondSpacing());

		setStickdst(stickdst);
		setMergedst(mergedst);
		setUndo(undo);
		// The parsed scale is held aside and sketchScale is set to 0 first, so setScale always
		// reports a change from 0. PropertyChangeSupport does not fire when the old and new values
		// are equal.
		final double sk = sketchScale;
		sketchScale = 0.0;
		setScale(sk);

		if ((par = getParameter("moreEnabled")) != null) {
			setPeriodicSystemEnabled(isTrue(par));
		}

		if (applet != null) {
			URL codebase = applet.getCodeBase();
			defaultHelpURL = new URL(codebase, "help/sketch/sketch-index.html");
			defaultQuickHelpURL = new URL(codebase, "help/sketch/sketch.html");
		}

		boolean dohide = false;
		boolean doshow = false;
		// Parses a lowercased, comma-separated list such as "show,size=400x300,maxscale=20".
		// "show" detaches and also implies "hide", which starts the applet in button mode;
		// otherwise the panel is marked as not detached.
		if ((par = getParameter("detach")) != null) {
			par = par.toLowerCase();
			int ds = -1;
			if ((ds = par.indexOf("show")) != -1) {
				doshow = true;
			}
			setDetached(doshow);
			if (doshow || par.indexOf("hide") != -1) {
				dohide = true;
			}
			// "size=<width>x<height>" option
			if ((ds = par.indexOf("size=")) != -1) {
				// For "size=400x300" the width is the text between "size=" and the next 'x' (400),
				// and the height runs to the next comma or the end of the string (300). It becomes
				// the canvas's preferred size.
				int ix = ds + 5;
				ds = par.indexOf('x', ix);
				int width = Integer.parseInt(par.substring(ix, ds));
				ix = ds + 1;
				ds = par.indexOf(',', ix);
				if (ds == -1) {
					ds = par.length();
				}
				int height = Integer.parseInt(par.substring(ix, ds));
				sketchCanvas.setPrefsize(new Dimension(width, height));
			}

			// The maxscale option is parsed from just after "maxscale=" to the end of the string,
			// giving buttonMaxScale for the button thumbnail.
			final String maxscaleOption = "maxscale=";
			ds = par.indexOf(maxscaleOption);
			if (ds != -1) {
				buttonMaxScale = Double.parseDouble(par.substring(ds + maxscaleOption.length()));
			}
		}

		if ((par = getParameter("autoscale")) != null) {
			autoScale = isTrue(par);
		}

		// A view-only panel loads the bundled view-only configuration. Because configurationURL is
		// then non-null, isPersonalizationEnabled returns false and the user's saved layout is not
		// used.
		if ((par = getParameter("viewonly")) != null &&
				isTrue(par)) {
			configurationURL = SketchPanel.class
				.getResource("viewonly_configuration.xml").toString();
		} 

		if ((par = getParameter("sketchCarbonVisibility")) != null) {
			setCarbonVisibility(par);
		} else {
			setCarbonVisibility(getDefaultCarbonVisibility());
		}
		if ((par = getParameter("sketchLigandOrderVisibility")) != null) {
			setLigandOrderVisibility(par);
		} else {
			setLigandOrderVisibility(getDefaultLigandOrderVisibility());
		}

		// The bundled default abbreviation file is used unless abbreviations are allowed and an
		// abbrevgroups parameter names another one.
		abbrevGroupsFile = "/beldetia/marvin/templates/default.abbrevgroup";
		if ((par = getParameter("abbrevgroupsAllowed")) != null) {
			abbrevGroupsAllowed = Boolean.valueOf(par);
		}
		if (abbrevGroupsAllowed &&
				(par = getParameter("abbrevgroups")) != null) {
			abbrevGroupsFile = par;
		}

		// Personalization must be loaded before the template handler and bindComponent, so the GUI
		// module builds its menus and toolbars from the loaded configuration.
		loadPersonalization();
		templateHandler.init();
		templateHandler.setProperties();

		getGUIModule().bindComponent(this);
		// Only when saving is enabled do dock layout changes reach stateChanged and start the save
		// timer.
		if (isPersonalizationSaveEnabled()) {
			getDockHandler().addChangeListener(this);
		}

		// The dock handler gets the host root pane for the menu bar, and menu bar listeners learn
		// about the new bar.
		if (hasmenubar) {
			getDockHandler().setRootPane(rootPane);
			currentSketcherMenuBar = getGUIModule().getMenuBar();
			if (currentSketcherMenuBar != null) {
				fireMenuBarChanged(currentSketcherMenuBar);
			}
		}

		if ((par = getParameter("defaultTool")) != null) {
			setSketchMode(par);
		}
		
		

		// Enters button mode when the detach option contained "hide" or "show". Only "show" also
		// opens the detached frame.
		setButtonmode(dohide);
		if (doshow) {
			setWinmode(true);
		}

		// textBoxEditor is usually still null here. setEditorMode hands it to these bindings once
		// the module is loaded.
		sketchKeyBindings = new SketchKeyBindings(this, keyboardInput, textBoxEditor);

		validate();
		setScrollbars();
	}


	/**
	 * @see beldetia.marvin.common.swing.MolPanel#getDefaultRgroupVisibility()
	 */
	@Override
	protected boolean getDefaultRgroupVisibility() {
		return true;
	}


	/**
	 * Lets the template handler notify SketchChangeListeners that the template window changed.
	 */
	public void templateWindowStatusChanged() {
		fireChangeEvent();
	}


	/**
	 * Returns the presentation model of the template window.
	 * @return the presentation model of the template window.
	 */
	public TemplatePresentationModel getTemplatePresentationModel() {
		return templateHandler.getTemplatePresentationModel();
	}


	/**
	 * Adds the specified molecule to the user-defined templates.
	 * @param mol the molecule to add to the user-defined templates.
	 */
	public void addToMyTemplates(final Molecule mol) {
		templateHandler.addToMyTemplates(mol);
	}


	/**
	 * Removes the specified template from the user-defined templates.
	 * @param template the template to remove from the user-defined templates.
	 */
	public void removeMyTemplate(final Template template) {
		templateHandler.removeMyTemplate(template);
	}


	/**
	 * Returns the template library window visibility.
	 * @return <code>true</code> if the template window is visible.
	 * @see #setTemplateWindowVisible(boolean)
	 */
	public boolean isTemplateWindowVisible() {
		// Null-safe because this may be asked before the handler is set up.
		return templateHandler != null && templateHandler.isTemplateLibraryManagerVisible();
	}


	/**
	 * Sets the template library window visibility.
	 * @param visible set it to <code>true</code> to show the template library window
	 */
	public void setTemplateWindowVisible(final boolean visible) {
		beginHourglass();
		try {
			templateHandler.setTemplateLibraryManagerVisible(visible);
			if (visible) {
				templateHandler.getTemplateLibraryManager().addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(final WindowEvent e) {
						fireChangeEvent(new SketchChangeEvent(SketchPanel.this, 0));
					}
				});
			}
			fireChangeEvent(new SketchChangeEvent(this, 0));
		} catch (final SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	}


	public TemplateHandler getTemplateHandler() {
		return templateHandler;
	}


	/**
	 * New properties are passed to the template handler, and the abbreviation file is loaded again
	 * when loading is enabled.
	 */
	@Override
	public void setProperties(final Properties props) {
		super.setProperties(props);
		final Properties props1 = getProperties();
		templateHandler.setProperties(props1);
		if (isLoadingEnabled()) {
			startLoadingAbbreviations();
		}
	}


	/**
	 * A null or "DEFAULT" format falls back to the input format recorded on the editor's document.
	 * The literal "DEFAULT" is returned only when the document has no input format.
	 */
	@Override
	public String getFormat() {
		String format = super.getFormat();
		if (format == null) {
			format = "DEFAULT";
		}
		if (format.equals("DEFAULT")) {
			final String inputFormat = sketchCanvas.getEditor().getDocument().
					getInputFormat();
			if (inputFormat != null) {
				return inputFormat;
			}
		}
		return format;
	}


	/**
	 * Unlike doUndo, this also repaints the whole panel after undoing.
	 */
	public void undo() {
		synchronized (getMolPanelLock()) {
			sketchCanvas.undo();
			repaint();
		}
	}


	public void redo() {
		synchronized (getMolPanelLock()) {
			sketchCanvas.redo();
			repaint();
		}
	}


	/**
	 * Called when this applet is started.
	 */
	@Override
	public void molStart() {
		if (isLoadingEnabled()) {
			startLoadingAbbreviations();

//			 javascript function to be executed when mol file is loaded:
			String par;
			if ((par = getParameter("molLoaderFinishedEvent")) != null) {
				molLoaderFinishedJs = par;
			}

			if ((par = getParameter("mol")) != null) {
				startLoader(par, null, 0, false);
			}
			// This check sees the molecule present before the asynchronous loader finishes.
			// molLoaded repeats it for the loaded molecule.
			if(getMol() != null && !isValenceCheckEnabledParameter) getMol().setValenceCheckEnabled(false);
		}
	}


	/**
	 * Called when this applet is restarted or stopped.
	 */
	@Override
	public void startstop(final boolean stop) {
		synchronized (getMolPanelLock()) {
			super.startstop(stop);
	
			if (sketchCanvas != null && stop) {
				sketchCanvas.stop();
				configurationSaveTimer.stop();
				savePersonalisation();
				final ScheduledLoader wrkLoader = preloader;
				if (wrkLoader != null && wrkLoader.isAlive()) {
					try {
						wrkLoader.interrupt();
					} catch (final SecurityException e) {
						// no perm. to interrupt other thread.
						wrkLoader.setPriority(Thread.MIN_PRIORITY);
					}
				}
				if (bgloader != null && bgloader.isAlive()) {
					try {
						bgloader.interrupt();
					} catch (final SecurityException e) {
						// no perm. to interrupt other thread.
						bgloader.setPriority(Thread.MIN_PRIORITY);
					}
				}
			}
		}
		// The background scheduler starts only in an applet environment, and only unless
		// bgloadEnabled is "false".
		if (!stop && Environment.APPLET) {
			// initialize isotope counting
			PeriodicSystem.getIsotopeCount();
			boolean enabled = true;
			String par = getParameter("bgloadEnabled");
			if (par != null) {
				enabled = Boolean.parseBoolean(par);
			}
			if (enabled) {
				initBgscheduler();

				// more parameters
				par = getParameter("bgloadPriority");
				if (par != null) {
					// bgloadPriority is a comma-separated list of module nicknames. Each is
					// resolved to a module name and moved higher in the shared background queue.
					final StringTokenizer toker = new StringTokenizer(par, ",");
					while (toker.hasMoreTokens()) {
						final String nickname = toker.nextToken();
						String name = 
								SketchModuleLoaderTask.getModuleByNickname(nickname);
						bgscheduler.putHigher(name);
					}
				}

				startBackgroundScheduledLoader(bgscheduler);
			}
		}
	}


	/**
	 * Static and synchronized on the class, so concurrent panels create the scheduler once and
	 * fill it with the default background modules once.
	 */
	private synchronized static void initBgscheduler() {
		if (SketchPanel.bgscheduler == null) {
			SketchPanel.bgscheduler =  new Scheduler(true);
			for (String module: SketchModuleLoaderTask.getDefaultModulesLoadedBackground()) {
				bgscheduler.put(module);
			}
		}
	}


	/**
	 * Starts a new loader thread only if none exists or the last one has ended, so several panels
	 * share one running background loader.
	 */
	private synchronized static void startBackgroundScheduledLoader(final Scheduler scheduler) {
		if (SketchPanel.bgloader == null || !SketchPanel.bgloader.isAlive()) {
			SketchPanel.bgloader = new ScheduledLoader(6000, 1);
			SketchPanel.bgloader.setScheduler(scheduler);
			SketchPanel.bgloader.start();
		}
	}


	private synchronized static void initPreloadscheduler() {
		if (SketchPanel.preschedule == null) {
			SketchPanel.preschedule = new Scheduler();
		}
	}


	private synchronized static void startPreLoader() {
		if (SketchPanel.preloader == null || !SketchPanel.preloader.isAlive()) {
			SketchPanel.preloader = new ScheduledLoader();
			SketchPanel.preloader.setScheduler(preschedule);
			SketchPanel.preloader.start();
		}
	}


	/**
	 * Queues each comma-separated preload nickname by its module name, then makes sure the static
	 * preloader thread is running.
	 */
	public void startPreload() {
		final String par = getParameter("preload");
		if (par != null) {
			initPreloadscheduler();
			
			final StringTokenizer toker = new StringTokenizer(par, ",");
			while (toker.hasMoreTokens()) {
				final String nickname = toker.nextToken();
				String name = SketchModuleLoaderTask.getModuleByNickname(nickname);
				preschedule.put(name);
			}
			
			startPreLoader();
		}
	}


	@Override
	public void closeWindows() {
		setPeriodicSystemVisible(false);
		if (templateHandler != null) {
			templateHandler.closeWindows();
		}
		super.closeWindows();
	}


	private int showIsSaveDialog() {
		return JOptionPane.showConfirmDialog(this,
				                        RESOURCES.getString("exitQuestion"),
						                RESOURCES.getString("exitQuestionTitle"),
						                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

	
	private int showConfirmTransferDialog() {
		return JOptionPane.showConfirmDialog(this,
						RESOURCES.getString("transferQuestion"),
				                RESOURCES.getString("transferQuestionTitle"),
				                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	}


	public void setConfirmExit(final boolean confirmExit) {
		this.confirmExit = confirmExit;
	}


	public boolean isConfirmExit() {
		return confirmExit;
	}


	// returns true if current component should not exit
	@Override
	public boolean isExitCanceled() {
		if (applet != null || !isConfirmExit() || getParentMolPanel() != null) {
			return false;
		}

		final MolEditor editor = sketchCanvas.getEditor();

		if ((!editor.isModified()) || editor.isEmpty()) {
			return false;
		}
		// within 100 ms of the last dialog, or after a yes/no answer,
		// the last answer is reused instead of asking again
		if (System.currentTimeMillis() - lastExitDialogTime >= 100  &&
				lastExitDialogAnswer > JOptionPane.NO_OPTION) {
			// YES saves to the current file. isSavedBeforeExit is set by the savePerformed
			// callback, so the exit goes on only if the save went through; otherwise CANCEL is
			// stored so the next call asks again.
			final int answer = showIsSaveDialog();
			lastExitDialogTime = System.currentTimeMillis();
			lastExitDialogAnswer = answer;
			if (answer == JOptionPane.NO_OPTION) {
				return false;
			}
			if (answer == JOptionPane.YES_OPTION) {
				saveMolfile(getFile(), null, "save", editor.getMol(),
						editor.getPainter(), false, false);					
				if (isSavedBeforeExit) {
					return false;
				}
				lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
				return true;
			}
			// CANCEL and a closed dialog both cancel this exit.
			return true;
		}
		// Reached inside the 100 ms window, or when the stored answer is not CANCEL. A stored
		// CANCEL cancels again; a stored YES, NO or closed answer lets the exit go on.
		return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
	}


	@Override
	public void destroy() {
		removePropertyChangeListener(sketchCanvas);
		if (applet != null) {
			applet.removeKeyListener(this);
			rootPane = null;
			applet = null;
		}
		super.destroy();

		if (guiModule != null) {
			if (dockHandler != null) {
				dockHandler.dispose();
			}
			guiModule.dispose();
		}
	}


	@Override
	public void exit() {
		exit(true);
	}

	

	@Override
	public void exit(final boolean fromDisplay) {
		setEditorMode(0);
		final UserSettings userSettings = getUserSettings();
		if (getCleanDim() == 3) {
			userSettings.setSketchMolbg3d(getMolbg());
		} else {
			userSettings.setSketchMolbg2d(getMolbg());
		}
		if (colorSchemeChangedFromGUI) {
			userSettings.setSketchColorScheme(getColorScheme());
		}
		userSettings.setSketchImplicitH(getImplicitH());

		removeMouseListener(this);

		super.exit(fromDisplay);
	}


	@Override
	public void paint(final Graphics g) {
		validate();
		super.paint(g);
	}


	@Override
	public void stateChanged(final ChangeEvent e) {
		markMenuDirty();
		configurationSaveTimer.restart();
	}


	@Override
	public void windowOpened(final WindowEvent e) {
	}


	@Override
	public void windowClosing(final WindowEvent wevent) {
		synchronized (getMolPanelLock()) {
			if (wevent.getSource() == mframe) {
				setWinmode(false);
				if (undetachByX && canDockWindowSketcher()) {
					setButtonmode(false);
				}
				if (applet != null) {
					exit(false);
				}
			}
		}
	}


	@Override
	public void windowClosed(final WindowEvent e) {
	}


	@Override
	public void windowIconified(final WindowEvent e) {
	}


	@Override
	public void windowDeiconified(final WindowEvent e) {
	}


	@Override
	public void windowActivated(final WindowEvent e) {
	}


	@Override
	public void windowDeactivated(final WindowEvent e) {
	}


	/**
	 * Forgets the cached rgroup logic dialog, so doRlogic loads a new one next time.
	 */
	public void closeRlogicDialog(final Window window) {
		unregWindow(window);
		rlogicDialog = null;
	}


	/**
	 * After group creation the selection transform is reset to none and the controls and canvas
	 * are refreshed.
	 */
	public void closeGroupCreationDialog(final Window window) {
		unregWindow(window);
		updateControls();
		doSetSelectionMove(TRANSFORMSEL_NONE);
		sketchCanvas.repaint();
	}


	public void closeAttachDataDialog(final Window window) {
		unregWindow(window);
		updateControls();
		sketchCanvas.repaint();
	}



	
/*****************************************
 * Frame menu calls
 */
	


	/**
	 * Event handler for 'new' menu option.
	 */
	public void doNew ()
	{
		MolEditor ed = getEditor();
		ed.edit (21);
		ed.edit (13, false);

		// resetting page setup

		MDocument document = ed.getDocument();
		if (document != null)
		{
			PageSettings pageSettings = document.getPageSettings();

			Molecule mol = ed.getMol();

			if (mol != null)
			{
				mol.setName("");

				for (int i = 0; i < mol.getPropertyCount(); i++)
				{
					mol.setProperty(mol.getPropertyKey(i), null);
				}
			}

			if (pageSettings.isMultiPageEnabled())
			{
				pageSettings.reset();

				if (hasStatusBar)
					getStatusBar().update();
			}
		}
		if (getMol()!= null && !isValenceCheckEnabledParameter) {
			getMol().setValenceCheckEnabled(false);
		}
		
		// Both scrollbars are disabled. The next setScrollbars call enables them again if the
		// editor is not empty.
		hscrollbar.setEnabled (false); 
		vscrollbar.setEnabled (false);
		sketchCanvas.repaint();
		mbuttonfit();
		updateControls();

	}

 // doNew



	/**
	 * Implements the 'open menu' option.
	 */
	public void doOpen() {
		beginHourglass();
		try {
			openMolfile (null, null);
		} catch (SecurityException se) {
			getErrorDisplay().firewallError(se, null);
		} finally {
			endHourglass();
		}
	}


	/**
	 * Offers PS/PDF and image file filters. On approval it stores the chosen path as the load
	 * directory and reads one structure from the file with MolImporter; read errors are shown and
	 * printed.
	 */
	public void doOpenImage () {
		JFileChooser fChooser = new JFileChooser (userSettings.getSketchLoadWorkingDir());
		FileFilter psFilter = new FileFilter () {
				public String getDescription()
				{ return "PS and PDF files (*.ps, *.pdf)"; }
					
				public boolean accept (File file)
				{
					if (file.isDirectory())
						return true;

					String name = file.getName();
					return name.endsWith(".ps") || name.endsWith (".pdf");
				}
			};
		FileFilter imageFilter = new FileFilter () {
				public String getDescription()
				{ return "Image files (*.bmp, *.png, *.jpg, *.gif, *.svg)"; }
					
				public boolean accept (File file)
				{
					if (file.isDirectory())
						return true;
					
					String lname = file.getName();
					return lname.endsWith (".bmp") || lname.endsWith (".jpg") ||
						   lname.endsWith (".jpeg") || lname.endsWith (".png") ||
						   lname.endsWith (".gif") || lname.endsWith (".svg") ;
				}
			};
		fChooser.addChoosableFileFilter (psFilter);
		fChooser.addChoosableFileFilter (imageFilter);
		int chooserResult = fChooser.showOpenDialog(this);
		if (chooserResult == JFileChooser.APPROVE_OPTION) {
			userSettings.setSketchLoadWorkingDir (fChooser.getSelectedFile().getAbsolutePath());
		}
		
		try {
			// A file is read only when the user approved a selection in the chooser.
			if (chooserResult == JFileChooser.APPROVE_OPTION && fChooser.getSelectedFile() != null) {
				MolImporter in = new MolImporter (new FileInputStream(fChooser.getSelectedFile()));			
				setMol (in.read(), false);
				in.close();
			}
		} catch (IOException ex1) {
			getErrorDisplay().error (ex1.getMessage(), ex1);
			ex1.printStackTrace();
		}
	}


	/**
	 * Offers exact, substructure or similarity search. It builds a chemicalize.org search address
	 * with the molecule's SMILES and opens it in the default browser; choice 0 is exact, 1 is
	 * substructure, and any other value is similarity.
	 */
	public void doOpenWithChemicalizeOrg () {
		if (getMol() != null && !getMol().isEmpty()) {
			AbstractDialog dilaog = null;
			List list = new ArrayList();
			list.add ("Exact search (with properties)");
			list.add ("Substructure search");
			list.add ("Similarity search (>50%)");
			// The chooser needs an owner window. Without a parent dialog or frame, nothing is
			// shown.
			if (getParentDialog() != null) {
				dilaog = new RadioChooserDialog (null, list, getParentDialog(), "Search in chemicalize.org", true);
			} else if (getParentFrame() != null) {
				dilaog = new RadioChooserDialog (null, list, getParentFrame(), "Search in chemicalize.org", true);
			} 
			if (dilaog != null) {
				dilaog.open();
				if (!dilaog.isCanceled()) {
					int choice = ((RadioChooserDialog)dilaog).getSelectedIndex();
					String searchUrl;
					if (choice == 0) {
						searchUrl = "http://www.chemicalize.org/?mol=" + getMol().toFormat ("smiles") + "&source=marvin";
					} else if (choice == 1) {
						searchUrl = "http://www.chemicalize.org/search/#m=" + getMol().toFormat ("smiles") + "/t=s/h=0";
					} else {
						searchUrl = "http://www.chemicalize.org/search/#m=" + getMol().toFormat ("smiles") + "/t=t/h=0";
					}
					try {
						NetUtil.openURL (searchUrl);
					} catch (Exception ex1) {
						JOptionPane.showMessageDialog (this, "Error during opening chemicalize.org in default browser");
						ex1.printStackTrace();
					}					
				}
			}
		} else {
			JOptionPane.showMessageDialog (this, "Can not search empty molecule in Chemicalize");
		}
	}


	/**
	 * The PubChem dialog picks the search type: 0 full-structure, 1 similarity with the chosen
	 * percentage, 2 substructure, 3 superstructure, and any other value falls back to
	 * full-structure. Each builds a search address from the SMILES and opens it in the browser.
	 */
	public void doOpenWithPubChem () {
		if (getMol() != null && !getMol().isEmpty()) {
			try {
				PubChemDialog pubChemDL = null;
				if (getParentDialog() != null) {
					pubChemDL = new PubChemDialog (getParentDialog(), "Search in PubChem", true);
				} else if (getParentFrame() != null) {
					pubChemDL = new PubChemDialog (getParentFrame(), "Search in PubChem", true);
				} else {
					JOptionPane.showMessageDialog (this, "Error during opening PubChem in default browser");
					return;
				}
				pubChemDL.open();
				if (!pubChemDL.isCanceled()) {
					String searchUrl;
					switch (pubChemDL.getChoice()) {
						case 0:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=fs";
							break;
						case 1:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=" + pubChemDL.getPercentage();
							break;
						case 2:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=subsch";
							break;
						case 3:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=supsch";
							break;
						default:
							searchUrl = "http://pubchem.ncbi.nlm.nih.gov/search/search.cgi?cmd=search&q_type=dt&q_data=" + getMol().toFormat ("smiles") + "&simp_schtp=fs";
							break;
					}
					NetUtil.openURL (searchUrl);
				}
			} catch (Exception ex1) {
				JOptionPane.showMessageDialog (this, "Error during opening PubChem in default browser");
				ex1.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog (this, "Can not search empty molecule in PubChem");
		}
	}


	/**
	 * Posts the SMILES to the ChemSpider simple-search service over a plain socket, takes the
	 * first record id from the XML reply, and opens that record's page in the browser. No match,
	 * or any error, shows a message.
	 */
	public void doOpenWithChemSpider () {
		if (getMol() != null && !getMol().isEmpty()) {
			try {
				String data = URLEncoder.encode("query", "UTF-8")+"="+URLEncoder.encode(getMol().toFormat ("smiles") , "UTF-8");
                String token = "YOUR_CHEMSPIDER_TOKEN";
				data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8");
				String hostName = "www.chemspider.com";
				int port = 80;
				InetAddress host = InetAddress.getByName(hostName);
				Socket socket = new Socket(host,port);
				String path = "/Search.asmx/SimpleSearch";
				BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
				// HTTP/1.0 makes the server close the connection after the reply, so readLine
				// returns null at the end and the loop stops.
				wr.write("POST " + path + " HTTP/1.0\r\n");
				// The body is URL-encoded and therefore ASCII, so its character count equals its
				// UTF-8 byte count.
				wr.write("Content-Length: " + data.length() + "\r\n");
				wr.write("Content-Type: application/x-www-form-urlencoded\r\n");
				wr.write("\r\n");
				wr.write(data);
				wr.flush();
				BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line;
				boolean found = false;
				// Skips header and XML lines until the line that opens the integer array. The
				// first id is expected on the next line.
				while (!found && (line = rd.readLine()) != null) {
					if (line.startsWith ("<ArrayOfInt")) {
						found = true;
					}
				}
				
				if (found) {
					line = rd.readLine();
					if (line != null && line.startsWith ("  <int>")) {
						// Strips the 7-character prefix "  <int>" and the 6-character suffix
						// "</int>". For example, "  <int>2157</int>" gives record id 2157.
						int recordId = Integer.parseInt (line.substring (7, line.length() - 6));
						String searchUrl = "http://www.chemspider.com/Chemical-Structure." + recordId + ".html";
						NetUtil.openURL (searchUrl);
					} else {
						JOptionPane.showMessageDialog (this, "Can not find structure in ChemSpider");
					}
				} else {
					JOptionPane.showMessageDialog (this, "Can not find structure in ChemSpider");
				}
				wr.close();
				rd.close();
			} catch (Exception ex1) {
				JOptionPane.showMessageDialog (this, "Error during opening ChemSpider in default browser");
				ex1.printStackTrace();
			}
		} else {
			JOptionPane.showMessageDialog (this, "Can not search empty molecule in ChemSpider");
		}
	}


	/**
	 * Event handler for 'transfer' menu option.
	 */
	public void doTransfer() {

		if (isCloseEnabled())
		{
			doCloseImpl (true);
		}
		else
		{
			transfer(true);
		}

		forwardEvent ("transfer");

	}



	/**
	 * Event handler for 'close' menu option.
	 */
	public void doClose() {
		doCloseImpl(false);
		forwardEvent ("close");
	}

	
    /**
     * Leaves window mode only if the user did not cancel the exit.
     */
    private void doCloseImpl(boolean transfer){
        beginHourglass();
        try {
        	if (!isExitCanceled()) {
				setWinmode (false, transfer);
			}
        } catch (SecurityException se) {
			getErrorDisplay().firewallError(se, null);
        } finally {
            endHourglass();
        }
    }

    
    /**
     * Listeners get a menu item named after the event as the source, so they can tell "transfer"
     * from "close" by the source name as well as by the command.
     */
    private void forwardEvent(String eventName){
    	JMenuItem item = new JMenuItem();

		item.setName (eventName);
    	this.fireActionEvent(new ActionEvent (item, ActionEvent.ACTION_PERFORMED, eventName));
    }


/*
 * Frame menu calls
 *****************************************/



/*****************************************
 * Edit menu calls
 */
	
	/**
	 * Implements the 'save menu' option.
	 */
	public void doSave() {

		MolEditor edt = sketchCanvas.getEditor();
		beginHourglass();
		try {
			saveMolfile(null, null, "save", edt.getMol(), edt.getPainter(), false);
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}                                

	}


	/**
	 * Implements the 'save as menu' option.
	 */
	public void doSaveAs() {

		MolEditor edt = getEditor();
		beginHourglass();
		try {
			saveMolfile(null, null, "saveAs", edt.getMol(), edt.getPainter(), false);
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}

	}


	/**
	 * Implements the 'print menu' option.
	 */
	public void doPrint() {
		beginHourglass();
		Thread paintThread =  new Thread() {
			public void run() {
				SketchPanel.this.startPrint();
			}
		};
		paintThread.start();
	}



	/**
	 * Event handler for 'undo' menu option.
	 */
	public void doUndo() {
		synchronized (getMolPanelLock()) {
			sketchCanvas.undo();
		}
	}



	/**
	 * Event handler for 'redo' menu option.
	 */
	public void doRedo() {
		synchronized (getMolPanelLock()) {
			sketchCanvas.redo();
		}
	}



	/**
	 * Event handler for 'cut' menu option.
	 */
	public void doCut() {
		beginHourglass();
		try { // clipboard ops may raise security exception
			clipboardOp(3);
		} catch (SecurityException e) {
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	}


	/**
	 * Event handler for 'delete' menu option.
	 */
	public void doDeleteSelection() {
		beginHourglass();
		try {
            synchronized (getMolPanelLock()) {
                sketchCanvas.delSel();
                sketchCanvas.reset();
                mbuttonfit();
            }
		} catch (SecurityException e) {
			e.printStackTrace();
			getErrorDisplay().firewallError(e, null);
		} finally {
			endHourglass();
		}
	}



	/**
	 * Event handler for 'select all' menu option.
	 */
	public void doSelectAll() {
		synchronized (getMolPanelLock()) {
			pressButton(false);
			sketchCanvas.selectAll();
		}

		updateSketcherMenus();
	}


//*****************************************
//Format menu calls
	
	public void doHflip() {
		doFlip(16);
	}

	
	public void doVflip() {
		doFlip(17);
	}



	public void doGroupFlip() {
		doFlip(30);
	}

	
	
	public void doCanvasFlip() {
		doFlip(31);
	}

	

	/**
	 * Runs the flip edit, repaints, and refreshes the button thumbnail.
	 */
	private void doFlip(int type) {
        MolEditor ed = getEditor();
		ed.edit(type);
        sketchCanvas.repaint();
		mbuttonfit();
	}


	
	/**
	 * Applies the given mirroring edit operation.
	 */
    public void doMirror(int mode) {
        MolEditor ed = getEditor();
        ed.edit(mode);
        sketchCanvas.repaint();
		mbuttonfit();
    }


	
	/**
	 * Performs a directed 3D merge and, on success, switches to 3D rotation of the selection.
	 */
	public void doDirected3DMerge() {
		backToSketching(false);
		if (getEditor().edit(35)) {
			setSketchMode(getLastSelectSM(), false, false, false, true);
			doSetSelection3DRotationMode(TRANSFROMSEL_ROT3D_AXIS_GROUP);
			repaint();
		}
	}

		
	public void doPlane3D() {
		backToSketching(false);
		getEditor().edit(34);
		sketchCanvas.repaint();
	}


	
    /**
     * The group creation dialog is loaded once and cached. openEditGroup reuses the same instance
     * in edit mode.
     */
    public void doCreateGroup (int groupType)
    {
        MolEditor ed = getEditor();
        beginHourglass();
        try
        {
            CallbackIface dlg = groupCreationDialogHandler;

            // Create the group dialog if it hasn't yet been created

            if (dlg == null)
            {
                dlg = (CallbackIface)MarvinModule.load("sketch.swing.GroupCreationDialog", this);

                dlg.callback ("setSketchPanel", this);

                groupCreationDialogHandler = dlg;
            }

            dlg.callback ("groupType", groupType);
            dlg.callback ("mode", "create");
            dlg.callback ("show", ed.getMol());
        }
        catch(SecurityException se)
        {
            getErrorDisplay().firewallError (se, null);
        }
        finally
        {
            endHourglass();
        }
    }


	
	public void doEditSgroup(Object data) {
		doSgroupAction("editSgroup", data);
	}

	
	/**
	 * Merges selected MULTIPLE groups.
	 */
	public void doMergeBrackets() {
		getEditor().mergeBrackets();
		sketchCanvas.repaint();
	}

	
	
	/**
	 * Expands the pointed group, or all groups if no group is pointed.
	 */
	@Override
	public void doExpandSgroup(Object data)
	{
		doSgroupAction ("expandSgroup", data);
	}

 
 
  	/**
  	 * Contracts the pointed group, or all groups if no group is pointed.
  	 */
	@Override
	public void doContractSgroup(Object data) {
		doSgroupAction ("contractSgroup", data);
	}



	/**
	 * Ungroups the pointed group, or all groups if no group is pointed.
	 */
	public void doUngroupSgroup(Object data) {
		doSgroupAction ("ungroupSgroup", data);
	}


//  Removes the pointed group.
   public void doRemoveSgroup (Object data)
   {
	   doSgroupAction ("removeSgroup", data);
   }


   /**
    * Finds the group to act on. It starts with the group the editor reports as pointed, then the
    * group of a pointed bond, then the group containing a pointed atom; a pointed Sgroup atom or
    * group object overrides these.
    */
   private void doSgroupAction (String actionId, Object data)
   {
	   PointedObject po = (PointedObject)data;
       MolEditor ed = getEditor();
       Molecule mol = ed.getMol();
       Sgroup sgroup=null;
       
       if (po != null )
       {
		   SgroupPO poSgroup = ed.getSgroupPO();
		   if (poSgroup != null)
		   {
			   sgroup = poSgroup.getSgroup();
		   }
				   
           if ((poSgroup == null) && (po instanceof BondPO))
           {
               poSgroup = ed.getSgroupPOfor((BondPO)po);
						   sgroup = poSgroup.getSgroup();
           }

		   if (poSgroup == null && po instanceof AtomPO)
           {
               sgroup = getMol().findSgroupOf(((AtomPO)po).getAtom());
           }

           // a pointed Sgroup atom stands for its own group
           if (po instanceof AtomPO)
           {
               MolAtom atom = ((AtomPO)po).getAtom();
		   if (atom instanceof SgroupAtom)
		   {
			   sgroup = ((SgroupAtom)atom).getSgroup();
		   }
           }
		   else if (po instanceof SgroupPO)
		   {
			   sgroup = ((SgroupPO)po).getSgroup();
           }
	   }

	   // With a group found, the action runs on that group's index: contract uses edit 17, expand
	   // 18, ungroup 19, remove 20, and edit opens the group dialog.
	   if (sgroup != null)
	   {
		   int index = mol.indexOf (sgroup);
		   
		   if (actionId.equals("contractSgroup"))
		   {
			   ed.edit (17, index);
		   }
		   else if (actionId.equals("expandSgroup"))
		   {
			   ed.edit (18, index);
		   }
		   else if (actionId.equals("ungroupSgroup"))
		   {
			   ed.edit (19, index);
		   }
		   else if (actionId.equals("removeSgroup"))
		   {
			   ed.edit(20, index);
		   }
		   else if (actionId.equals("editSgroup"))
		   {
			   openEditGroup(sgroup);
		   }
	   }
	   else if (actionId.equals("ungroupSgroup"))
	   {
		   // if there is non-single selection, affects on the selection,
		   // otherwise applied to the entire molecule

		   if (ed.hasSelection())
		   {
			   mol = ed.getMolSelection();
		   }
		   ed.edit (24);

		   // disabling automatic input format ascription if new groups will be added

		   String defaultInputFormat = mol.getInputFormat();
		   if (defaultInputFormat != null && defaultInputFormat.startsWith("peptide"))
		   {
			   mol.setInputFormat ("mrv");
		   }
	   }
	   else
	   {
		   // Without a pointed group, expand uses edit 23 and every other action uses edit 22.
		   ed.edit (actionId.equals("expandSgroup") ? 23 :
					22);
	   }

       // Every path ends by refreshing menus, repainting, rebuilding the scrollbars and refreshing
       // the button.
       updateSketcherMenus();

	   sketchCanvas.repaint();

	   setScrollbars();
	   mbuttonfit();
   }



	/**
	 * Loads and caches the shared group dialog if needed. A type 10 group without a parent opens
	 * nothing.
	 */
	public void openEditGroup (Sgroup sgroup)
	{
		beginHourglass();
		try
		{
			CallbackIface dlg = groupCreationDialogHandler;

			if (dlg == null)
			{
				dlg = (CallbackIface)MarvinModule.load("sketch.swing.GroupCreationDialog", this);

				dlg.callback ("setSketchPanel", this);

				groupCreationDialogHandler = dlg;
			}
		
			// groups of type 10 are edited through their parent group
			if (sgroup.getType() ==  10)
			{
				Sgroup parent = sgroup.getParentSgroup();
				
				if (parent != null)
				{
					dlg.callback ("edit", parent);
				}
			}
			else
			{
				dlg.callback ("edit", sgroup);
			}
		}
		catch(SecurityException se)
		{
			getErrorDisplay().firewallError (se, null);
		}
		finally
		{
			endHourglass();
		}
	}


   /**
    * Attaches data to selected group or to entire molecule, if
    * no selection present.
    */
   public void doAttachData (Object po)
   {
		// If an sgroup is selected for data attachment, the change will be applied on the sgroup only.
		// In all other cases the data will be applied to the main molecule.

		Object sel = getEditor().getDataSgroupObject (po);

		// Modifying data of an existing data SGroup overwrites an
		// existing property whereas attaching a new data SGroup to a
		// molecule does not.

		createAttachData (null, sel, (po == getEditor().getSelectionDocument() && sel == null) ? 12 : 32);
   }

   
    /**
    * Attaches data to selected group or to entire molecule, if
    * no selection present.
     */
    private void createAttachData (DataSgroup dsgroup, Object sel, int overwritePolicy)
    {
        // The attach data dialog comes from a factory module loaded by class name. If the factory
        // or dialog is missing, nothing opens.
        AttachDataDialog dlg = null;
        //Trying to load pro dialog
        try
        {
            DialogFactory ddf = (DialogFactory)MarvinModule.load("beldetia.marvin.sketch.swing.modules.attachdatadialog.AttachDataDialogFactoryImpl", this);
            if (ddf != null)
            {
                ddf.setSketchPanel(this);
                dlg = (AttachDataDialog)ddf.createDialog();
            }
        }
        catch(SecurityException se)
        {
            getErrorDisplay().firewallError (se, null);
        }
        //Showing dialog
        if (dlg != null)
        {
            dlg.setDataSgroup (dsgroup);
            dlg.setSelection (sel);
            dlg.setEditorAction (overwritePolicy);
            dlg.open();
        }
    }


	/**
	 * Edits the editor's current data group with overwrite policy 13.
	 */
	public void doEditData()
	{
		doEditData (getEditor().getDataSgroupObject());
	}


	public void doEditData (DataSgroup dsg)
	{
		createAttachData (dsg, null, 13);
	}


	public void doDeleteData()
	{
		doDeleteData (getEditor().getDataSgroupObject());
	}


	/**
	 * Does nothing for a null group. Otherwise it removes the group by index with edit 19, the
	 * same code that ungroups a pointed group.
	 */
	public void doDeleteData (DataSgroup dsg)
	 {
		if (dsg != null)
		{
			int index = getEditor().getMol().indexOf (dsg);
			getEditor().edit (19, index);
			updateSketcherMenus();
			sketchCanvas.repaint();
		}
	}

	
    /**
     * Shows format dialog if possible, shows properties dialog otherwise.
     */
    public void doFormat() {
        // With no objects at all the molecule format dialog opens. Objects with an empty selected
        // molecule open the object properties dialog, and otherwise the combined format dialog
        // opens.
        MObject[] sel;
		SelectionMolecule selMol = null;
        if (getEditor().hasSelection()) {
			sel = getEditor().getSelectedMObjects();
			selMol = getEditor().getSelectionMolecule();
		} else {
			sel = getEditor().getMObjects();
        }
		assert (sel != null);
        if (sel.length == 0) {
			showFormatMoleculeDialog(selMol);
		} else if (selMol != null && selMol.isEmpty()) {
            getCanvas().showObjectPropertiesDialog(sel);
		} else {
			showFormatDialog(selMol, sel);
		}
    }

    
    /**
     * The format dialog module is loaded by name and given this panel, the objects and the
     * molecule before "show".
     */
    private void showFormatDialog(Object molecule, MObject[] mobjects) {
        beginHourglass();
        try {
            CallbackIface formatDialog =
                    (CallbackIface) MarvinModule.load("sketch.swing.FormatDialog", this);

            if (formatDialog != null) {
                formatDialog.callback("setSketchPanel", this);
                formatDialog.callback("setMObjects", mobjects);
                formatDialog.callback("setMolecule", molecule);
                formatDialog.callback("show", null);
            }

            repaint();

        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }


    /**
     * Formats only the selected part when there is a selection, otherwise the whole molecule,
     * which is passed as null.
     */
    public void doFormatMolecule() {
        MoleculeGraph molecule = null;
        if (getEditor().hasSelection()) {
            molecule = getEditor().getSelectionMolecule();
        }
        showFormatMoleculeDialog(molecule);
    }


    public void showFormatMoleculeDialog(Object mol) {
        beginHourglass();

        try {

            CallbackIface formatMoleculeDialog =
                    (CallbackIface) MarvinModule.load("sketch.swing.FormatMoleculeDialog", this);

            formatMoleculeDialog.callback("setSketchPanel", this);
            formatMoleculeDialog.callback("setMolecule", mol);
            formatMoleculeDialog.callback("show", null);

            repaint();

        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }


    /**
     * Runs without the hourglass. A missing module is skipped silently.
     */
    public void showAtomPropertyEditorDialog(MolAtom atom) {
        try {
            CallbackIface atomPropertyDialog =
                    (CallbackIface) MarvinModule.load("sketch.swing.AtomPropertyEditorDialog", this);

            if (atomPropertyDialog != null) {
                atomPropertyDialog.callback("setSketchPanel", this);
                atomPropertyDialog.callback("setAtom", atom);
                atomPropertyDialog.callback("show", null);
                repaint();
            }

        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        }
    }


    /**
     * The mapping work is done by the canvas. Listeners are notified so that mapping-dependent
     * controls update.
     */
    public void doMapAtoms(int winmode) {
        beginHourglass();
        try {
            sketchCanvas.mapAtoms(winmode);
            fireChangeEvent();
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }


    public void doUnmapAtoms() {
        beginHourglass();
        try {
            sketchCanvas.unmapAtoms();
            fireChangeEvent();
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
        } finally {
            endHourglass();
        }
    }


    /**
     * Both call edit 13 with a flag, true here and false in doDelabsc, then refresh the controls.
     */
    public void doAbsc() {
        getEditor().edit(13, true);
        updateControls();
    }


    public void doDelabsc() {
        getEditor().edit(13, false);
        updateControls();
    }


    /**
     * The rgroup logic dialog is loaded and cached on first use. "show" runs after the hourglass
     * has ended, with the current molecule.
     */
    public void doRlogic() {
        MolEditor mv = getEditor();
        CallbackIface d2 = null;
        beginHourglass();
        try {
            if ((d2 = rlogicDialog) == null) {
                d2 = (CallbackIface) MarvinModule.load("sketch.swing.RlogicDialog", this);
                d2.callback("setSketchPanel", this);
                rlogicDialog = d2;
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
        d2.callback("show", mv.getMol());
    }


    /**
     * Opens the view window in 2D mode; doOpenMView3D passes true for 3D.
     */
    public void doOpenMView() {
        setMarvinViewVisible(false);
    }


    public void doOpenMView3D() {
        setMarvinViewVisible(true);
    }


    @Override
    public void doOpenMSpace() {
        try {
            openMSpace();
        } catch (Throwable ex) {
            getErrorDisplay().error("Error opening MarvinSpace", ex);
        }
    }


    /**
     * Gives the document settings dialog the document, this panel and the canvas before showing
     * it.
     */
    public void doDocumentSettings() {
        MolEditor mv = getEditor();
        CallbackIface d;
        beginHourglass();
        try {
            if ((d = (CallbackIface) MarvinModule.load("sketch.swing.DocumentSettings", this)) != null) {
                d.callback("setDocument", mv.getDocument());
                d.callback("setSketchPanel", this);
                d.callback("setSketchCanvas", sketchCanvas);
                d.callback("show", null);
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    /**
     * The page navigation actions below work on the editor document's page settings and are
     * meaningful in multi-page mode.
     */
    public void doFitPageWidth() {
        fitPageWidth();
    }


    public void doFitPageHeight() {
        fitPageHeight();
    }


    public void doFitPage() {
        fitPage(getEditor().getDocument().getPageSettings());
    }


    public void doPreviousPage() {
        previousPage(getEditor().getDocument().getPageSettings());
    }


    public void doNextPage() {
        nextPage(getEditor().getDocument().getPageSettings());
    }


    public void doFirstPage() {
        firstPage(getEditor().getDocument().getPageSettings());
    }


    public void doLastPage() {
        lastPage(getEditor().getDocument().getPageSettings());
    }


    /**
     * Loads the page number dialog inside the hourglass, then shows it after the hourglass has
     * ended.
     */
    public void doGoToPageFromMenu() {
        CallbackIface dlg=null;
        MolEditor mv = getEditor();
        beginHourglass();
        try {
            if ((dlg = (CallbackIface) MarvinModule.load("common.swing.IntegerDialog", this)) != null) {
                dlg.callback("setDocument", mv.getDocument());
                dlg.callback("setSketchPanel", this);
                dlg.callback("setSketchCanvas", sketchCanvas);
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
        if (dlg != null) {
            dlg.callback("show", null);
        }
    }


    public void doFit() {
        CallbackIface dlg = null;
        beginHourglass();
        try {
            if ((dlg = (CallbackIface) MarvinModule.load("common.swing.Fit", this)) != null) {
                dlg.callback("setSketchPanel", this);
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
        if (dlg != null) {
            dlg.callback("show", null);
        }
    }


    /**
     * Sets window and button mode together, revalidates the parent and repaints the applet's menu
     * bar, then fires "detachMode".
     */
    public void doSetDetachMode(boolean mode) {
        synchronized (getMolPanelLock()) {
            setWinmode(mode);
            setButtonmode(mode);
            Container c = getParent();
            if (c != null) {
                c.validate();
            }
            if (applet != null) {
                JMenuBar jMenuBar = applet.getJMenuBar();
                if (jMenuBar != null) {
                    jMenuBar.repaint();
                }
            }
            setDetached0(mode);
        }
    }


    public void doSetToolbarVisible(boolean mode){
         setToolbarVisible(mode);
    }


    /* begin of selection transform mode handling methods */

    /**
     * This method checks whether the selection can be transformed in the given mode.
     *
     * @see #doSetSelectionMove(int)
     * @param selectionTransformMode 0 for move, 1 for 2D rotation, 2 for 3D rotation, -1 for none
     * @return true if the selection can be transformed in the specified mode, false otherwise
     */
    public boolean isSelectionTransformModeEnabled(int selectionTransformMode) {
        //we can't rotate something if nothing is selected
        if (!getEditor().hasSelection()) {
            // Translation needs at least one selected point. 2D and 3D rotation need at least two,
            // plus the editor's structure check; the translate check also calls pntAB(true) on the
            // editor before answering.
            return false;
        }

        int selectedPoint = getEditor().getSelectedPointCount();
        if (selectionTransformMode == TRANSFORMSEL_TRANSLATE){
            getEditor().pntAB(true);
            return selectedPoint > 0;
        } else if (selectionTransformMode == TRANSFORMSEL_ROTZ) {
            return (selectedPoint > 1) && getEditor().canTransformStructure();
        } else if (selectionTransformMode == TRANSFORMSEL_ROT3D) {
            return (selectedPoint > 1) && getEditor().can3DRotateStructure();
        } else if (selectionTransformMode == TRANSFORMSEL_NONE) {
            return true;
        }
        return false;
    }


    /**
     * Returns the actual selection transform mode.
     *
     * @return 0 for move, 1 for 2D rotation, 2 for 3D rotation, -1 otherwise
     */
    public int getSelectionTransformMode() {
        // Maps editor move modes 1, 2 and 3 to translate, 2D and 3D rotation. Any other move mode
        // reads as none.
        if (getEditor().getMoveMode() == 1) {
            return TRANSFORMSEL_TRANSLATE;
        }
        else if (getEditor().getMoveMode() == 2) {
            return TRANSFORMSEL_ROTZ;
        }
        else if (getEditor().getMoveMode() == 3) {
            return TRANSFORMSEL_ROT3D;
        }
        return TRANSFORMSEL_NONE;
    }


    /**
     * Returns to sketching and sets the chosen selection transform mode. This method doesn't check the availability
     * of the chosen mode; check it with the {@link #isSelectionTransformModeEnabled(int)} method before calling this one.
     *
     * @see #isSelectionTransformModeEnabled(int)
     *
     * @param selectionTransformMode 0 for move, 1 for 2D rotation, 2 for 3D rotation, -1 for none
     */
    public void doSetSelectionMove(int selectionTransformMode) {
        // Unknown codes return without any change. Otherwise the tool returns to sketching, the
        // move mode is set (with its flag false only for none), and change type 4 is fired.
        int moveMode = -1;
        if (selectionTransformMode == TRANSFORMSEL_TRANSLATE) {
            moveMode = 1;
        } else if (selectionTransformMode == TRANSFORMSEL_ROTZ) {
            moveMode = 2;
        } else if (selectionTransformMode == TRANSFORMSEL_ROT3D) {
            moveMode = 3;
        } else if (selectionTransformMode == TRANSFORMSEL_NONE) {
            moveMode = 0;
        } else {
            return;
        }
        backToSketching(false);
        getEditor().setMoveMode(moveMode, moveMode != 0);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 4));
    }


    /* end of selection transform mode handling methods */



    /* begin of 3D rotation mode handling methods */

    /**
     * This method checks whether the specified 3D rotation mode can be used with the actual selection.
     * The selection has to be rotatable in 3D; mode 5 also requires
     * {@link beldetia.marvin.sketch.MolEditor#can3DRotateGroup()}.
     *
     * @see #doSetSelection3DRotationMode(int)
     *
     * @param rotation3DTransformMode one of the available rotation modes
     * @return true if the selection can be rotated in the specified rotation mode, false otherwise
     */
    public boolean isRotation3DTransformModeEnabled(int rotation3DTransformMode) {
        // Every 3D mode first needs 3D rotation of the selection. Group rotation also needs more
        // than one selected point and the editor's group check.
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_ROT3D)) {
            return false;
        }
        if (rotation3DTransformMode == TRANSFROMSEL_ROT3D_AXIS_GROUP) {
            return (getEditor().getSelectedPointCount() > 1) && getEditor().can3DRotateGroup();
        }
        return true;
    }


    /**
     * Returns the rotation mode of the 3d rotation.
     *
     * @return the editor's 3D rotation mode (0 to 5), or -1 if it is none of them
     */
    public int getRotation3DTransformMode() {
        // Passes the editor's rotation mode 0 to 5 through unchanged. Any other value reads as
        // none.
        if (getEditor().get3DRotationMode() == 0) {
            return TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY;
        }
        else if (getEditor().get3DRotationMode() == 1) {
            return TRANSFORMSEL_ROT3D_AXIS_X;
        }
        else if (getEditor().get3DRotationMode() == 2) {
            return TRANSFORMSEL_ROT3D_AXIS_Y;
        }
        else if (getEditor().get3DRotationMode() == 3) {
            return TRANSFORMSEL_ROT3D_AXIS_Z;
        }
        else if (getEditor().get3DRotationMode() == 4) {
            return TRANSFROMSEL_ROT3D_AXIS_FREE;
        }
        else if (getEditor().get3DRotationMode() == 5) {
            return TRANSFROMSEL_ROT3D_AXIS_GROUP;
        }
        return TRANSFORMSEL_ROT3D_NONE;
    }



    /**
     * This method sets the 3d rotation mode after checking the availability of the chosen mode
     * with the actual selection.
     *
     * @see #isRotation3DTransformModeEnabled(int)
     *
     * @param selection3DRotationMode the chosen 3d rotation mode (0 to 5), or -1 for none
     */
    public void doSetSelection3DRotationMode(int selection3DRotationMode) {
        // Mode changes that are not allowed for the current selection are ignored without a
        // message.
        if (!isRotation3DTransformModeEnabled(selection3DRotationMode)) {
            return;
        }

        int rotationMode;
        if (selection3DRotationMode == TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY) {
            // Before free-axis rotation the user is told how many joining atoms the selection has:
            // 0, 1 or 2 each get their own hint, and other counts get none.
            showAxisChooserModeInformation(getEditor().getSelectedStructureJoinAtoms().size());
            rotationMode = 0;
        }
        else if (selection3DRotationMode == TRANSFORMSEL_ROT3D_AXIS_X) {
            rotationMode = 1;
        }
        else if (selection3DRotationMode == TRANSFORMSEL_ROT3D_AXIS_Y) {
            rotationMode = 2;
        }
        else if (selection3DRotationMode == TRANSFORMSEL_ROT3D_AXIS_Z) {
            rotationMode = 3;
        }
        else if (selection3DRotationMode == TRANSFROMSEL_ROT3D_AXIS_FREE) {
            rotationMode = 4;
        }
        else if (selection3DRotationMode == TRANSFROMSEL_ROT3D_AXIS_GROUP) {
            // Group rotation first tries to set an axis point. On -1 the user picks an axis from
            // the chooser, whose answer 0 to 4 is used as the rotation mode, or -1 if cancelled.
            int axisMode = getEditor().setRotationAxisPoint();
            if (axisMode == -1)  {
                // no axis point could be set, let the user choose an axis
                rotationMode = showAxisChooserDialog();
            }
            else {
                rotationMode = 5;
            }

        }
        else if (selection3DRotationMode == TRANSFORMSEL_ROT3D_NONE) {
            rotationMode = -1;
        } else {
            return;
        }
        // Rotation -1 sets move mode 0 and turns rotation off. Any other value sets move mode 3
        // with that rotation, then repaints and fires change type 6.
        backToSketching(false);
        getEditor().setMoveMode(rotationMode == -1 ? 0 : 3, rotationMode != -1);
        getEditor().set3DRotationMode(rotationMode, rotationMode != -1);
        sketchCanvas.repaint();
        fireChangeEvent(new SketchChangeEvent(this, 6));
    }



    /**
     * Inverts the selected structure. If the given parameter <code>set</code> is true, the user is asked
     * to click on the center of the inversion, else an automatically chosen point is used.
     *
     * @param set if true select the point on which the inversion occurs, else use an automatically chosen point to perform the
     *            inversion
     */
    public void invertSelection(boolean set) {
        // With set true the user is told to click the inversion center, and edit 14 then waits for
        // that click.
        if (set) {
            JOptionPane.showMessageDialog(this, "Please select the center of the inversion.");
        }
        getEditor().edit(14, set);
        sketchCanvas.repaint();
        updateControls();
    }


    private void showAxisChooserModeInformation(int axisSetStatus) {
        if (axisSetStatus == 0) {
            JOptionPane.showMessageDialog(this, "There is no joining atom in the selected part, therefor no axis is defined for the rotation.\nPlease define axis by selecting two atoms!");
        }
        else if (axisSetStatus == 1) {
            JOptionPane.showMessageDialog(this, "There is one joining atom in the selected part, this is going to be the first point of the axis of the rotation.\nPlease define the second point of the axis by selecting an atom!");
        }
        else if (axisSetStatus == 2) {
            JOptionPane.showMessageDialog(this, "There are two joining atoms in the selected part, these are going to be the axis of the rotation.\nPlease start the rotation!");
        }
    }


    /**
     * Option i is labelled from the resource key rotate.axischooser.optionName.i, so the chosen
     * index equals rotation modes 0 to 4. Returns -1 when cancelled or when there is no owner
     * window.
     */
    private int  showAxisChooserDialog() {
        String message = RESOURCES.getString("rotate.axischooser.message");
        String title = RESOURCES.getString("rotate.axischooser.title");
        int[] ids = new int[]{0, 1, 2, 3, 4};
        List optionNames = new ArrayList();

        for (int i = 0; i < ids.length; i++) {
            optionNames.add(ids[i], RESOURCES.getString("rotate.axischooser.optionName." + ids[i]));
        }
        AbstractDialog dialog = null;
        if (getParentDialog() != null) {
            dialog = new RadioChooserDialog(message, optionNames, getParentDialog(), title, true);
        }
        else if (getParentFrame() != null) {
            dialog = new RadioChooserDialog(message, optionNames, getParentFrame(), title, true);
        }
        if (dialog != null) {
            dialog.open();
            if (!dialog.isCanceled()) {
                return ((RadioChooserDialog)dialog).getSelectedIndex();
            }
        }
        return -1;
    }



    /* end of 3D rotation mode handling methods */


    @Override
    public void doSource() {
        doSource(false);
    }


    public void doSourcename() {
        doSource(true);
    }


    /**
     * Opens the source editor on the whole document. name true shows it with the molecule name.
     */
    private void doSource(boolean name) {
        MolEditor mv = getEditor();
        beginHourglass();
        try {
            editSource(mv.getDocument(), 0, mv.getPainter(), name);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    @Override
    public void doCopy() {
        beginHourglass();
        try {
            clipboardOp(COPY_DEFAULT);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    @Override
    public void doCopySMILES() {
        beginHourglass();
        try {
            clipboardOp(COPY_AS_SMILES);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    @Override
    public void doCopyAs() {
        beginHourglass();
        try {
            clipboardOp(4);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    @Override
    public void doPaste() {
        beginHourglass();
        try {
            // An empty editor before the paste triggers a size check afterwards. The check runs
            // now on the event thread, or later if called from another thread.
            boolean molWasNull = (getEditor().getMol() == null || getEditor().getMol().isEmpty());
            clipboardOp(0);
            if (molWasNull) {
                // rescale if the pasted structure does not fit the canvas
                Runnable doLater = new Runnable() {
                    public void run() {
                        if (getEditor().getMol() instanceof RgMoleculeGraphIface
                                && ((RgMoleculeGraphIface) getEditor().getMol()).getRgroupCount() > 0) {
                            //when a molecule with r-groups was pasted from the clipboard, the bounds should not be recalculated
                            return;
                        }

                        // Measures the pasted document at scale 28. autoScale runs only if the
                        // result is wider or taller than the canvas, and the scale is recorded in
                        // the history either way.
                        Rectangle rect = getEditor().getPainter().getBoundsFor(getEditor().getDocument(), 28.0);
                        Dimension mollimit = sketchCanvas.getSize();

                        if (rect.width > mollimit.width || rect.height > mollimit.height) {
                            autoScale();
                        }

                        getEditor().saveScaleToHistory(getScale());
                    }
                };

                if (SwingUtilities.isEventDispatchThread()) {
                    doLater.run();
                } else {
                    SwingUtilities.invokeLater(doLater);
                }

            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    @Override
    public void doAromatize(boolean mode) {
        beginHourglass();
        try {
            // true aromatizes with the method from the user settings; false dearomatizes.
            if (mode) {
                sketchCanvas.aromatize(getUserSettings().getAromatizeMethod());
            } else {
                sketchCanvas.dearomatize();
            }
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    @Override
    public void doRegenBonds() {
        regenBonds(0);
    }


    @Override
    public void doHydrogenize(boolean mode) {
        beginHourglass();
        try {
            // Adds or removes hydrogens with mask 11, depending on mode.
            sketchCanvas.hydrogenize(11, mode);
        } catch (SecurityException e) {
            getErrorDisplay().firewallError(e, null);
            return;
        } finally {
            endHourglass();
        }
    }


    /**
     * All clean actions pass mask 0 to the base clean action.
     */
    @Override
    public void doClean(int dim) {
        cleanActionPerformed(dim, 0);
    }


    public void clean2D() {
        cleanActionPerformed(2, 0);
    }


    public void clean3D() {
        cleanActionPerformed(3, 0);
    }


    @Override
    public void doClean2dWedgeBonds() {
        clean2dWedgeBonds(0, getMol());
    }


    /**
     * Loads the conformer viewer through a reflective constructor (dimension, molecule, panel,
     * error display) and runs it. Each reflection failure is reported through the error display.
     */
    @Override
    protected void showConformers(int dim, Molecule mol) {
        try {
            MarvinModule cs = (MarvinModule) MarvinModule.load(
                    "view.swing.ShowConformers",
                    new Class[]{Integer.TYPE, Molecule.class, MolPanel.class, ErrorDisplay.class},
                    new Object[]{Integer.valueOf(dim), mol, this, errorDisplay},
                    this
            );
            cs.modfunc(null);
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


    @Override
    public void doClean3dSelConf() {
        clean3dSelConf(0, getMol());
    }


    /**
     * Resets the painter, canvas and key buffer, returns to sketching, recomputes bounds,
     * autoscales, then forces scale 28 and recenters the scrollbars. In multi-page mode the page
     * fitted before the reset is selected and fitted again.
     */
    @Override
    public void doResetView() {
        // Set document and painter to default values
        MolEditor mv = sketchCanvas.getEditor();
        MDocument mdoc = mv.getDocument();
        int page = 0;
        if (mv.isMultipageEnabled()) {
            page = mdoc.getPageSettings().getSelectedPage();
        }

        MolPainter mpaint = mv.getPainter();
        mpaint.resetMolPainter();
        sketchCanvas.reset();
        keyboardInput.clear();
        backToSketching(true);

        mpaint.setBoundsFor(mdoc);

        autoScale();
        setScale(28.0);
        scrlpos = false;
        setScrollbars();

        if (mv.isMultipageEnabled()) {
            fitPage(mdoc.getPageSettings());
            mdoc.getPageSettings().setSelectedPage(page);
            fitPage(mdoc.getPageSettings());
        }
    }


    @Override
    public void doSaveImage() {
        if (showSaveImageFileChooser(3)) {
            sketchCanvas.saveImage();
        }
    }


    /**
     * Reuses the document's first name text box, or creates one aligned to the molecule. Its width
     * is then set by updateNameBox and the change is recorded in the history.
     */
    public void doInsertName() {
        MDocument doc = getMol().getDocument();
        int cnt = doc.getObjectCount();
        MNameTextBox nb = null;
        for (int i = 0; i < cnt && nb == null; i++) {
            MObject obj = doc.getObject(i);
            if (obj instanceof MNameTextBox) {
                nb = (MNameTextBox) obj;
            }
        }
        if (nb == null) {
            nb = new MNameTextBox();
            nb.setHorizontalAlignment(1);
            sketchCanvas.getPainter().alignNameBox(null, sketchCanvas.getMol(), nb);
            doc.addObject(nb);
        }
        updateNameBox();
        getEditor().historize();
        sketchCanvas.repaint();
    }


    /**
     * Commands starting with "plugin_" run plugins. An event from the save timer writes
     * personalization; other commands are ignored here.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        beginHourglass();
        try {
            String cmd = e.getActionCommand();
            if (cmd == null) {
                cmd = "";
            }

            if (cmd.startsWith("plugin_")) {
                pluginActionPerformed(cmd, 0);
            }  else if (e.getSource() == configurationSaveTimer) {
                savePersonalisation();
            }
        } catch (SecurityException ex) {
            getErrorDisplay().firewallError(ex, null);
        } finally {
            endHourglass();
        }
    }


    /**
     * Opens the space viewer window and adds a copy of the molecule to an empty cell. The module
     * reports failure by returning an Exception, which is rethrown here.
     */
    private void openMSpace() throws Exception {
        CallbackIface mspaceFrame = loadMSpaceViewer("beldetia.marvin.space.gui.MSpaceFrameViewer");

        Window w = getMSpaceViewer(mspaceFrame);
        mspaceFrame.callback("setSketchPanel", this);
        w.setVisible(true);

        Object result = mspaceFrame.callback("addMoleculeToEmptyCell", sketchCanvas.getMol().cloneMolecule());
        if ((result != null) && (result instanceof Exception)) {
            throw (Exception) result;
        }
    }



    //KeyListener methods
    @Override
    public void keyPressed(KeyEvent e) {
    }


    @Override
    public void keyTyped(KeyEvent e) {
    }



    @Override
    public void keyReleased(KeyEvent e) {
    }



    /**
     * Empties the keyboard typing buffer.
     */
    void clearKeyin() {
        keyboardInput.clear();
    }


    /**
     * Loads the generics dialog factory by name. If it is missing, nothing opens.
     */
    public void doGenerics() {
        beginHourglass();
            try {
                DialogFactory  dialogFactory = (DialogFactory)MarvinModule.load("sketch.swing.GenericsDialogFactoryImpl", this);
                if (dialogFactory != null) {
                    dialogFactory.setSketchPanel(this);
                    dialogFactory.showDialog();
                }
            } catch (SecurityException e) {
                getErrorDisplay().firewallError(e, null);
            } finally {
                endHourglass();
            }
    }




  /**
   * Rebuilds the merged abbreviation collection from the user slots and the default file, hands it
   * to the keyboard input and fires change type 3. It holds abbrevGroupLock so readers never see a
   * half-built collection.
   */
  private void initAbbrevGroups() {
    if (!abbrevGroupsAllowed)
      return;    
    synchronized (abbrevGroupLock) {
      AbbrevGroupCollection ags = new AbbrevGroupCollection();
      for (int i = usrAbbrevGroups.length-1; i >= 0; i--)
        if (usrAbbrevGroups[i] != null)
          ags.add(usrAbbrevGroups[i]);
      if (abbrevGroups != null)
        ags.add(abbrevGroups);
      allAbbrevGroups = ags;
      if (keyboardInput == null) {
        keyboardInput = new KeyboardInput(getEditor(),this);
      }

      keyboardInput.setAbbrevGroups(allAbbrevGroups);
      // change type 3: abbreviated groups changed
      fireChangeEvent(new SketchChangeEvent(this, 3));
    }
  }





  /**
   * Fills the abbreviation dialog with the unique names from the merged collection.
   */
  public void doAbbrevGroups() {
    beginHourglass();
    try {
      DialogFactory fact = (DialogFactory)MarvinModule.load("sketch.swing.AbbrevGroupsDialogFactoryImpl", this);
      if (fact != null) {
        fact.setSketchPanel(this);
        AbbrevGroupsDialog ag = (AbbrevGroupsDialog)fact.createDialog();
        ag.setNames(getAbbreviationNames());
        ag.open();
      }
    } catch (SecurityException ex) {
      getErrorDisplay().firewallError(ex, null);
    } finally {
      endHourglass();
    }
  }


  /**
   * The LinkedHashSet drops repeated names and keeps the first-seen order. Returns null until
   * abbreviations are loaded.
   */
  private String[] getAbbreviationNames() {
    LinkedHashSet<String> ret = null;
    synchronized (abbrevGroupLock) {
      if (allAbbrevGroups != null) {
        ret = new LinkedHashSet<String>(Arrays.asList(allAbbrevGroups.getAbbrevNames()));
      }
    }
    return (ret != null) ? ret.toArray(new String[ret.size()]) : null;
  }



  

  /**
   * Loads the user's template molecules on a new thread and hands them to the keyboard input when
   * done.
   */
  private void initUserTemplates() {
    synchronized (abbrevGroupLock) {
      if (keyboardInput == null) {
        keyboardInput = new KeyboardInput(getEditor(), this);
      }
    }
    new Thread() {
      public void run() {
          importMoleculesWithAbbreviationsFinished(templateHandler.getMoleculesWithAbbreviations());
        }
    }.start();
  }



  
  private void importMoleculesWithAbbreviationsFinished(
    Molecule[] importedMolsFromFile)
  {
    keyboardInput.setMyTemplates(importedMolsFromFile);
  }





  /**
   * Finds the first abbreviation with exactly this name, builds its molecule, moves it to the
   * pointer and makes it the current tool, closing the periodic system. A parse or read error is
   * shown and nothing changes.
   */
  public void selectAbbrevGroup(String s) {
    Molecule mol;
    for (int i = 0; i < allAbbrevGroups.getSize(); ++i) {
      if (allAbbrevGroups.getAbbrevName(i).equals(s)) {
        try {
          mol = allAbbrevGroups.getMolecule(i);
        } catch (MRecordParseException ex) {
          getErrorDisplay().error("Abbreviated group cannot be imported: "
            + allAbbrevGroups.getString(i), ex);
          return;
        } catch (MolFormatException ex) {
          getErrorDisplay().error("Abbreviated group cannot be imported: "
            + allAbbrevGroups.getString(i), ex);
          return;
        } catch (IOException ex) {
          getErrorDisplay().error("Abbreviated group cannot be imported: "
            + allAbbrevGroups.getString(i), ex);
          return;
        }
        MolEditor me = sketchCanvas.getEditor();
        keyboardInput.prepareAbbrevGroup(mol);

        
        mol.moveTo(me.getPointerPos());

        pressButton(me.createSM(mol,false,this), false);
        setPeriodicSystemVisible(false);
        return;
      }
    }

    // Reached only when no abbreviation matches. The current piece then gets the document's
    // default set colour.
    ColorSetUtil.copyDefaultSetColor(getEditor().getDocument(), getEditor().getPiece());
  }



  /////////////////////////////////////////////////////////////////////////////////////////////

  String getKeyinString() {
    return keyboardInput.getString();
  }



  String[] getKeyinPossibleCompletions() {
    return keyboardInput.getPossibleCompletions();
  }











  /**
   * Scrolls down by half a screen, but not past the point where the bottom of the bounds meets the
   * middle of the view. Example: view height 400 at y 200, bounds y 0 and height 500 give a limit
   * of 700; the view bottom 600 plus 200 passes it, so it scrolls 100.
   */
  void pageDown() {
    Point startPoint = sketchCanvas.getCorner();

    Dimension screen = sketchCanvas.getSize();
    startPoint.y += (int) screen.getHeight();

    MolEditor me = getEditor();
    Rectangle r;
    if (me.isMultipageEnabled())
      r = me.calcMultipageBoundingRectangle();
    else
      r = me.calcMolBoundingRectangle();
    int ry = r.y + screen.height / 2 + r.height;

    if ((double) startPoint.y + screen.getHeight() / 2. < ry)
      scroll(0, (int)(screen.getHeight() / 2.));
    else
      scroll(0, ry -startPoint.y);
    sketchCanvas.repaint();
  }



  /**
   * Scrolls up by half a screen, but not above half a screen over the bounds' top. Example: height
   * 400 at y -100 with top 0 gives a limit of -200; -100 minus 200 does not stay above it, so it
   * scrolls -100.
   */
  void pageUp() {
    Point startPoint = sketchCanvas.getCorner();

    Dimension screen = sketchCanvas.getSize();
    MolEditor me = getEditor();

    Rectangle r;
    if (me.isMultipageEnabled())
      r = me.calcMultipageBoundingRectangle();
    else
      r = me.calcMolBoundingRectangle();
    int ry = r.y - screen.height / 2;

    if ((double) startPoint.y - screen.getHeight() / 2. > ry)
      scroll(0, (int)(-screen.getHeight() / 2.));
    else
      scroll(0,ry -startPoint.y);

      sketchCanvas.repaint();
    }


  
  /**
   * Asks the painter to center the molecule and lets the next scrollbar update center the view.
   */
  public void centralizeMoleculeDisplay() {
    getEditor().getPainter().setCentralized(true);
    scrlpos = false;
    setScrollbars(false);
  }

  

//======================


  public int getScrollbarExt() {
    // Uses the horizontal bar's height as the scrollbar thickness for both directions. It falls
    // back to the vertical bar's width, or 0.
    if (hscrollbar != null)
      return hscrollbar.getHeight();
    else
    if (vscrollbar != null)
      return vscrollbar.getWidth();
    return 0;
  }





  //======================


  public void setScrollbars() {
    // Keeps the current position without rescaling it into the new range. andonly is passed on to
    // the canvas corner update.
    setScrollbars(false,false);
  }



  //======================


  public void setScrollbars(boolean andonly) {
    setScrollbars(false,andonly);
  }



  //======================


  public void adjustScrollbars(int difx, int dify, boolean reset, boolean andonly) {
    // Moves the current scroll position by the given offsets before recomputing the ranges.
    synchronized (getMolPanelLock()) {
      if (hscrollbar == null || vscrollbar == null)
        return;
      setScrollbars(hscrollbar.getValue() + difx, vscrollbar.getValue() + dify, reset, andonly);
    }
  }


  //======================


  public void setScrollbars(boolean reset, boolean andonly) {
    synchronized (getMolPanelLock()) {
      if (hscrollbar == null || vscrollbar == null) {
        return;
      }
      int xpos = hscrollbar.getValue();
      int ypos = vscrollbar.getValue();
      setScrollbars(xpos, ypos, reset, andonly);
    }
  }



  //======================


  void setScrollbars(int xpos, int ypos, boolean reset, boolean andonly) {

    // Recomputes both scrollbar ranges from the molecule or multi-page bounds, places the canvas
    // corner, records the ranges in the history and updates multi-page and status bar state. A
    // canvas with no size yet is skipped.
    synchronized (getMolPanelLock()) {
      Dimension ssize = sketchCanvas.getSize();
      if (ssize.width <= 0 || ssize.height <= 0) {
        return;
      }
      double fx = 1.0;
      double fy = 1.0;
      // With reset, the old position is turned into a fraction of the old scrollable span. For
      // example, min 0, max 600, view 200 gives a span of 400, so position 100 becomes 0.25 and is
      // mapped onto the new span; with a zero span the raw offset is kept instead.
      if (reset) {
        int minx = hscrollbar.getMinimum();
        int miny = vscrollbar.getMinimum();
        int maxx = hscrollbar.getMaximum() - ssize.width;
        int maxy = vscrollbar.getMaximum() - ssize.height;
        int hx = maxx - minx;
        int hy = maxy - miny;
        if (hx == 0 || hy == 0) {
          fx = xpos - minx;
          fy = ypos - miny;
        } else {
          fx = (xpos - minx) / (double) hx;
          fy = (ypos - miny) / (double) hy;
        }
      }

      MolEditor me = getEditor();

      Rectangle r;
      if (me.isMultipageEnabled())
        r = me.calcMultipageBoundingRectangle();
      else
        r = me.calcMolBoundingRectangle();
      // The range lets the bounds' left and top edges reach the view's center. For example, bounds
      // (100, 50, 400, 300) in a 200 by 100 canvas give an x range of 0 to 400 and a y range of 0
      // to 300.
      int minX = r.x - ssize.width / 2;
      int minY = r.y - ssize.height / 2;
      int maxX = minX + r.width;
      int maxY = minY + r.height;

      if (scrlpos) {
        if (reset) {
          xpos = (int) (fx * (maxX - minX) + minX + .5);
          ypos = (int) (fy * (maxY - minY) + minY + .5);
        }
        // if scrollbar out of range, move it inside  
        if (xpos < minX) {
          minX = xpos;
        } else if (xpos >= maxX) {
          maxX = xpos + 1;
        }
        if (ypos < minY) {
          minY = ypos;
        } else if (ypos >= maxY) {
          maxY = ypos + 1;
        }
      } else {
        // On the first call after scrlpos was cleared, the view centers on the range, 200 and 150
        // for the example above, and later calls keep the position.
        xpos = (maxX + minX) / 2;
        ypos = (maxY + minY) / 2;
        scrlpos = true;
      }
      // Listeners are detached while values are set, so adjustmentValueChanged does not move the
      // corner a second time.
      hscrollbar.removeAdjustmentListener(this);
      vscrollbar.removeAdjustmentListener(this);
      // The maximum adds the view size so the value can reach maxX while the bar's extent equals
      // the visible width or height.
      hscrollbar.setValues(xpos, ssize.width, minX, maxX + ssize.width);
      vscrollbar.setValues(ypos, ssize.height, minY, maxY + ssize.height);
      hscrollbar.addAdjustmentListener(this);
      vscrollbar.addAdjustmentListener(this);
      sketchCanvas.setCorner(xpos, ypos, andonly)
    ;   

      // Stores the range in the editor's history, in the same minX, maxX, minY, maxY order that
      // setScrollbarsAfterUndo reads back from its array.
      me.setScrollBarValuesToHist(minX, maxX, minY, maxY);
      me.updateMultipage(sketchCanvas.getSize())
    ;    
      if (hasStatusBar)
        getStatusBar().update();

      // Scrolling is disabled for an empty editor or a disabled canvas.
      if (getEditor().isEmpty() || !sketchCanvas.isEnabled()) {
        hscrollbar.setEnabled(false);
        vscrollbar.setEnabled(false);
      } else {
        hscrollbar.setEnabled(true);
        vscrollbar.setEnabled(true);
      }
    }
  }


//======================


  void setScrollbarsAfterUndo(Point p, int[] minmax) {
    // Restores position p and the recorded range, where minmax holds minX, maxX, minY and maxY.
    // Listeners are detached while the values are set.
    Dimension ssize = sketchCanvas.getSize();
    if (ssize.width <= 0 || ssize.height <= 0) {
      return;
    }
    hscrollbar.removeAdjustmentListener(this);
    vscrollbar.removeAdjustmentListener(this);

    hscrollbar.setValues(p.x, ssize.width, minmax[0], minmax[1] + ssize.width);
    vscrollbar.setValues(p.y, ssize.height, minmax[2], minmax[3] + ssize.height);
    hscrollbar.addAdjustmentListener(this);
    vscrollbar.addAdjustmentListener(this);

    getEditor().updateMultipage(sketchCanvas.getSize());
    if (hasStatusBar)
      getStatusBar().update();

    if (getEditor().isEmpty() ||!sketchCanvas.isEnabled()) {
      hscrollbar.setEnabled(false);
      vscrollbar.setEnabled(false);
    } else {
      hscrollbar.setEnabled(true);
      vscrollbar.setEnabled(true);
    }
  }



  //======================


  void scroll(int dx,int dy) {
    // Marks the position as chosen so setScrollbars keeps it instead of recentering, then shifts
    // it by dx and dy.
    int h = hscrollbar.getValue();
    int v = vscrollbar.getValue();
    scrlpos = true;
    setScrollbars(h + dx,v + dy,false,false);
  }



  //=====================


  public void adjustmentValueChanged(AdjustmentEvent ev) {
    // Moves the canvas corner along the axis of the bar that changed, keeping the other
    // coordinate, then updates the multi-page state and the status bar.
    synchronized (getMolPanelLock()) {
      Point p = sketchCanvas.getCorner();
      Object source = ev.getSource();
      switch (ev.getAdjustmentType()) {
        case AdjustmentEvent.BLOCK_DECREMENT:
        case AdjustmentEvent.BLOCK_INCREMENT:
        case AdjustmentEvent.TRACK:
        case AdjustmentEvent.UNIT_DECREMENT:
        case AdjustmentEvent.UNIT_INCREMENT:
  
          if (source == hscrollbar) {
            sketchCanvas.setCorner(ev.getValue(), p.y,true);
          } else if (source == vscrollbar) {
            sketchCanvas.setCorner(p.x, ev.getValue(),true);
          }
          getEditor().updateMultipage(sketchCanvas.getSize());
  
          if (hasStatusBar)
            getStatusBar().update();
          break;
      }
    }
  }


  public boolean isDetached() {
    return detached;
  }



  public boolean isPeriodicSystemVisible() {
    return (periodicSystemDialog != null) && periodicSystemDialog.isVisible();
  }



  public boolean isPeriodicSystemEnabled() {
    return periodicSystemEnabled;
  }



  /**
   * Disabling first closes the dialog. The old and new flags are fired as "moreEnabled".
   */
  private void setPeriodicSystemEnabled(boolean v) {
    if (!v)
      setPeriodicSystemVisible(false);
    boolean b = isPeriodicSystemEnabled();
    periodicSystemEnabled = v;
    firePropertyChange("moreEnabled", b, isPeriodicSystemEnabled());
  }



  /**
   * Does nothing if the dialog is already in the requested state.
   */
  public void setPeriodicSystemVisible(boolean visible) {
    synchronized (getMolPanelLock()) {
      if (isPeriodicSystemVisible() == visible)
        return;
      openPeriodicSystem(visible);
    }  
  }


  /**
   * Builds the dialog from its factory on the first show. It is closed and dropped when the panel
   * stops showing, and dropped when it is closed, so the next show builds a new one; each show
   * also passes the current piece.
   */
  private void openPeriodicSystem(boolean visible) {
    if (periodicSystemDialog == null && visible) {
      beginHourglass();
      try {
        DialogFactory fact = (DialogFactory)MarvinModule.load("sketch.swing.PeriodicSystemDialogFactoryImpl",this);
        fact.setSketchPanel(this);
        periodicSystemDialog = (PeriodicSystemDialog)fact.createDialog();
        periodicSystemDialog.open();

        periodicSystemDialog.setMolecule(getPiece());
        periodicSystemDialog.addHierarchyListener(new HierarchyListener() {
          public void hierarchyChanged(HierarchyEvent e) {
            if ((e.getID() == HierarchyEvent.SHOWING_CHANGED) && !SketchPanel.this.isShowing()) {
              periodicSystemDialog.close();
              periodicSystemDialog = null;
            }
          }
        });


        periodicSystemDialog.addWindowListener(new WindowAdapter() {
          public void windowClosed(WindowEvent e) {
            periodicSystemDialog = null;
          }
        });
      } catch (SecurityException ex) {
        getErrorDisplay().firewallError(ex, null);

      } finally {
        endHourglass();
      }
    }
    if (periodicSystemDialog != null) {
      if (visible) {
        periodicSystemDialog.open();
        periodicSystemDialog.setMolecule(getPiece());
      } else {
        periodicSystemDialog.close();
      }
    }
  }

 // sketchmode from SketchMode.isSelector()

  public void setSketchMode(SketchMode sm, boolean correct, boolean center, boolean skipDialogUpdate, boolean setPeriodicSystemEnabled) {
    SketchMode newsm = sm;
    synchronized (getMolPanelLock()) {
      // Selection tools are remembered so pressButton and later actions can return to them.
      if (sm.isSelector()) {
        lastSelectSM = sm;
      }
      Molecule m = (sm != null) ? sm.getMol() : null;
      MDocument doc = (m != null) ? m.getDocument() : null;

      if (m != null) {
        
        // Centering and scaling are combined in one transform and applied to the whole document
        // when the molecule has one.
        CTransform3D trans = new CTransform3D();
        trans.setIdentity();

        if (center) {
          DPoint3 center2 = (doc != null) ? doc.calcCenter() : m.calcCenter();
          m.setLocation(center2);

          trans.setTranslation(-center2.x, -center2.y, -center2.z);
        }
        
        if (correct && m.bondlength() > 0.00005) {
          trans.setScale(1.54);
        }
        
        if(doc != null){
        	doc.transform(trans);
        }else{
        	m.transform(trans);
        }

        MolAtom atom = m.isAtom() ? m.getAtom(0) : null;
        if (atom != null && !atom.isQuery() && (doc == null || doc.isSimpleMolecule()))
          newsm = new AtomSM(getEditor(), atom);
      }

      boolean atomOK = m != null && m.isAtom() && !m.getAtom(0).isQuery() && !m.isSgroup();
      if (m != null && (m.isBond() || atomOK) && (doc == null || doc.isSimpleMolecule())) {
        pressButton(newsm, skipDialogUpdate);
        // If a bond or non-zero atom tool is pressed while more than one atom is selected, the
        // canvas goes back to the last selection tool, so the selection stays editable.
        if (lastSelectSM != null && getEditor().hasSelection() && getEditor().getSelectionMolecule().getAtomCount() > 1
           && (!m.isAtom() || m.getAtom(0).getAtno() != 0))
        {
          sketchCanvas.setSketchMode(lastSelectSM, true);
        }
      } else {
        if (newsm != null)
          sketchCanvas.setSketchMode(newsm, true);
        // For other tools the periodic system dialog releases its pressed buttons, unless the
        // caller skipped dialog updates.
        if (setPeriodicSystemEnabled && !skipDialogUpdate && periodicSystemDialog != null)
          periodicSystemDialog.releaseAll();
      }
    }
  }


  /**
   * Optionally resets the current tool, then clears mask 0x38 from the display options without
   * recalculating and with the editor flag on.
   */
  void backToSketching(boolean resetSketchMode) {
    MolEditor ed = getEditor();
    if (resetSketchMode)
      ed.setSketchMode(ed.getSketchMode(), false);
    setDispopts(getDispopts() & ~0x38, false, true);
  }



  /**
   * Re-presses the last selection tool.
   */
  public boolean pressButton(boolean skipDialogUpdate) {
    return pressButton(getLastSelectSM(), skipDialogUpdate);
  }


  /**
   * Returns false if the editor does not allow the tool's molecule or the tool did not change. It
   * returns true for a bond tool, and for an eraser pressed over a selection, where the previous
   * selection tool is restored.
   */
  public boolean pressButton(SketchMode sm, boolean skipDialogUpdate) {
    synchronized (getMolPanelLock()) {
      Molecule m = sm.getMol();
      if (m != null && !getEditor().isAllowed(m))
        return false;


      boolean hasSel = getEditor().hasSelection();

      if (!skipDialogUpdate && periodicSystemDialog != null) {
        periodicSystemDialog.setMolecule(m);
      }

      beginHourglass();
      SketchMode oldSM = getEditor().getSketchMode();

      try {

        MolEditor me = getEditor();

        sketchCanvas.setSketchMode(sm, true);


        if (me.getSketchMode() == oldSM) {
          return false;
        }
      } finally {
        endHourglass();
      }

      if (sm.isRubber() && hasSel && oldSM.isSelector()) {
        setSketchMode(oldSM,false,false,false,false);
        return true;
      }
      if (sm instanceof BondSM)
        return true;

      return false;
    }
  }



 //////////////////////////////////////////////////////////////////////////////////////////////////
 //   Mbutton


  void mbuttonfit() {
    // Fits the molecule into the button's paint area, capped at buttonMaxScale when positive, then
    // hands the molecule and painter to the button. The status bar is refreshed whether or not a
    // button exists.
    synchronized (getMolPanelLock()) {
      if (mbutton != null) {
        Molecule mol = sketchCanvas.getMol();
        Container cont = mbutton.getParent();
        if (cont != null) {
          mpainter.setBoundsFor(mol, false, false);

          Dimension pan2 = MolButton.paintSize(cont.getSize());
          mpainter.setScreen(pan2);
          double f = mpainter.maxScale(pan2);
          if (buttonMaxScale > 0 && f > buttonMaxScale)
            f = buttonMaxScale;
          mpainter.setScale(f);
        }
        mbutton.setRotDiff(0.2617993877991494); // pi/12
        mbutton.setMol(mol);
        mbutton.setPainter(mpainter);
        mbutton.repaint();
      }
      if (hasStatusBar) {
        getStatusBar().update();
      }
    }
  }














///////////////////////////////////////////////////////////////////////////////////////////////
//
//  MouseListener implementation
//
//
  
  public void mouseEntered(MouseEvent mev) {}

  public void mouseExited(MouseEvent mev) {}


  public void mouseClicked(MouseEvent mev) {}

  
  /**
   * A press on an enabled panel takes focus within the window.
   */
  public void mousePressed(MouseEvent mev) {
    if (!isEnabled())
      return;
		synchronized (getMolPanelLock()) {
    	requestFocusInWindow();
		}
  }

  
  public void mouseReleased(MouseEvent mev) {}

  

////////////////////////////////////////////////////////////////////////////////////////////


  void changeDim() {
    // From 2D it sets the molecule to 3D at once. From 3D it cleans in 2D, first asking for
    // consent if any atom has a non-zero z coordinate.
    Molecule m = getEditor().getMol();
    if (getCleanDim() == 2) {
      m.setDim(3);
      setCleanDim(3);
    } else {

      MoleculeGraph mg = m.getGraphUnion();
      boolean is3d = false;
      for (int i = 0; i < mg.getAtomCount() && !is3d; i++) {
        if (mg.getAtom(i).getZ() != 0.0)
          is3d = true;
      }

      if (is3d) {
        int answer = JOptionPane.showConfirmDialog(this, "Switching to 2D mode is only possible after cleaning the molecule in 2D.\n" +
                "Do you want to clean it?", "Clean in 2D?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) {
          return;
        }
        doClean(2);
      } else {
        doClean(2);
      }
    }
  }



/**
 * @return true: detached from parent
 */
public boolean getWinmode()
{
    // With a frame, the panel is detached while it is the frame's content. Without one, it counts
    // as detached when there is no applet.
    if (mframe != null) {
        return mframe.getContentPane() == this;
    } else {
        return applet == null;
    }
}


public void setWinmode(boolean w)
{
  setWinmode(w, false);
}


/**
 * Switches between the detached window and the docked or embedded state, fires "winmode",
 * autoscales if enabled, and ends by transferring the molecule to the provider. forceTransfer
 * skips the confirmation.
 */
private void setWinmode(boolean w, boolean forceTransfer) {
    synchronized (getMolPanelLock()) {
        Boolean oldwinmode;

        if (mframe != null) {
            oldwinmode = new Boolean(mframe.getContentPane() == this);
        } else {
            oldwinmode = new Boolean(applet == null);
        }

        // Only applets and embedded sketchers track the detached flag.
        if (applet != null || mvindex >= 0) {
            setDetached(w);
        }

        if (w) {
            if (applet != null) {
                setButtonmode(true);
                makeMyFrame();
                if (mbutton != null) {
                    mbutton.setSelected(true);
                }
                applet.validate();
                setScrollbars();
            }
            setCloseEnabled(true);
        } else {
            setPeriodicSystemVisible(false);
            if (applet != null) {
                sketchCanvas.setPrefsize(sketchCanvas.getSize());
                if (mbutton != null) {
                    mbutton.setSelected(false);
                }
            }
            // An embedded sketcher stops and passes its document, index and changed flag to the
            // parent panel through "removeSketch". A stand-alone one hides its frame.
            if (mvindex >= 0) {
                startstop(true);
                assert moleculeProvider != null;
                getParentMolPanel().callback("removeSketch", new Object[]{
                        sketchCanvas.getMol().getDocument(),
                        new Integer(mvindex),
                        new Boolean(sketchCanvas.getEditor().hasChanged()),
                });
            } else if (mframe != null) {
                hideWindow(mframe);
            }
            setCloseEnabled(applet == null);
        }

        changeListeners.firePropertyChange("winmode", oldwinmode, new Boolean(w));

        if (autoScale) {
            autoScale();
        }

        transfer(forceTransfer);
    }
}


/**
 * With a provider, hands over the molecule unless the user declines. A declined transfer sends
 * null, so the provider knows the edit was dropped.
 */
private void transfer(boolean forceTransfer) {
    if (moleculeProvider != null) {
        if (forceTransfer || !isTransferCanceled()) {
            if (!transferSelection) {
                getEditor().unselect();
            }
            boolean hasChanged = sketchCanvas.getEditor().hasChanged();
            // The provider's selection is overwritten when the sketch changed or transferSelection
            // is set.
            boolean overWriteSelection = hasChanged || transferSelection;
            moleculeProvider.setMolecule(mvindex, sketchCanvas.getMol(), overWriteSelection);
        } else {
            moleculeProvider.setMolecule(mvindex, null, false);
        }
    }
}


/**
 * Asks for confirmation only when the transfer dialog is enabled and the editor has unsaved
 * changes. An unchanged sketch is never cancelled. The transfer is cancelled only when the dialog
 * returns No.
 */
private boolean isTransferCanceled() {
    boolean result = false;
    if (showTransferDialog) {
        if (sketchCanvas.getEditor().hasChanged()) {
            result = true;
            int button = showConfirmTransferDialog();
            if (button != JOptionPane.NO_OPTION) {
                result = false;
            }
        }
        // if hasn't changed then leave it false
    }
    return result;
}


/**
 * A list of arguments for the load/save dialog.
 * @param filename preselected file name, null means none
 * @param format the format
 * @param browseMode the browse mode
 * @param mol included only if browseMode starts with "save"
 */
public Object[] getLoadSaveArgs(File filename, String format, String browseMode, Molecule mol) {
    return new Object[] {filename, format, browseMode, browseMode.startsWith("save")?mol:null};
}


/**
 * Lets the base class handle the loader first. Otherwise it waits for the loader's second run,
 * ignores abbreviation group ids, rebuilds abbreviations for id 66048, and passes any other id to
 * molLoaded, then clears the loader.
 */
public boolean molLoaderFinished(MolLoader loader) {
  boolean performLast = loader.isSecondRun();
  if(super.molLoaderFinished(loader))return true;
  if(!performLast)return false;
  long id = loader.getId();
  // abbreviated group loader ids
  if(     id >= 196608L &&
          id <  262144L)return false; 
  
  boolean setMolButtonAndHistory = false;
  Molecule[] mols = loader.getMols();

  // abbreviations loader id
  if(id == 66048L){
      String agString = loader.getAbbrevGroups();
      if(agString != null){
          this.abbrevGroups = new AbbrevGroupCollection(agString);
          initAbbrevGroups();
          initUserTemplates();
      }
  } else {
      molLoaded(mols, id);
      setMolButtonAndHistory = true;
  }
  loader.clear();

  //if there is a molLoaderFinishedJs, then it is executed after a molecule was loaded
  if(setMolButtonAndHistory && applet != null){
      final String action = molLoaderFinishedJs;
      if(molLoaderFinishedJs != null){
          new Thread(){
          public void run(){
              js(action);}
          }.start();
      }
  }
  return false;
}


/**
 * Answers module callbacks the base class does not handle. A loaded molecule from load/save goes
 * through molLoaded as id 0, a save marks exit as allowed, "getMol" returns a full copy with
 * groups not contracted, and a cleared key buffer repaints.
 */
public Object callback(String cmd, Object arg){
    Object rv = super.callback(cmd, arg);
    if(rv != null)return rv;
    if(cmd.equals("setFileFromLoadSave")){
        synchronized(getMolPanelLock()){
            Molecule mol = (Molecule)((CallbackIface)arg).callback("getMol", null);
            if(mol != null)molLoaded(new Molecule[]{mol}, 0L);
        }
        return null;
    } else if(cmd.equals("savePerformed")){
        isSavedBeforeExit = true;
        getEditor().savePerformed();
        if(hasStatusBar)getStatusBar().update();
        return null;
    } else if(cmd.equals("getMol")){
        Molecule mol = getMol().cloneMoleculeWithDocument();
        mol.setGUIContracted(false);
        return mol;
    } else if(cmd.equals("getSketchPanel")){
        return this;
    } else if(cmd.equals("keyBufferCleared")){
        repaint();
        return null;
    }
    return null;
}


/**
 * Replaces the user slot at index with the given molecules and rebuilds the merged collection.
 * Index must be within 0 to 127.
 */
public void setUsrAbbrevGroups(int index, Molecule[] mols){
    AbbrevGroupCollection ag = new AbbrevGroupCollection(mols);
    usrAbbrevGroups[index] = ag;
    initAbbrevGroups();
}


  /**
   * Ignores loads before the panel has children. Each loaded molecule gets the painter background
   * for any set colour that is not set, then the id chooses the use: 0 replaces the sketch, 131072
   * makes the first molecule the current tool, and 131073 does the same with bond length
   * correction.
   */
  public void molLoaded(Molecule[] mols, long id) {
      if(getComponentCount() == 0)
          return;
      Molecule mol = mols != null && mols.length > 0 ? mols[0] : null; 
      super.molLoaded(mols, id);
      //Atomsets and bondsets may be set with a color, if it's not set then it is set as the background.
      for(int i = 0; mols != null && i < mols.length; i++){
          Molecule m = mols[i];
          if(m == null)continue;
          MolPainter p = getCanvas().getPainter();
          Color bg = p != null ? p.getBackground() : getMolbg();
          painterCommon.fillUnsetSetPaletteInDoc(m, bg);
      }
      if(id == 0L){
          setMol(mol, true);
          if(    (mol instanceof RgMoleculeGraphIface) &&
                 ((RgMoleculeGraphIface)mol).getRgroupCount() > 0){
              // off the event thread setMol queues the molecule: the zoom is queued after it
              Runnable zoom = new Runnable() {
                  public void run() {
                      zoomToScaffold();
                      setScale(28.0);
                      setScrollbars(true, false);
                      getEditor().unhistorize();
                      getEditor().historizeAfterZoom(false, new MoleculeGraph[]{((RgMoleculeGraphIface)mol).getRootG()});
                  }
              };
              if (SwingUtilities.isEventDispatchThread()) {
                  zoom.run();
              } else {
                  SwingUtilities.invokeLater(zoom);
              }
          }
      }
      else if(id == 131072L){
          setSketchMode(getEditor().createSM(mol, true, this), false, false, false, true);
      }
      else if(id == 131073L){
          setSketchMode(getEditor().createSM(mol, true, this), true, false, false, true);
      }
      if(getMol() != null && !isValenceCheckEnabledParameter)getMol().setValenceCheckEnabled(false);
  }


  public void updateMol(int index, Molecule mol){
      setMol(mol, false);
  }


/**
 * Creates the frame once and gives the dock handler its root pane. Each call moves this panel into
 * the frame, fires "winmode", packs, and shows it.
 */
public void makeMyFrame()
{
  if(mframe == null){
      mframe=new JFrame();
      mframe.setTitle("MarvinSketch");
      mframe.getContentPane().setLayout(new GridLayout(1,1));
      mframe.addWindowListener(this);
      getDockHandler().setRootPane(mframe.getRootPane());
  }

  setDetached(true);
  
  boolean oldWinmode = getWinmode();
  mframe.setContentPane(this);
  if(changeListeners != null)changeListeners.firePropertyChange("winmode", oldWinmode, getWinmode());

  mframe.pack();

  //setcursor
  initCursor();
  
  showWindow(mframe);
}


  /**
   * An "ancestor" change on the button resizes it to its parent and refits the thumbnail.
   * "chiralitySupport" sets the R/S mode on the editor and the button painter, and a terminal bond
   * style updates delete behaviour.
   */
  public void propertyChange(PropertyChangeEvent event){
      super.propertyChange(event);
      String propname = event.getPropertyName();
      Object newval = event.getNewValue();
      Object source = event.getSource();
      Component comp = source instanceof Component ? (Component)source : null;
      if(propname.equals("ancestor")){//set mbutton size
          Container parent = comp.getParent();
          if(parent == null)return;
          if(comp == mbutton){
              synchronized(getMolPanelLock()){
                  Dimension dim = parent.getSize();
                  mbutton.setReqSize(dim);
                  mbuttonfit();
                  parent.validate();
              }
          }
      } else if (propname.equals("chiralitySupport")) {
          // Matches the value against RS_OPTIONS from the last option down. Otherwise it tries the
          // value as a number, and a non-number leaves chirality unchanged.
          int rsMode = -1;
          for (int i = RS_OPTIONS.length - 1; i >= 0 && rsMode == -1; i--) {
              if (RS_OPTIONS[i].equals(newval)) {
                  rsMode = i;
              }
          }
          if (rsMode == -1) {
              try {
                  rsMode = new Integer(newval.toString());
              } catch (NumberFormatException e) {
                  return;
              }
          }          
          sketchCanvas.getEditor().setChiralitySupport(rsMode);
          MolPainter pnt = this.mpainter;
          if( pnt != null ) {
              pnt.getCommon().setChiralitySupport(rsMode);
             }          
      } else if (propname.equals("terminalBondDeletionStyle")) {
          getEditor().setDeleteRemovesTerminalAtoms(newval.equals("withAtom"));
      }
}


//ComponentListener implementation
  public void componentResized(ComponentEvent evt){
    if(evt.getSource() == sketchCanvas){
      if (sketchCanvas.getMol() != null) {
        updateNameBox();
      }
      setScrollbars(true);
    }
  }


  public void componentShown(ComponentEvent evt){
    if(evt.getSource() == sketchCanvas){
      setScrollbars(true);
    }
  }



  public void componentHidden(ComponentEvent evt){
  }

  public void componentMoved(ComponentEvent evt) {
  }


//getters and setters//

  public MolButton getMButton() {
    return mbutton;
  }


  public int getMVIndex(){
    return mvindex;
  }


  /**
   * A molecule with a document supplies its main molecule via cloneMainMolecule; one without a
   * document uses cloneMolecule. Null becomes an empty Molecule. A copy without coordinates is
   * cleaned as a file's molecules are.
   */
  public void setMol(Molecule mol, boolean setButtons){
      Molecule mol2;
      if(mol != null){
          MDocument doc = mol.getDocument();
          mol2 = doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule();
          prepareMol(mol2);
      } else mol2 = new Molecule();
      if(mol2 != null && !isValenceCheckEnabledParameter)mol2.setValenceCheckEnabled(false);
      final Molecule m = mol2;
      // The canvas is changed only on the event thread, so calls from loader threads are queued
      // there.
      if(SwingUtilities.isEventDispatchThread())
          setMolInAwtThread(m);
      else {
          SwingUtilities.invokeLater(new Runnable(){
              public void run(){
                  setMolInAwtThread(m);
              }
          });
      }
  }


  /**
   * Clears the scroll position so the view centers on the new molecule, takes its dimension as the
   * clean dimension, and refreshes controls and the button. It autoscales if enabled and, in
   * multi-page mode, selects and fits the first page.
   */
  private void setMolInAwtThread(Molecule mol){
      scrlpos = false;
      setCleanDim(mol.getDim());
      sketchCanvas.setMol(mol);
      updateControls();
      mbuttonfit();
      if (getAutoScale()) {
          autoScale();
      }
      MolEditor pag = getEditor();
      if(pag != null && pag.isMultipageEnabled()){
              pag.getDocument().getPageSettings().setSelectedPage(0);
              fitPage(pag.getDocument().getPageSettings());
      }
  }


  /**
   * A null or blank name loads an empty sketch through molLoaded. Otherwise the name is loaded
   * asynchronously as id 0.
   */
  public void setMol(String name, String format) {
    if(name == null || name.trim().length() == 0){
          molLoaded(null, 0L);
    } else {
        startLoader(name, format, 0L, false);
    }
  }


  public void setMol(File f, String format) {
        openMolfile(f, format);
  }


  public Molecule getMol () {
    return sketchCanvas.getMol();
  }


    /**
     * On a real change, the outgoing dimension's background and rendering are saved as its
     * defaults, and the new dimension's defaults are applied. For example, 2 to 3 stores the 2D
     * colour and loads the 3D one.
     */
    public void setCleanDim(int dim){
        int oldDim = getCleanDim();
        if(dim != oldDim){
            super.setCleanDim(dim);
            setDefaultMolbg(getMolbg(), oldDim);
            setMolbg(getDefaultMolbg(dim));
            setDefaultRendering(getRendering(), oldDim);
            setRendering(getDefaultRendering(dim));
            if(hasStatusBar) getStatusBar().setDim(dim);
        }
    }


    /**
     * This panel holds one document, at index 0, so other indexes return null and getMolCount
     * returns 1.
     */
    public MDocument getDocument(int idx){
        if(idx == 0) return sketchCanvas.getMol().getDocument();
        return null;
    }

    
    public void repaintMolComponent(int idx){
        if(idx == 0) {
            sketchCanvas.repaint();
            mbuttonfit();
        }
    }

    
    public int getMolCount(){
        return 1;
    }


  public Molecule getPiece() {
    return sketchCanvas.getPiece();
  }


  public Object getObjectAtPointer(){
      return sketchCanvas.getEditor().getObjectAtPointer();
  }


/**
 * Propagates the options to the shared painter settings and the button painter, refits the button,
 * and repaints the canvas.
 */
public void setDispopts(int opts, boolean calchl, boolean editor) {
  super.setDispopts(opts, calchl, editor);
  painterCommon.setDispopts(opts);
  if (mpainter != null) {
    MolPainterCommon common = mpainter.getCommon();
    if(common != null) common.setDispopts(opts);
  }
  mbuttonfit();
  if (sketchCanvas != null) {
    sketchCanvas.repaint();
  }
}


    public void setColorScheme(String s) {
        super.setColorScheme(s);
        userSettings.setSketchColorScheme(s);
    }


  /**
   * Turning autoscale on rescales immediately.
   */
  public void setAutoScale(boolean scale1) {
    synchronized (getMolPanelLock()) {
      super.setAutoScale(scale1);

      if (scale1) {
        autoScale();
      }
    }
  }


  /**
   * Atom size and bond spacing both change the drawn bounds, so the scrollbars are rebuilt after
   * each.
   */
  public void setAtomsize(double size){
      synchronized(getMolPanelLock()){
          super.setAtomsize(size);
          sketchCanvas.setAtomAndBondSizes(size, getBondSpacing());
          setScrollbars();
      }
  }


  public void setBondSpacing(double spacing){
      synchronized(getMolPanelLock()){
          super.setBondSpacing( spacing);
          sketchCanvas.setAtomAndBondSizes(getUserSettings().getAtomSize(), spacing);
          setScrollbars();
      }
  }

  
  /**
   * Both the button painter and the editor painter reset their fonts to pick up the new base font.
   */
  public void setAtomFont(Font baseFont){
      synchronized(getMolPanelLock()){
          super.setAtomFont(baseFont);
          if(mpainter != null){
              mpainter.getCommon().setBaseFont(baseFont);
              mpainter.resetFonts();
          }
          MolEditor pag = getEditor();
          pag.getPainter().resetFonts();
      }
  }


  public double getScale() {
    return sketchScale;
  }


  /**
   * Stores the scale, publishes it as the "scale" property and event, and also writes it to the
   * user settings as imageScale.
   */
  public void setScale(double scale) {
    Double oldmagn = new Double(sketchScale);
    sketchScale = scale;
    changeProperty("scale", String.valueOf(scale));
    changeListeners.firePropertyChange("scale", oldmagn, new Double(scale));
    userSettings.setProperty("imageScale", String.valueOf(scale), false);
  }


  /**
   * Magnification is relative to scale 28, so 2 gives 56. A change recenters the view.
   */
  public void setMagnification(double magn) {
        double scale = magn * 28.0;

    if (scale != getScale()) {
      setScale(scale);
      scrlpos = false;
      setScrollbars();
    }
  }


  public double getStickdst() {
    return sketchCanvas.getEditor().getStickdst();
  }


  public void setStickdst(double value) {
    MolEditor pag = sketchCanvas.getEditor();
    // The old value is read before the edit so the property event carries the change.
    Double olddouble = new Double(pag.getStickdst());
    // 13: stick distance attribute
    pag.edit(13,value);
    changeProperty("stickdst", String.valueOf(value));
    changeListeners.firePropertyChange("stickdst", olddouble, new Double(value));
    sketchCanvas.repaint();
  }


  public double getMergedst() {
        synchronized(getMolPanelLock()){
            return sketchCanvas.getEditor().getMergedst();
        }
  }


  public void setMergedst(double value) {
        synchronized(getMolPanelLock()){
            MolEditor pag = sketchCanvas.getEditor();
            Double olddouble = new Double(pag.getMergedst());
            // 12: merge distance attribute
            pag.edit(12, value);
            changeProperty("mergedst", String.valueOf(value));
            changeListeners.firePropertyChange("mergedst", olddouble, new Double(value));
            sketchCanvas.repaint();
        }
  }


  public int getUndo() {
    return sketchCanvas.getEditor().getUndo();
  }


  /**
   * Updates the editor's undo depth, publishes the "undo" property, and refreshes the controls.
   */
  public void setUndo(int value) {
        synchronized(getMolPanelLock()){
            MolEditor pag = sketchCanvas.getEditor();
            Integer oldint = new Integer(pag.getUndo());
            pag.setUndo(value);
            sketchCanvas.getEditor().setUndo(value);
            changeProperty("undo", String.valueOf(value));
            changeListeners.firePropertyChange("undo", oldint, new Integer(value));
            updateControls();
        }
  }


 public void clearHistory() {
        synchronized(getMolPanelLock()){
            sketchCanvas.getEditor().clearHistory();
        }
 }


  public void setHistory(History h) {
        synchronized(getMolPanelLock()){
            sketchCanvas.getEditor().setHistory(h);
        }
  }


  public History getHistory() {
            synchronized(getMolPanelLock()){
                return sketchCanvas.getEditor().getHistory();
            }
        }


  /**
   * Sets valence error visibility on the shared painter settings and in the base class.
   */
  public void setValenceErrorVisible(boolean visible) {
        synchronized(getMolPanelLock()){
            painterCommon.setValenceErrorVisible(visible);
            super.setValenceErrorVisible(visible);
        }
  }


  public void setMarvinViewVisible(boolean mcover) {
      beginHourglass();
      try{
          setMarvinViewVisible(mcover, getEditor().getDocument(), null, null);
      }
      catch(SecurityException ex){
          getErrorDisplay().firewallError(ex,  null);
      } finally{
          endHourglass();
      }
  }


  public void setBondDraggedAlong(boolean flag) {
      synchronized(getMolPanelLock()){
          sketchCanvas.getEditor().setBondDraggedAlong(flag);
          super.setBondDraggedAlong(flag);
      }
  }



  public boolean getReactionSupport() {
    return getEditor().isReactionSupported();
  }


  /**
   * Fires "reactionSupport" only when the value actually changes.
   */
  public void setReactionSupport(boolean value) {
    synchronized (getMolPanelLock()) {
      MolEditor pag = getEditor();
      boolean oldvalue = pag.isReactionSupported();
      Boolean oldbool = new Boolean(oldvalue);

      if (oldvalue != value) {
        Boolean bool = new Boolean(value);
        pag.setReactionSupported(value);
        changeListeners.firePropertyChange("reactionSupport", oldbool, bool);
      }
    }
  }


  public void setDebug(int level) {
    super.setDebug(level);
    DnD dnd = sketchDnD;
    if(dnd != null)dnd.setDebug(level);
  }


  /**
   * Applies the colour to every nested component except the canvas, which keeps the molecule
   * background.
   */
  public void setBackground(Color color) {
    synchronized (getMolPanelLock()) {
      super.setBackground(color);
      setBackgroundRecursively(this, color);
    }
  }


    /**
     * Uses the editor painter's background once a painter exists, and the panel's own background
     * before that.
     */
    public Color getMolbg() {
        return (getEditor().getPainter() == null) ?
            super.getBackground() : getEditor().getPainter().getBackground();
    }

 

    public void setMolbg(Color color) {
        if(getEditor().getPainter() != null)
            getEditor().getPainter().setBackground(color);
        super.setBackground(color);
    }


    protected void setMarvinCursor(Cursor cursor) {
        if (this.sketchCanvas != null) {
            this.sketchCanvas.setCursor(cursor);
        }
    }


    /**
     * A null colour switches the atom set to colour mode 2, the background. Otherwise the RGB
     * value is stored in the document.
     */
    public void setAtomSetColor(int index, Color color) {
        MDocument doc = getMol().getDocument();
        if(doc != null) {
            if (color == null) { // set this as background (color mode 2)
                doc.setAtomSetColorMode(index, 2);
            } else {
                doc.setAtomSetRGB(index, color.getRGB());
            }
        }
        super.setAtomSetColor(index, color);
    }


    public void setBondSetColor(int index, Color color) {
        MDocument doc = getMol().getDocument();
        if(doc != null) {
            if (color == null) { // set this as background (color mode 2)
                doc.setBondSetColorMode(index, 2);
            } else {
                doc.setBondSetRGB(index, color.getRGB());
            }
        }
        super.setBondSetColor(index, color);
    }


    /**
     * Walks children from last to first and descends into every container.
     */
    private static void setBackgroundRecursively(Container cont, Color color) {
        for (int i = cont.getComponentCount() - 1; i >= 0; i--) {
            Component cur = cont.getComponent(i);
            if (!(cur instanceof SketchCanvas)) {
                cur.setBackground(color);
            }
            if (cur instanceof Container) {
                setBackgroundRecursively((Container) cur, color);
            }
        }
    }


    public void addRecentFileToUserSettings(File file){
        if(file != null)userSettings.addToSketchRecentFileList(file);
    }


    /**
     * A file path is reduced to its parent directory before it is stored as the save directory.
     */
    public void setSaveCwdToUserSettings(File file){
        if(file != null){
            if(file.isFile()) file = file.getParentFile();
            userSettings.setSketchSaveWorkingDir(file.getAbsolutePath());
        }
    }


    @Override
    public void setLoadCwdToUserSettings(File file) {
        if (file != null) {
            if (file.isFile()) {
                file = file.getParentFile();
            }
            userSettings.setSketchLoadWorkingDir(file.getAbsolutePath());
        }
    }


    @Override
    public File getLoadCwdFromUserSettings() {
        return userSettings.getSketchLoadWorkingDir();
    }


    @Override
    public File getSaveCwdFromUserSettings() {
        return userSettings.getSketchSaveWorkingDir();
    }


    @Override
    protected String getDefaultColorSchemePropertyName() {
        return "sketchColorScheme";
    }


    @Override
    public String getDefaultColorScheme() {
        return getUserSettings().getSketchColorScheme();
    }


    @Override
    public void setDefaultColorScheme(String csch) {
        setSketchColorScheme(csch);
    }


    /**
     * Returns the molbg color for the current clean dimension
     */
    @Override
    public Color getDefaultMolbg() {
        // Picks the stored 3D background for dimension 3 and the 2D one otherwise. It returns null
        // when there are no user settings.
        return getDefaultMolbg(getCleanDim());
    }


    /**
     * Returns the sketch3d molbg color for dimension 3, the sketch2d one otherwise
     */
    private Color getDefaultMolbg(int cleanDim) {
        UserSettings us = getUserSettings();
        if (us != null) {
            return cleanDim == 3 ? us.getSketchMolbg3d() : us.getSketchMolbg2d();
        } else {
            return null;
        }
    }


    @Override
    public void setDefaultMolbg(Color molbg) {
        setDefaultMolbg(molbg, getCleanDim());
    }


    /**
     * Dimension 0 writes the colour to both the 2D and 3D defaults.
     */
    private void setDefaultMolbg(Color molbg, int cleanDim) {
        UserSettings us = getUserSettings();
        if ((cleanDim == 3) || (cleanDim == 0)) {
            us.setSketchMolbg3d(molbg);
        }
        if ((cleanDim == 2) || (cleanDim == 0)) {
            us.setSketchMolbg2d(molbg);
        }
    }


    @Override
    public String getDefaultAnyBond() {
        return getUserSettings().getSketchAnyBond();
    }


    @Override
    public String getDefaultAnyBondPropertyName() {
        return "sketchAnyBond";
    }


    @Override
    public String getCarbonVisibility() {
        return painterCommon.getCarbonVisibility();
    }


    /**
     * Repaints only if the carbon visibility changed the display options. The setting is always
     * stored in the user settings.
     */
    @Override
    public void setCarbonVisibility(String carbonVisibility) {
        int od = painterCommon.getDispopts();
        painterCommon.setCarbonVisibility(carbonVisibility);
        if (fireDispoptsChange(od)) {
            repaintMols();
        }
        userSettings.setSketchCarbonVisibility(carbonVisibility);
    }


    @Override
    public String getLigandOrderVisibility() {
        return painterCommon.getLigandOrderVisibility();
    }


    @Override
    public void setLigandOrderVisibility(String ligandOrderVisibility) {
        synchronized (getMolPanelLock()) {
            painterCommon.setLigandOrderVisibility(ligandOrderVisibility);
            userSettings.setSketchLigandOrderVisibility(ligandOrderVisibility);
        }
    }


    @Override
    public String getDefaultCarbonVisibilityPropertyName() {
        return "sketchCarbonVisibility";
    }


    @Override
    public String getDefaultLigandOrderVisibilityPropertyName() {
        return "sketchLigandOrderVisibility";
    }

    
    @Override
    public Color getAtomSetColor(int set) {
        return painterCommon.getAtomSetColor(set, null, getCanvas().getPainter().getColors());
    }


    @Override
    public String getDefaultRendering() {
        return getDefaultRendering(getCleanDim());
    }


    /**
     * Uses the 3D rendering default for dimension 3 and the 2D default otherwise.
     */
    private String getDefaultRendering(int cleanDim) {
        UserSettings us = getUserSettings();
        if (cleanDim == 3) {
            return us.getSketchRendering3d();
        } else {
            return us.getSketchRendering2d();
        }
    }


    @Override
    public void setDefaultRendering(String render) {
        setDefaultRendering(render, getCleanDim());
    }


    /**
     * Dimension 0 writes the style to both the 2D and 3D defaults.
     */
    private void setDefaultRendering(String render, int cleanDim) {
        UserSettings us = getUserSettings();
        if (cleanDim == 3 || cleanDim == 0) {
            us.setSketchRendering3d(render);
        }
        if (cleanDim == 2 || cleanDim == 0) {
            us.setSketchRendering2d(render);
        }
    }


    @Override
    public void setDefaultNavmode(String m) {
        //ignore
    }



    @Override
    public String getDefaultRenderingPropertyName() {
        // The property name follows the current clean dimension.
        return getCleanDim() == 3 ? "sketchRendering3d" : "sketchRendering2d";
    }


    @Override
    protected String getDefaultImplicitHPropertyName() {
        return "sketchImplicitH";
    }


    @Override
    public String getDefaultImplicitH() {
        return getUserSettings().getSketchImplicitH();
    }


    @Override
    public void setDefaultImplicitH(String implicitH) {
        setSketchImplicitH(implicitH);
    }


    /**
     * Notifies listeners, refreshes the pages menu, and switches to text editing while a text box
     * has focus, or back to molecule editing otherwise.
     */
    void updateSketcherMenus() {
        fireChangeEvent();
        updatePagesMenu();
        if (sketchCanvas.getEditor().getFocusedMTextBox() != null) {
            // text editing mode
            setEditorMode(1);
        } else {
            // molecule editing mode
            setEditorMode(0);
        }
        
    }

    
    /**
     * Mode 1 loads the text box editor once and points it at the focused box. When the active
     * editor changes, the old one ends editing before the new one begins.
     */
    private void setEditorMode(int mode) {
        MObjectEditor toUnset = objectEditor;
        MObjectEditor toSet = null;
        if(mode == 1) {
            MolEditor editor = getEditor();
            if(textBoxEditor == null) {
                MObjectEditor e  = (MObjectEditor)MarvinModule.load("sketch.swing.MTextBoxEditor", this);
                e.init(this);
                textBoxEditor = e;
                sketchKeyBindings.setTextBoxEditor(textBoxEditor);
            }
            toSet = textBoxEditor;
            MTextBox box = editor.getFocusedMTextBox();
            textBoxEditor.setMObject(box);
        }
        
        if(toUnset != toSet) {
            if(toUnset != null) {
                toUnset.endEditing();
            }
            if(toSet != null) {
                toSet.beginEditing();
            }
        }
        objectEditor = toSet;
    }

    
    public TextEditor getTextEditor() {
        if(textBoxEditor != null && textBoxEditor instanceof TextEditor) {
            return (TextEditor)textBoxEditor;
        }
        return null;
    }


    /**
     * A 3D molecule moves the panel to 3D. Menus are refreshed, and the periodic system releases
     * its buttons when the current piece is a bond.
     */
    public void updateControls() {
        MolEditor editor = sketchCanvas.getEditor();
        int dim = editor.getMolDim();
        if (dim == 3) {
            setCleanDim(dim);
        }

        updateSketcherMenus();

        synchronized (getMolPanelLock()) {
            Molecule mol = editor.getPiece();
            if ((mol != null) && mol.isBond() && (periodicSystemDialog != null)) {
                periodicSystemDialog.releaseAll();
            }
        }
        mbuttonfit();
    }


    @Override
    protected void clean(int mask) {
        sketchCanvas.clean(getCleanDim());

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    clean0();
                }
            });
        }
        else {
            clean0();
        }
    }


    /**
     * The scroll position is kept only when a partial selection was cleaned. Otherwise the view
     * recenters.
     */
    private void clean0() {
        MolEditor editor = getEditor();
        scrlpos = editor.hasSelection() && !editor.isAllSelected();
        setScrollbars(true);
        mbuttonfit();
    }

    
    /**
     * After a successful regeneration the molecule is passed to edit 0.
     */
    @Override
    protected boolean regenBonds(int mask) {
        boolean result = super.regenBonds(mask);
        if (result) {
            MolEditor editor = getEditor();
            editor.edit(0, editor.getMol());
        }
        return result;
    }


    /**
     * Update the cursor of this object to the defined cursor
     */
    @Override
    protected void initCursor() {
        // Applies the cursor to both the panel and the applet.
        synchronized (getMolPanelLock()) {
            super.initCursor(this);
            super.initCursor(applet);
        }
    }


    @Override
    protected void repaintMols() {
        if (sketchCanvas != null) {
            sketchCanvas.repaint();
        }
    }

    
    public boolean canRemoveAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(false);
    }

    
    public boolean canSetAbsChiral() {
        return sketchCanvas.getEditor().canSetAbsStereo(true);
    }


    /**
     * Activates/deactivates the detached mode.
     */
    private void setDetached(boolean detach) {
        // Does nothing when the flag already matches, so "detachMode" fires only on a real change.
        synchronized (getMolPanelLock()) {
            if (isDetached() == detach) {
                return;
            }
            detached = detach;
            setDetached0(detached);
        }
    }


    /**
     * Fires "detachMode" with the opposite value as old, without checking the current field.
     */
    private void setDetached0(boolean det) {
        synchronized (getMolPanelLock()) {
            Boolean old = new Boolean(!det);
            Boolean now = new Boolean(det);
            changeListeners.firePropertyChange("detachMode", old, now);
        }
    }


    public JToolBar getToolbar(String tbname) {
        return dockPane.getToolBar(tbname);
    }

    
    public String[] getToolbarIDs() {
        return dockPane.getToolBarNames();
    }

    
    
    public boolean isToolbarVisible(String tbname) {
        return dockPane.isToolBarVisible(tbname);
    }


    /**
     * Docks or hides one toolbar, then recomputes the combined flag if it now differs from vis.
     */
    public void setToolbarVisible(String tbname, boolean vis) {
        if(vis) {
            dockPane.dockToolBar(tbname);
        }
        else {
            dockPane.hideToolBar(tbname);
        }
        if(isToolbarVisible() != vis) {
            updateToolbarVisibility();
        }
    }

    
    private void updateToolbarVisibility() {
        boolean old = toolbarVisible; 
        toolbarVisible = hasVisibleToolbar();
        changeListeners.firePropertyChange("toolbarVisible", old, isToolbarVisible());
    }

    
    /**
     * returns if any of the toolbars is visible
     */
    private boolean hasVisibleToolbar() {
        String[] ttid = dockPane.getToolBarNames();
        for(int i = 0; i< ttid.length;i++) {
            if(dockPane.isToolBarVisible(ttid[i])) {
                return true;
            }
        }
        return false;
    }

    
    /**
     * returns if any of the toolbars are visible
     */
    public boolean isToolbarVisible() {
        return toolbarVisible;
    }


    /**
     * changes the visibility of the toolbars in the sketcher.
     */
    public void setToolbarVisible(boolean vis) {
        // The field is set before the per-toolbar loop, so each per-toolbar call sees a matching
        // flag and fires nothing; only one "toolbarVisible" event results.
        if(vis == isToolbarVisible()) {
            return;
        }
        boolean oldvis = isToolbarVisible();
        toolbarVisible = vis;
        setToolbarVisibleImpl(vis);
        changeListeners.firePropertyChange("toolbarVisible", oldvis, isToolbarVisible());
    }

    
    private void setToolbarVisibleImpl(boolean vis) {
        if (dockPane == null) {
            return;
        }
        String[] tbIDs = dockPane.getToolBarNames();
        for (int i = 0; i < tbIDs.length; i++) {
            setToolbarVisible(tbIDs[i], vis);
        }
    }


    /**
     * Turns on-off the button mode mode
     */
    private void setButtonmode(boolean bon) {
        // Applets only, and not embedded sketchers. On, the button becomes the applet's content,
        // with the button menu bar when configured. Off, the panel returns and takes focus, and
        // the dock handler gets back the original root pane.
        synchronized (getMolPanelLock()) {
            if (getMVIndex() >= 0 || applet == null) {
                return;
            }

            if (bon) {
                Molecule mol = sketchCanvas.getMol();
                MolButton mbut = mbutton;
                Dimension ds = MolButton.paintSize(applet.getContentPane().getSize());
                if (mbut == null) {
                    mbut = new MolButton(null, 1);
                    mbutton = mbut;
                    mbut.setStyle(2);
                    mbut.addMouseListener((MouseListener) applet);
                    mbut.setToolTipText("Click to show/hide sketcher window");
                    mbut.setBackground(getBackground());
                    mbut.setReqSize(ds);
                }
                if (mpainter == null) {
                    createMButtonPainter(mol, ds);
                }
                mbut.setMol(mol);
                mbut.setPainter(mpainter);
                applet.setContentPane(mbut);
                // The applet's menu bar is removed in button mode unless both menubar options are
                // on.
                if (!hasmenubar || !hasbuttonmenubar) {
                    applet.setJMenuBar(null);
                }
                mbuttonfit();   /* Ensure the button is nicely painted */
            } else {
                applet.setContentPane(this);
                applet.requestFocusInWindow();
            }
            if(bon) {
                if (hasmenubar) {
                    setMenuBar(applet.getRootPane(), getViewButtonMenuBar());
                    if (mframe != null) {
                        JRootPane rp = mframe.getRootPane();
                        getDockHandler().setRootPane(rp);
                    }
                }
            }
            else {
                getDockHandler().setRootPane(rootPane);
            }
            applet.validate();
        }
    }


    /**
     * Common implementation for cut, copy and paste operations.
     * @param cmd 0 pastes; other codes copy the selection (2 as SMILES,
     *            4 through a dialog), 3 also deletes it
     */
    private void clipboardOp(int cmd) { 
        // Runs under the panel lock. A SecurityException from the clipboard is printed and
        // reported.
        synchronized (getMolPanelLock()) {
            MolEditor editor = getEditor();
            try {
                if (cmd == 0) {
                    Molecule mol = getMClipboardMol();
                    if (mol != null) {
                        Molecule mdrawn = sketchCanvas.getMol();
                        boolean empty = true;
                        if (mdrawn != null) {
                            if (mdrawn.getDocument() != null) {
                                empty = editor.isEmpty();
                            } else {
                                empty = mdrawn.isEmpty();
                            }
                        }
                        // Pasting into an empty sketch uses id 0, replacing it. Pasting into a
                        // non-empty one uses 131073, which molLoaded turns into a placing tool
                        // with bond length correction.
                        int flags = empty ? 0 : 131073;
                        // When both are documents and the target is empty, the colour sets of the
                        // pasted document are merged with the current ones and copied over.
                        if (mol.getDocument() != null && mdrawn != null &&
                            mdrawn.getDocument() != null && empty) {
                            
                            ColorSetUtil.mergeSets(mol.getDocument(), mdrawn.getDocument());
                            mol.getDocument().cloneSets(mdrawn.getDocument());
                        }

                        prepareMol(mol);

                        Molecule[] mols = new Molecule[1];
                        mols[0] = mol;

                        molLoaded(mols, flags);
                        sketchCanvas.getEditor().setDocumentEdited();
                    }
                } else {
                    MolEditor m = editor;
                    Molecule mol = m.getMolSelection();
                    MolPainter p = m.getPainter();

                    // The selection is rotated by the painter's rotation before export, so the
                    // clipboard gets the coordinates as drawn.
                    mol.transform(p.getRTransformRef());
                    String type = "default";
                    if (cmd == 2) {
                        type = "smiles";
                    } else if (cmd == 4) {
                        type = "dialog";
                    }

                    setMClipboardMol(mol.getDocument(), p, type);
                    if (cmd == 3) {
                        sketchCanvas.delSel();
                    }
                    sketchCanvas.reset();

                    mbuttonfit();
                }

            } catch (SecurityException ex) {
                ex.printStackTrace();
                getErrorDisplay().firewallError(ex, null);
            }
        }
    }


    /**
     * Creates the handler once, with actions ACTION_COPY and ACTION_MOVE. On a 1.1 Java version it
     * stays null.
     */
    private DnD getDnD() {
        synchronized (getMolPanelLock()) {
            if ((sketchDnD == null) && !System.getProperty("java.version").startsWith("1.1")) {
                sketchDnD = new DnD("sketch.swing.SketchDnD", sketchCanvas, this, this,
                                    3,
                                    "ACTION_COPY | ACTION_MOVE",
                                    getDebug());
            }
            return sketchDnD;
        }
    }


    public SketchCanvas getCanvas() {
        return sketchCanvas;
    }


    public MolEditor getEditor() {
        return sketchCanvas.getEditor();
    }


    /**
     * A path starting with "/" is first looked up as a class path resource, otherwise the name is
     * used as given. Loader id 66048 routes the result to the abbreviation branch of
     * molLoaderFinished.
     */
    private void startLoadingAbbreviations() {
        synchronized (getMolPanelLock()) {
            if (abbrevGroupsFile != null) {
                // the default file is a resource of the program, found on its class path
                java.net.URL res = abbrevGroupsFile.startsWith("/") ? getClass().getResource(abbrevGroupsFile) : null;
                startLoader(res != null ? res.toString() : abbrevGroupsFile, null, 66048L, false);
            }
        }
    }

    
    /**
     * Does nothing without a root pane or with menus off. Listeners are notified and colours
     * applied only if the bar actually changed.
     */
    private void setMenuBar(JRootPane top, JMenuBar menubar) {
        if (top == null || !hasmenubar) return;
        boolean changed = false;
        if (getMarvinMenuBar(top) != null) {
            changed = updateMarvinMenuBar(top, menubar);
        } else {
            if (top.getJMenuBar() != menubar) {
                top.setJMenuBar(menubar);
                changed = true;
            }
        }

        if (changed) {
            fireMenuBarChanged(menubar);
            top.validate();
            Color background = getBackground();
            Color foreground = getForeground();
            if (menubar != null) {
                setColors(menubar, background, foreground);
                menubar.repaint();
            }
        }
    }


    // called when menu bars are replaced
    protected void fireMenuBarChanged(JMenuBar menubar) {
        // Notifies every registered menu bar listener in order.
        for (int i=0; i<menuBarChangeListeners.size(); i++){
            menuBarChangeListeners.elementAt(i).menuBarChanged(menubar);
        }
    }


    protected JMenuBar getViewButtonMenuBar() {
        if (hasmenubar && hasbuttonmenubar && viewButtonMenuBar == null) {
            viewButtonMenuBar = createViewButtonMenuBar();
        }
        return viewButtonMenuBar;
    }


    protected JMenuBar createViewButtonMenuBar(){
        return guiModule.getViewButtonMenuBar();
    }


    @Override
    public void makeHelpMenu(Container menu, boolean pullDown,
            Object window) {
        guiModule.populateHelpMenu(menu);
    }


    /**
     * Docking back is allowed only in the two sketch applet classes and only when the applet is at
     * least 400 by 300.
     */
    private boolean canDockWindowSketcher() {
        if (applet != null && isInJMSketch() == true) {
            Dimension ms = applet.getSize();
            return (ms.width >= 400 &&
                    ms.height >= 300);
        }
        return false;
    }


    private boolean isInJMSketch() {            
        return applet != null && 
                (applet.getClass().getName().equals("beldetia.marvin.applet.JMSketch") ||
                 applet.getClass().getName().equals("beldetia.marvin.applet.JMSketchLaunch"));
    }

    
    /**
     * Gives the button painter its own copy of the display options and the user's atom size, and
     * fits the molecule to ds when both are given.
     */
    private void createMButtonPainter(Molecule mol, Dimension ds) {
        MolPainterCommon pc = new MolPainterCommon();
        pc.setDispopts(painterCommon.getDispopts());
        MolPainter p = new MolPainter(pc);
        p.setAtomSize(getUserSettings().getAtomSize());
        if (mol != null) {
            p.setBoundsFor(mol, false, false);
        }
        if (ds != null) {
            p.setScreen(ds);
            p.setScale(p.maxScale(ds));
        }
        mpainter = p;
    }


    /**
     * Creates the button painter if missing, with atom symbols shown in 3D and all implicit
     * hydrogens, then fits the molecule or the multi-page area into the canvas minus the
     * scrollbars. An empty molecule in single-page mode keeps the scale, and the view recenters.
     */
    public void autoScale() {
        if (mpainter == null) {
            createMButtonPainter(null, null);
            MolPainterCommon pc = mpainter.getCommon();
            if (!pc.isAtomSymbolsVisible3D()) {
                pc.setDispopts(pc.getDispopts() | 0x400);
            }
            pc.setImplicitH("all");
        }
        Molecule mol = sketchCanvas.getMol();
        Dimension sz = sketchCanvas.getSize();
        // The scrollbar thickness is removed only from a canvas that has a non-zero area.
        if (sz.width * sz.height > 0) {
            sz.width -= getScrollbarExt();
            sz.height -= getScrollbarExt();
        }

        final MolEditor editor = getEditor();

        if (mol == null) {
            return;
        }
        if(mol.getGraphUnion().getAtomCount() > 0){
            mpainter.setBoundsFor(mol, false, true);
            if (editor.isMultipageEnabled()) {
                setMaxScale(sz, mpainter.calcMolMultipageBoundingRectangle(editor.getDocument()));
            } else {
                double newScale = mpainter.maxScale(sz);
                // In single-page mode the fitted scale is capped at maxScale. For example, a fit
                // of 60 with maxScale 40 gives 40.
                if (maxScale > 0.0 && newScale > maxScale) {
                    newScale = maxScale;
                }
                setScale(newScale);
            }
        }
        else if (editor.isMultipageEnabled()) {
            setMaxScale(sz, mpainter.calcMolMultipageRectangle(editor.getDocument()));
        }
        scrlpos = false;
        setScrollbars(true);
    }


    /**
     * Uses the smaller of the width and height ratios, times 1.54. For example, a 600 by 400
     * canvas and a 300 by 400 area give ratios 2 and 1, so the scale is 1.54.
     */
    private void setMaxScale(Dimension sz, Dimension msz) {
        final double xfactor = (double) sz.width / (double) msz.width;
        final double yfactor = (double) sz.height / (double) msz.height;
        final double maxScale = xfactor > yfactor ? yfactor : xfactor;
        setScale(maxScale * 1.54);
    }


    /**
     * Recalculates the conformers and the CC/grinv data of the molecule.
     */
    @Override
    public void updateConformerGrinvCC(Molecule mol) {
        calcConformersUpdateGrinvCC(mol);
    }



    /**
     * Recreates the lock object, which is transient and missing after deserialization.
     */
    private void initTransient() {
        abbrevGroupLock = new Object();
    }


    /**
     * Reinitialize the transient fields of this class.
     */
    private void readObject(ObjectInputStream in)
            throws ClassNotFoundException, IOException {
        // After default reading, rebuilds the transient lock and drag-and-drop handler and the
        // abbreviation and template state, then shows again any rlogic, group and periodic system
        // dialogs that were in use.
        in.defaultReadObject();
        initTransient();

        sketchDnD = null;
        getDnD();
        initAbbrevGroups();
        initUserTemplates();
        
        if(rlogicDialog != null) {
            rlogicDialog.callback("show", sketchCanvas.getMol());
        }
        
        if(groupCreationDialogHandler != null) {
            groupCreationDialogHandler.callback("show", sketchCanvas.getMol());
        }
        
        if(periodicSystemDialog != null && isPeriodicSystemVisible()) {
            periodicSystemDialog.open();
        }
    }

    
    public static long getTotalInstanceNumber() {
        return total;
    }


    public static long getLiveInstanceNumber() {
        return live;
    }


    @Override
    protected void finalize() throws Throwable {
        // Decrements the live count and logs the instance when debugging is on.
        live--;
        if (getDebug() != 0) {
            System.err.println(
                    "SketchPanel#" + hashCode() +
                            " died");
        }
        super.finalize();
    }


    /**
     * Maps defaultTool names to tools. ATOM and BOND match any name that starts with their ID and
     * carry a ":number" suffix; other modes must match exactly and run the named GUI action.
     */
    private enum Mode{
        ATOM("atom", true), BOND("bond", true), SELECT("rectangleSelectMode"), LASSO_SELECT("lassoSelectMode"),
        STRUCTURE_SELECT("moleculeSelectMode"), ERASE("eraseMode"), BOLD("boldMode"), CHAIN("insertChain"),
        ELECTRON_FLOW_1("insertElectronFlow"), ELECTRON_FLOW_2("insertElectronFlow2"),
        REACTION_ARROW("reactionArrow0"), RETROSYNTHETIC_ARROW("reactionArrow1"),
        RESONANCE_ARROW("reactionArrow2"), EQUILIBRIUM_ARROW("reactionArrow3"), INCREASE_CHARGE("increaseCharge"),
        DECREASE_CHARGE("decreaseCharge"), ASSIGN_ATOM("Merge3DMapping"),
        SWITCH_RADICAL("radical.radN"), RADICAL_OFF("radical.rad0"), MONOVALENT_RADICAL("radical.rad1"),
        INCREASE_LONE_PAIRS("lonePair.lpN");

        private final String actionID;
        private final boolean partial;

        Mode(String id){
            this(id, false);
        }
        Mode(String actionID, boolean partial){
            this.actionID = actionID;
            this.partial = partial;
        }

        public String getActionID() {
            return actionID;
        }

        /**
         * The ID is the constant name without underscores, for example LASSOSELECT.
         */
        private String getID(){
            return name().replace("_", "");
        }

        private boolean isValidID(String id){
            return partial ? id.startsWith(getID()) : id.equals(getID());
        }

        /**
         * Upper-cases the name and returns the first mode in declaration order whose ID matches. A
         * null name gives null.
         */
        public static Mode forName(String name){
            if (name == null)
                return null;
            String upperName = name.toUpperCase();
            for (Mode mode: values()) {
                if (mode.isValidID(upperName))
                    return mode;
            }
            return null;
        }
        /**
         * Returns the number after the first colon, or -1 when there is no colon or it is not an
         * integer. For example, "bond:2" gives 2 and "bond:x" gives -1.
         */
        public static int getFlag(String s){
            String[] array = s.split(":");
            if (array.length == 1){
                return -1;
            }
            try{
                return Integer.parseInt(array[1]);
            }catch (NumberFormatException nfx){
                // ignore
            }
            return -1;
        }
    }




    /**
     * Rescales so the page width fits, then scrolls so the selected page's left edge sits 2 pixels
     * in while its vertical position stays put.
     */
    private void fitPageWidth(){
        MolEditor sw = getEditor();
        DPoint3 mpos = sw.getSelectedMultipageCell();
        double scale = sw.getWidthFitScale(sketchCanvas.getSize());
        setScale(getScale() * scale);
        DPoint3 newPos = sw.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - 2), (int) Math.ceil(newPos.y - mpos.y ));
    }


    /**
     * Rescales so the page height fits, then scrolls so the selected page's top edge sits 2 pixels
     * in while its horizontal position stays put.
     */
    private void fitPageHeight(){
        MolEditor sw = getEditor();
        DPoint3 mpos = sw.getSelectedMultipageCell();
        double scale = sw.getHeightFitScale(sketchCanvas.getSize());
        setScale(getScale() * scale);
        DPoint3 newPos = sw.getSelectedMultipageCell();
        scroll((int) Math.ceil(newPos.x - mpos.x), (int) Math.ceil(newPos.y - 2));
    }


    /**
     * Scrolls by the selected page's position minus half the free space. For example, an 800 pixel
     * canvas and a 600 pixel page give an offset of 100 pixels.
     */
    public void centraliseSelectedPage(PageSettings ps){
        final int pageno = ps.getSelectedPage();
        final MolEditor sw = getEditor();
        Dimension canvdim = sketchCanvas.getSize();

        ps.setSelectedPage(pageno);
        DPoint3 mpos = sw.getSelectedMultipageCell();
        Dimension cd = sw.getMultipageCellBounds();
        int possx = (int) Math.ceil(mpos.x - (canvdim.width - cd.width) / 2);
        int possy = (int) Math.ceil(mpos.y - (canvdim.height - cd.height) / 2);

        scroll(possx, possy);
    }



    /**
     * Rescales by the smaller of the height and width fit factors. The page is centered along the
     * other axis and placed 2 pixels from the edge along the limiting one.
     */
    private void fitPage(PageSettings ps){
        final int pageno = ps.getSelectedPage();
        final MolEditor sw = getEditor();
        Dimension canvdim = sketchCanvas.getSize();

        double hscale = sw.getHeightFitScale(canvdim);
        double wscale = sw.getWidthFitScale(canvdim);
        double scale = Math.min(hscale, wscale);

        setScale(getScale() * scale);

        ps.setSelectedPage(pageno);
        DPoint3 mpos = sw.getSelectedMultipageCell();
        Dimension cd = sw.getMultipageCellBounds();
        if(scale==hscale){
            int possx = (int) Math.ceil(mpos.x - (canvdim.width - cd.width) / 2);
            scroll(possx, (int) Math.ceil(mpos.y - 2));
        } else{
            int possy = (int) Math.ceil(mpos.y - (canvdim.height - cd.height) / 2);
            scroll((int) Math.ceil(mpos.x - 2), possy);
        }

    }



    /**
     * Moves back one page, staying at page 0.
     */
    private void previousPage(PageSettings ps){
        int pageno = ps.getSelectedPage();
        if (pageno - 1 >= 0){
            ps.setSelectedPage(pageno - 1);
        } else {
            ps.setSelectedPage(0);
        }

        updatePage(ps);
    }



    /**
     * Moves forward, staying at the last page. For example, 2 columns by 3 rows gives a last index
     * of 5.
     */
    private void nextPage(PageSettings ps){
        int pageno = ps.getSelectedPage();
        if (pageno + 1 <= ps.getColumnCount() * ps.getRowCount() - 1){
            ps.setSelectedPage(pageno + 1);
        } else {
            ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        }

        updatePage(ps);
    }


    private void firstPage(PageSettings ps){
        ps.setSelectedPage(0);
        updatePage(ps);
    }


    private void lastPage(PageSettings ps){
        ps.setSelectedPage(ps.getColumnCount() * ps.getRowCount() - 1);
        updatePage(ps);
    }


    /**
     * Scrolls to the selected page, repaints, and refreshes the status bar.
     */
    private void updatePage(PageSettings ps){
        centraliseSelectedPage(ps);
        sketchCanvas.repaint();
        if(hasStatusBar) getStatusBar().update();
    }


    /**
     * Reads the 1-based page number from the status bar field. 0, a non-number or a number past
     * the page count shows an error and keeps the current page, while 3 selects page index 2.
     */
    public void doGoToPage(){
        PageSettings ps = getEditor().getDocument().getPageSettings();
        int pageno = 0;
        try{
            pageno = Integer.valueOf(getStatusBar().getSelectedPageField().getText());
        }catch (NumberFormatException nfx){}

        if (pageno <= 0 || pageno > ps.getColumnCount()*ps.getRowCount()){
            PagesActions.showErrorMessageDialog(sketchCanvas);
        }else{
            ps.setSelectedPage(pageno - 1);
        }
        updatePage(ps);
    }


    /**
     * Creates a multicenter on the editor, resets the selection transform to none, and notifies
     * listeners.
     */
    public void doAddMulticenter(){
        final MolEditor sw = getEditor();
        if(sw != null) sw.createMulticenter();
        doSetSelectionMove(TRANSFORMSEL_NONE);
        sketchCanvas.repaint();
        fireChangeEvent();
    }


    public void doCreateMarkush(){
        final MolEditor sw = getEditor();
        if(sw != null) sw.addMarkushBond();
        sketchCanvas.repaint();
    }


    public void updatePagesMenu(){
        fireChangeEvent(new SketchChangeEvent(this, 1));
    }


    /**
     * Passes the atom size, bond spacing, display options and document to the print module, ends
     * the hourglass, then prints.
     */
    public void startPrint(){
        CallbackIface print = (CallbackIface)MarvinModule.load("common.swing.Print", this);
        if (print != null){
            print.callback("setAtomSize", getUserSettings().getAtomSize());
            print.callback("setBondSpacing",  new Double(getBondSpacing()));
            print.callback("setDispopts", new Integer(painterCommon.getDispopts()));
            print.callback("setDocument", getEditor().getDocument());
            endHourglass();
            print.callback("print", this);
        }
    }


    /**
     * Fits the selection or the given fragments, then scales the panel by the painter's scale
     * ratio. For example, a painter scale going from 28 to 56 doubles the panel scale; an empty
     * selection returns without change.
     */
    public void fitFragment(boolean useSelection, MoleculeGraph [] fragments, int align){
        final MolEditor sw = getEditor();
        final double oldScale = sw.getPainter().getScale();
        final Dimension canvasDim = sketchCanvas.getSize();
        Rectangle rect = null;
        if (useSelection){
            final MoleculeGraph [] mol = {sw.getSelectionMolecule()};
            if (mol[0].isEmpty()){ return; }
            rect = sw.getPainter().fitFragment(true, mol, align, canvasDim);
            setScale(sw.getPainter().getScale() / oldScale * getScale());
        }else{
            rect = sw.getPainter().fitFragment(false, fragments, align, canvasDim);
            setScale(sw.getPainter().getScale() / oldScale * getScale());
        }
        scroll(rect.x, rect.y);
    }


    /**
     * Builds a placing tool for the molecule with bond length correction on and makes it current.
     */
    public SketchMode createSM(final Molecule mol){
        SketchMode sm = getEditor().createSM(mol, true, this);
        setSketchMode(sm, false, false, false, true);
        return sm;
    }


    /**
     * When global GUI properties are set, the resulting background is stored as the default for
     * the current dimension.
     */
    public void setGlobalGUIProperties(final MPropertyContainer globalGUIProp){
        super.setGlobalGUIProperties(globalGUIProp);
        if (globalGUIProperties != null){
            if (getCleanDim() == 2){
                userSettings.setSketchMolbg2d(getMolbg());
            }else{
                userSettings.setSketchMolbg3d(getMolbg());
            }
        }
    }


    boolean hasMenuBar(){
        return hasmenubar;
    }


    public JMenuBar getCurrentMenuBar(){
        return hasmenubar ? currentSketcherMenuBar : null;
    }


    public void updateStatusBar(){
        getStatusBar().update();
    }




    /**
     * Disables or enables the menu bar and each of its menus, because disabling a bar alone does
     * not disable its menus.
     */
    private void setCurrentMenubarEnabled(boolean enabled){
        if(currentSketcherMenuBar==null) return;
        currentSketcherMenuBar.setEnabled(enabled);
        for(int i=0; i < currentSketcherMenuBar.getMenuCount(); i++){
            currentSketcherMenuBar.getComponent(i).setEnabled(enabled);
        }
    }


    /**
     * Applies the state to the canvas, scrollbars, menus, each toolbar controller, the template
     * handler and the status bar.
     */
    public void setEnabled(boolean enabled){
        super.setEnabled(enabled);
        sketchCanvas.setEnabled(enabled);
        if (hscrollbar != null){
            hscrollbar.setEnabled(enabled);
        }
        if (vscrollbar != null){
            vscrollbar.setEnabled(enabled);
        }
        setCurrentMenubarEnabled(enabled);

        // enable / disable toolbars //
        String[] toolBars = dockPane.getToolBarNames();
        for (int i=0; i<toolBars.length; i++){
            guiModule.getToolBarController(toolBars[i]).setEnabled(enabled);
        }

        templateHandler.setEnabled(enabled);

        if(hasStatusBar) getStatusBar().setEnabled(enabled);
    }


    /**
     * Sets each name box's preferred width to the canvas width in model units. For example, 560
     * pixels at scale 28 gives 560 / (28 / 1.54), about 30.8.
     */
    private void updateNameBox(){
        final MDocument doc = getMol().getDocument();
        if (doc != null){
            for (int i = doc.getObjectCount() - 1; i >= 0; i--){
                if (doc.getObject(i) instanceof MNameTextBox){
                    ((MNameTextBox)doc.getObject(i)).setPreferredWidth(sketchCanvas.getWidth() / (getEditor().getPainter().getScale() / 1.54));
                }
            }
        }
    }


    /**
     * Places a recently used molecule at the pointer and makes it the tool. If pressButton does
     * not take it, it is set on the canvas directly.
     */
    public void useRecent(final Molecule mol){
        mol.moveTo(getEditor().getPointerPos());
        final MolEditor sw = getEditor();
        final SketchMode sm = sw.createSM(mol, false, this);
        if (!pressButton(sm, false)){
            getCanvas().setSketchMode(sm, false);
        }
        requestFocusInWindow();
    }


    /**
     * Lazily creates a rectangle selection tool as the default.
     */
    private SketchMode getLastSelectSM() {
        if (lastSelectSM == null) {
            lastSelectSM = createDefaultSelectSM();
        }
        return lastSelectSM;
    }


    public void useDefaultSelectionMode() {
        sketchCanvas.setSketchMode(getLastSelectSM(), true);
    }


    /**
     * @return an instance of RectangleSelectSM
     */
    private RectangleSelectSM createDefaultSelectSM() {
        return new RectangleSelectSM(getEditor());
    }


    /**
     * Marks clipboard content as coming from the sketcher before the base class copies it.
     */
    public void setMClipboardMol(MDocument mol, MolPainter painter, String title) throws SecurityException{
        userSettings.setProperty("isSketcher", "true", false);
        super.setMClipboardMol(mol, painter, title);
    }



    public void showCustomizeDialog(){
        showConfigurationDialog("showCustomizeDialog");
    }


    /**
     * Reaction arrows get no popup. Otherwise the popup is chosen by what is pointed at: object,
     * atom, bond, or the general edit menu.
     */
    JPopupMenu showPopup(MouseEvent me){
        final MolEditor sw = getEditor();
        final PointedObject ge = sw.getObjectForPopup();
        if(ge instanceof MObjectPO){
            if(isReactionArrow(((MObjectPO)ge).getMObject())) return null;
        }

        String ps = null;

        if (ge instanceof MObjectPO){ps = "object";}
        else if (ge instanceof AtomPO){ps = "atom";}
        else if (ge instanceof BondPO){ps = "bond";}
        else{ps = "edit";}

        return guiModule.showPopup(ps, me);
    }


    /**
     * For R-group molecules it looks at the root. Only the reaction's own arrow polyline counts.
     */
    private boolean isReactionArrow(MObject o){
        Molecule mol = getEditor().getMol();
        if(mol instanceof RgMolecule){
            mol = ((RgMolecule)mol).getRoot();
        }
        if(mol instanceof RxnMolecule){
            if((o instanceof MPolyline)&&(o==((RxnMolecule)mol).getItsArrow()))
                return true;
        }
        return false;
    }



    /**
     * The stored flag is on only when requested and both reading and writing are allowed.
     */
    public void setPersonalizationEnbaled(boolean personalizationEnabled) {

        boolean oldPE = isPersonalizationEnabled();
        this.personalizationEnabled = personalizationEnabled && isWriteEnabled() && isReadEnabled();
        firePropertyChange("personalizationEnabled", oldPE, isPersonalizationEnabled());
    }


    /**
     * Any configuration, shortcut or serialized configuration URL turns personalization off,
     * whatever the stored flag says.
     */
    public boolean isPersonalizationEnabled() {
        return this.personalizationEnabled && isWriteEnabled() && isReadEnabled() && shortcutURL == null &&
                configurationURL == null && serializedConfigurationURL == null ;
    }


    private boolean isPersonalizationSaveEnabled(){
        return isPersonalizationEnabled() && !useComponentActions;
    }


    /**
     * Skipped if the module already has a configuration. Personalization loads from the
     * customization directory; otherwise the given configuration and shortcut URLs are used if
     * present, and read errors are shown.
     */
    private void loadPersonalization(){
        if (getGUIModule().isConfigurationLoaded()){
            return;
        }
        try{
            if (isPersonalizationEnabled()){
                guiModule.setPersonalizationDirectory(customizationDirectory);
                guiModule.loadPersonalisation();
            }else{
                if(configurationURL != null || shortcutURL != null){
                    guiModule.loadPersonalisation(this.configurationURL, this.shortcutURL);
                }
            }
        }catch(IOException ioEx){
            getErrorDisplay().error("Missing or invalid configuration file!", ioEx);
        }
    }


    private void markMenuDirty(){
        synchronized(saveLock){
            menuChanged = true;
        }
    }


    /**
     * Writes only when saving is enabled and something changed. The flag is cleared before
     * writing, so a failed write is not retried until the next change.
     */
    private void savePersonalisation(){
        if (!isPersonalizationSaveEnabled()){
            return;
        }

        synchronized(saveLock){
            if (!menuChanged){
                return;
            }

            try{
                menuChanged = false;
                guiModule.writePersonalisation();
            }catch(IOException ioEx){
                getErrorDisplay().error("Error saving personalisation!", ioEx);
            }
        }
    }


    /**
     * Created once per panel. Its menu bar is republished on the event thread whenever the GUI
     * registry changes.
     */
    public synchronized GUIModule getGUIModule(){
        if (guiModule == null){
            try{
                guiModule = new SketchGUIModule(this, serializedConfigurationURL);
                guiModule.setToolbarFloatable(toolbarFloatable);
            }catch(ConfigurationException ex){
                throw new RuntimeException("Error loading GUI configuration!", ex);
            }
            guiModule.addPropertyChangeListener("guiRegistry", new PropertyChangeListener(){

                public void propertyChange(PropertyChangeEvent ev){
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run(){
                            if(hasmenubar){
                                currentSketcherMenuBar = guiModule.getMenuBar();
                                fireMenuBarChanged(guiModule.getMenuBar());
                            }
                        }
                    });
                }
            });
            updateModuleActionMap();
        }
        return guiModule;
    }


    /**
     * Needs both the module and the root pane. Component actions use the root pane's action map,
     * and otherwise the map is cleared.
     */
    private void updateModuleActionMap(){
        if (guiModule == null || rootPane == null){
            return;
        }

        guiModule.setActionMap(useComponentActions ? rootPane.getActionMap() : null);
    }


    /**
     * Both run a reaction grouping edit with the given direction and reset the canvas.
     */
    public void groupReactionFrags(int dir){
        getEditor().edit(15, dir);
        sketchCanvas.reset();
    }


    public void groupReactionSplit(int dir){
        getEditor().edit(23, dir);
        sketchCanvas.reset();
    }


    public void changeFocus2Canvas(){
        sketchCanvas.requestFocusInWindow();
    }


    public boolean isFocusOnCanvas(){
        return sketchCanvas.isFocusOwner();
    }


    /**
     * The dock change listener is detached while the dialog runs, so its own changes do not start
     * the timer. The changes are saved at once instead, and the listener is reattached in finally.
     */
    private void showConfigurationDialog(String method){
        beginHourglass();
        try{
            CallbackIface dialog = (CallbackIface)MarvinModule.load("sketch.swing.GUIConfigurationDialog", this);

            if (dialog == null){
                return;
            }

            if (isPersonalizationEnabled()){
                getDockHandler().removeChangeListener(this);
            }

            dialog.callback("setComponent", this);
            dialog.callback("setModule", getGUIModule());
            dialog.callback(method, null);
            markMenuDirty();
            savePersonalisation();
        }catch(SecurityException ex){
            getErrorDisplay().firewallError(ex, null);
        }finally{
            if (isPersonalizationEnabled()){
                getDockHandler().addChangeListener(this);
            }
            endHourglass();
        }
    }


    public void showGUIConfigurationDialog(){
        showConfigurationDialog("showGUIConfigurationDialog");
    }


    public boolean isCloseEnabled(){
        return closeEnabled;
    }


    /**
     * Publishes "closeEnabled" so the GUI can show or hide the close action.
     */
    public void setCloseEnabled(boolean value){
        boolean old = closeEnabled;
        closeEnabled = value;
        firePropertyChange("closeEnabled", old, value);
    }


    public boolean isTransferButtonVisible(){
        return transferButtonVisible;
    }


    public void setTransferButtonVisible(boolean transferSketchButtonVisible){
        boolean old = this.isTransferButtonVisible();
        this.transferButtonVisible = transferSketchButtonVisible;
        firePropertyChange("transferButtonVisible", old, isTransferButtonVisible());
    }



    /**
     * Shows the license dialog, then runs the license check on it.
     */
    public void doLicenses(){
        JDialog dialog = LicenseManagerGUI.createDialog(this);
        dialog.setVisible(true);
        LicenseManagerGUI.doLicenseCheck(dialog);
    }









    /**
     * Recomputes the button painter's bounds for the editor's molecule.
     */
    public void updateBounds() {
        mpainter.setBoundsFor(getEditor().getMol(), false, false);
    }


     public void setAutoCheckStructure(boolean value) {
        userSettings.setAutoCheckStructure(value);
    }


    public boolean isAutoCheckStructure() {
        return userSettings.isAutoCheckStructure();
    }


    /**
     * Created once, with the dock pane, the GUI module as it is at that moment, and the menubar
     * flag.
     */
    private synchronized AloeDockHandler getDockHandler(){
        if (dockHandler == null){
            dockHandler = new AloeDockHandler(null,
                    dockPane,
                    guiModule,
                    hasmenubar);
        }
        return dockHandler;
    }


    /**
     * Fits the view to the root scaffold of the main R-group molecule and returns it.
     */
    public MoleculeGraph zoomToScaffold(){
        MDocument doc = getEditor().getDocument();
        Molecule m = doc==null ? null : (Molecule)doc.getMainMoleculeGraph();
        RgMoleculeGraphIface rmol = (RgMoleculeGraphIface)m;
        MoleculeGraph gmol = rmol.getRootG();
        fitFragment(false, new MoleculeGraph[]{gmol}, 0);
        return gmol;
    }



    /**
     * Current scroll offsets, in the pixel coordinates that setScrollbars assigns.
     */
    public int getHScrollBarPos(){
        return hscrollbar.getValue();
    }



    public int getVScrollBarPos(){
        return vscrollbar.getValue();
    }
}
