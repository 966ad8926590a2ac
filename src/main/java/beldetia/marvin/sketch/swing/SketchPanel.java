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

/**
 * Sketch editor panel: the canvas and its scrollbars sit in a dock pane, with an optional status
 * bar below. The panel listens to its own canvas, scrollbars and window.
 */
public class SketchPanel extends MolPanel
    implements MouseListener, AdjustmentListener, ComponentListener, WindowListener, ChangeListener {
    private static final long serialVersionUID = 4141149488082011428L;

    /**
     * Selection transform modes, and below them 3D rotation axes. The two sets reuse the same
     * numbers, so a value only means something together with the setting it belongs to.
     */
    public static final int TRANSFORMSEL_NONE = -1;
    public static final int TRANSFORMSEL_TRANSLATE = 0;
    public static final int TRANSFORMSEL_ROTZ = 1;
    public static final int TRANSFORMSEL_ROT3D = 2;
    public static final int TRANSFORMSEL_ROT3D_NONE = -1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_ARBRITRARY = 0;
    public static final int TRANSFORMSEL_ROT3D_AXIS_X = 1;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Y = 2;
    public static final int TRANSFORMSEL_ROT3D_AXIS_Z = 3;
    public static final int TRANSFROMSEL_ROT3D_AXIS_FREE = 4;
    public static final int TRANSFROMSEL_ROT3D_AXIS_GROUP = 5;
    public static final double DEFAULT_SCALE = 28.0;
    private static final int EDITOR_MOL = 0;
    private static final int EDITOR_TEXTBOX = 1;

    public static final ResourceBundle RESOURCES = getResourceBundle(SketchPanel.class.getName());

    private static long total = 0;
    private static long live = 0;
    private SketchCanvas sketchCanvas = null;

    public JPanel mainPanel = null;
    private DockPane dockPane = null;
    private SketchStatusBar theStatusBar = null;

    // ------------- Transient fields ----------------------
    private transient Object abbrevGroupLock = new Object();
    private transient KeyboardInput keyboardInput;
    private SketchKeyBindings sketchKeyBindings;


    // ------------- GUI fields ----------------------
    private boolean hasmenubar = true;
    private boolean hasbuttonmenubar = true;
    private boolean hasStatusBar = false;
    private boolean undetachByX = true;

    private JFrame mframe = null;
    private MolButton mbutton = null;
    private MolPainter mpainter = null;

    private boolean periodicSystemEnabled = true;
    private TemplateHandler templateHandler;

    // ----------- Abbreviation groups
    private AbbrevGroupCollection abbrevGroups = null;
    private String abbrevGroupsFile = null;
    /**
     * One slot per element index, up to 128.
     */
    private AbbrevGroupCollection[] usrAbbrevGroups = new AbbrevGroupCollection[128]; // User-specified groups for each element
    private AbbrevGroupCollection allAbbrevGroups = null;
    private boolean abbrevGroupsAllowed = true;

    // Main menubar and button menubar
    private JMenuBar currentSketcherMenuBar = null;
    private JMenuBar viewButtonMenuBar = null;

    private MObjectEditor objectEditor = null;
    private MObjectEditor textBoxEditor = null;

    //periodic system dialog
    private PeriodicSystemDialog periodicSystemDialog;

    private JScrollBar hscrollbar;
    private JScrollBar vscrollbar;
    private boolean scrlpos;
    private double sketchScale = 0;
    private double maxScale = 0.0;
    private double buttonMaxScale = 0.0;
    private int mvindex;
    private JRootPane rootPane;
    private transient DnD sketchDnD = null;
    // General rgroup definition and logic function editor dialog
    private CallbackIface rlogicDialog = null;

    // Group creation dialog handler
    private CallbackIface groupCreationDialogHandler = null;

    private String molLoaderFinishedJs = null;

    private transient long lastExitDialogTime = -1000;
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;

    private boolean confirmExit = true;



    /**
     * Copy modes
     */
    private static int COPY_DEFAULT = 1;

    private static int COPY_AS_SMILES = 2;
    // ------------------ Action manager ---------------------
    private SketchGUIModule guiModule;
    private EventListenerList listenerList;
    private SketchChangeEvent changeEvent;
    private boolean toolbarVisible = true;
    private SketchMode lastSelectSM;

    private boolean personalizationEnabled = true;

    private AloeDockHandler dockHandler;
    private String configurationURL = null;
    private String shortcutURL = null;
    private boolean closeEnabled = true;
    private boolean detached;
    private String customizationDirectory;
    private MoleculeProvider moleculeProvider;
    private boolean showTransferDialog;
    private boolean transferButtonVisible;
    private boolean toolbarFloatable = true;

    // Background loader / scheduler
    private static Scheduler bgscheduler = null;
    private static ScheduledLoader bgloader = null;

    // Prescheduling
    private static Scheduler preschedule = null;
    private static ScheduledLoader preloader = null;

    // Timer to save user configurations
    private Timer configurationSaveTimer;
    private boolean menuChanged;
    private String serializedConfigurationURL = null;
    private boolean isValenceCheckEnabledParameter = true;
    private boolean transferSelection = true;
    private boolean useComponentActions = false;
    private Object saveLock = new Object();

    public SketchPanel(Component frameOrApplet, int calledFromFlags, int scale_mvindex, JRootPane rootPane, UserSettings _uSettings) {
        super(frameOrApplet, _uSettings);

        total++;
        live++;
        // Clears the three display-option bits of mask 0x38 (bits 3 to 5) and keeps all others.
        painterCommon.setDispopts(painterCommon.getDispopts() & ~0x38);
        // This is a one-shot 15 s timer, so each start fires this panel's actionPerformed once
        // rather than repeatedly.
        configurationSaveTimer = new Timer(15 * 1000, this);
        configurationSaveTimer.setRepeats(false);
        listenerList = new EventListenerList();
        painterCommon.setErrorVisible(true);
        sketchCanvas = new SketchCanvas(this);
        templateHandler = new TemplateHandler(this);

        setCleanDim(calledFromFlags);
        setToolbarVisible(true);

        // The transient state is set up before the keyboard input and layout below are built.
        initTransient();


        mvindex = scale_mvindex;
        this.rootPane = rootPane;
        keyboardInput = new KeyboardInput(getEditor(), this);

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);

        gbc.gridx = 0;
        gbc.gridy = 0;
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
        // This runs before the subpanel gets its layout. A SecurityException is reported and
        // leaves the panel without the dock drop target. The hourglass is ended either way.
        initDnD(dockPane, subpanel);
        subpanel.setLayout(subgrid);

        gbc = SwingUtil.createTopLeftConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        subpanel.add(sketchCanvas);
        subgrid.setConstraints(sketchCanvas, gbc);

        // Column 1 with zero x-weight keeps the vertical scrollbar at its preferred width while
        // the canvas takes the extra space.
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.gridx = 1;
        gbc.weightx = 0.0;
        subpanel.add(vscrollbar);
        subgrid.setConstraints(vscrollbar, gbc);

        // The constraints object is reused, so every field that differs from the vertical
        // scrollbar is reset here. This puts the horizontal bar in row 1, column 0, under the
        // canvas.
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
        
        JLabel l = new JLabel() ;
        mainPanel.add(l, BorderLayout.WEST) ;

        l = new JLabel() ;
        mainPanel.add(l, BorderLayout.EAST) ;                

        initBondSM();
        addPropertyChangeListener(this);
        sketchDnD = null;
        getDnD();

        // Add mouse input and other listeners
        sketchCanvas.addMouseListener(this);
        sketchCanvas.addComponentListener(this);
        setPersonalizationEnbaled(!(shortcutURL != null || configurationURL != null));

        addMouseListener(this);
        // Focus arriving at the panel is passed on to the canvas, which receives the keyboard
        // input.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent fe) {
                changeFocus2Canvas();
            }

            public void focusLost(FocusEvent fe) {
            }
        });

        // The scrollbars are not focusable, so a click on them explicitly returns focus to the
        // canvas.
        MouseAdapter scrollMouseAdapter = new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                changeFocus2Canvas();
            }
        };
        hscrollbar.addMouseListener(scrollMouseAdapter);
        vscrollbar.addMouseListener(scrollMouseAdapter);
    }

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
     * Unknown names and a flag of -1 are ignored. Modes other than atom and bond just run their
     * action.
     */
    private void setSketchMode(String modeString) {
        Mode mode = Mode.forName(modeString);
        if (null == mode) {
            return;
        }
        if (mode != Mode.ATOM && mode != Mode.BOND) {
            Action a = getGUIModule().getActions().getAction(mode.getActionID());
            if (null != a) {
                // The action receives a null event, so it must not dereference its ActionEvent.
                a.actionPerformed(null);
            }
            return;
        }
        int flag = Mode.getFlag(modeString);
        if (-1 == flag) {
            return;
        }
        SketchMode sketchMode = null;
        if (mode == Mode.ATOM) {
            // For atom mode the flag is the MolAtom argument and must be in 1..element count.
            // Out-of-range values leave the mode unchanged.
            if (flag < 1 || flag > PeriodicSystem.getElementCount()) {
                return;
            }
            sketchMode = new AtomSM(getEditor(), new MolAtom(flag));
        } else if (mode == Mode.BOND) {
            sketchMode = new BondSM(getEditor(), flag);
        } else {
            return;
        }
        setSketchMode(sketchMode, false, false, false, true);
    }

    private void initBondSM() {
        // A panel starts in bond mode with bond flag 1.
        setSketchMode(new BondSM(getEditor(), 1), false, false, false, false);
    }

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
        // The change event is fired before the molecule loads. A null provider leaves the current
        // molecule in place.
        MoleculeProvider oldValue = this.moleculeProvider;
        this.moleculeProvider = moleculeProvider;
        firePropertyChange("moleculeProvider", oldValue, moleculeProvider);

        if (moleculeProvider != null) {
            // The provider's molecule for this panel's mvindex is loaded as a single-element array
            // at index 0.
            molLoaded(new Molecule[]{moleculeProvider.getMolecule(mvindex)}, 0);
        }
    }

    @Override
    public void updateUI() {
        super.updateUI();
        if (null != guiModule) {
            guiModule.updateUI();
        }
    }

    /**
     * Empty override, so the inherited transform-mode cycling does not run for this panel.
     */
    @Override
    protected void nextTransformMode() {
    }

    public synchronized void addSketchChangeListener(SketchChangeListener scil) {
        listenerList.add(SketchChangeListener.class, scil);
    }

    public synchronized void removeSketchChangeListener(SketchChangeListener scil) {
        listenerList.remove(SketchChangeListener.class, scil);
    }

    protected void fireChangeEvent(SketchChangeEvent evt) {
        // getListeners returns a fresh array, so listeners added or removed during dispatch do not
        // disturb this loop.
        SketchChangeListener[] scls = listenerList.getListeners(SketchChangeListener.class);
        for (int i = 0; i < scls.length; i++) {
            scls[i].stateChanged(evt);
        }
    }

    protected void fireChangeEvent() {
        // One event instance is created lazily and reused for every notification from this panel.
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

    public void setStatusBarVisible(boolean statusbarVisible) {
        boolean oldhasStatusBar = hasStatusBar;
        if (statusbarVisible) {
            GridBagLayout lay = (GridBagLayout)getLayout();
            // The status bar goes one grid row below the current last child. This needs a
            // GridBagLayout with at least one child already added.
            GridBagConstraints cons = lay.getConstraints(getComponent(getComponentCount() - 1));
            cons.gridy++;
            cons.fill = GridBagConstraints.HORIZONTAL;
            cons.weighty = 0;
            lay.setConstraints(add(getStatusBar()), cons);
            getStatusBar().update();
            getStatusBar().setEnabled(isEnabled());
            getStatusBar().updateUI();
        } else if (null != theStatusBar) {
            // getStatusBar() only returns the existing bar here, because theStatusBar is non-null.
            remove(getStatusBar());
        }
        revalidate();
        hasStatusBar = statusbarVisible;

        // The flag is updated before the event, so listeners read the new value from
        // isStatusBarVisible().
        changeListeners.firePropertyChange("statusBarVisible", oldhasStatusBar, statusbarVisible);
    }

    /**
     * Switches to the first enabled selection transform mode after the current one.
     */
    public void nextSelectionTransformMode() {
        // Nothing changes unless translation is enabled, so a disabled selection move can never be
        // entered by cycling.
        if (!isSelectionTransformModeEnabled(TRANSFORMSEL_TRANSLATE)) {
            return;
        }
        int[] order = {TRANSFORMSEL_NONE, TRANSFORMSEL_TRANSLATE, TRANSFORMSEL_ROTZ, TRANSFORMSEL_ROT3D};

        int trfmode = getSelectionTransformMode();
        int i = 0;
        boolean found = false;
        // The loop first scans for the current mode, then stops at the first enabled mode after
        // it. From ROTZ with ROT3D disabled, i runs to 4 and the mode falls back to NONE. A
        // current mode missing from order also ends at NONE.
        while (i < order.length && (!found || !isSelectionTransformModeEnabled(order[i]))) {
            found = found || order[i] == trfmode;
            i++;
        }
        doSetSelectionMove(i < order.length ? order[i] : TRANSFORMSEL_NONE);
    }

    public void doAddNewSubstituent() {
        JDialog substDlg = null;
        // A parent dialog is preferred over a frame as the owner. With neither, no substituent
        // dialog is shown. The dialog is non-modal.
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
            spanel.startstop(false);

            spanel.setScrollbars();
            // Setting the provider loads a molecule at once, so it comes after init and
            // setScrollbars.
            spanel.setMoleculeProvider(new SubstituentMoleculeProvider(this, spanel, substDlg));
            // Closing the substituent dialog asks no exit confirmation, and DISPOSE_ON_CLOSE below
            // releases it.
            spanel.setConfirmExit(false);
            substDlg.add(spanel);
            substDlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            substDlg.setTitle(RESOURCES.getString("newSubstituentDialog.title"));
            substDlg.pack();
            substDlg.setVisible(true);
        }
    }

    /**
     * Empty override, so the inherited action enabling is skipped here.
     */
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
}
