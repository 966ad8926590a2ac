package beldetia.marvin.common.swing;

import beldetia.marvin.common.MDocPasteListener;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.EditMolfileFrame;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.modules.datatransfer.CopyAsDialog;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.formats.MolImporter;
import beldetia.formats.MolExporter;
import beldetia.formats.MFileFormatUtil;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.JOptionPane;
import javax.swing.JMenuItem;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * The common base of the viewer and the sketcher panels: their parameters
 * (applet parameters or properties), user settings, display options (through a
 * {@link MolPainterCommon}), clean settings, property change events, the busy
 * cursor and the error display.
 */
public abstract class MolPanel extends JPanel implements HourglassHandler, CallbackIface, MolLoader.Handler,
        ActionListener, KeyListener, PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    /** Labels shared by the windows (OK, Cancel, ...). */
    public static final ResourceBundle GRESOURCES = getResourceBundle(MolPanel.class.getName());

    /** Implicit hydrogen levels, in the order of their display option values. */
    public static final String[] IMPLICITH_LEVELS = DispOptConsts.IMPLICITH_LEVELS;

    /** Chirality (R/S) label options, in the order of their display option values. */
    public static final String[] RS_OPTIONS = DispOptConsts.RS_OPTIONS;

    /** Navigation (mouse drag) modes, in the order of their display option values. */
    public static final String[] NAVMODES = DispOptConsts.MM_MODES;

    /** The version shown in the about texts. */
    protected static final String mver = versionOf(MolPanel.class);

    /** The applet this panel runs in, or null in an application. */
    protected transient JApplet applet;

    /** The display options the painters share. */
    public MolPainterCommon painterCommon = new MolPainterCommon();

    /** The user's settings. */
    protected UserSettings userSettings;

    /** Tells the listeners added with <code>addPropertyChangeListener</code>. */
    protected transient PropertyChangeSupport changeListeners;

    /** Where errors are shown. */
    protected transient ErrorDisplay errorDisplay;

    /** The help pages used when no help parameter names one (set by the panels). */
    protected URL defaultHelpURL, defaultQuickHelpURL;

    /** Whether the user changed the color scheme in the window (it is then saved on exit). */
    protected boolean colorSchemeChangedFromGUI = false;

    /** Whether the molecules are scaled to fit the panel. */
    protected boolean autoScale = true;

    /** The window settings saved with the documents (MRV), or null. */
    protected MPropertyContainer globalGUIProperties;

    /** Told when the panel puts up a new menu bar. */
    protected java.util.Vector<MenuBarChangeListener> menuBarChangeListeners =
            new java.util.Vector<MenuBarChangeListener>();

    /** Told when documents are pasted into the panel. */
    protected java.util.List<MDocPasteListener> pasteListeners =
            new java.util.concurrent.CopyOnWriteArrayList<MDocPasteListener>();

    /** The cursor of each navigation mode of {@link #NAVMODES} (null for the default one). */
    protected Cursor[] navmodeCursors = new Cursor[DispOptConsts.MM_MODES.length];

    /** The JavaScript module of the panel, or null. */
    protected transient MarvinModule jscripter;

    /** Whether the last save before exiting succeeded. */
    protected boolean isSavedBeforeExit = false;

    private final Component rootComponent;
    private final Object molPanelLock = new Object();
    private final EventListenerList actionListeners = new EventListenerList();
    private Properties properties = new Properties();
    private int cleanDim = 2;
    private int debug = 0;
    private int hourglassCount = 0;
    private Cursor savedCursor;
    private boolean saveGlobalGUIProperties = false;
    private boolean printEnabled = true;
    private final List<Window> windows = Collections.synchronizedList(new ArrayList<Window>());
    private transient SaveImageTool saveImageTool;
    private File file;
    private Color molbg = Color.white;
    private boolean running = false;
    private final Map<String, Molecule[]> molCache = new HashMap<String, Molecule[]>();

    /**
     * Creates the panel.
     * @param rootComponent the applet, window or panel that holds it
     * @param userSettings the settings, or null for new ones
     */
    protected MolPanel(Component rootComponent, UserSettings userSettings) {
        this.rootComponent = rootComponent;
        this.applet = rootComponent instanceof JApplet ? (JApplet) rootComponent : null;
        // A panel opened from another panel (a sketcher from a viewer cell) shares that panel's
        // settings instead of making new ones.
        this.userSettings = userSettings != null ? userSettings
                : rootComponent instanceof MolPanel ? ((MolPanel) rootComponent).getUserSettings()
                : new UserSettings();
        // Registering as owner lets the settings send their changes to propertyChange; destroy
        // removes the registration.
        this.userSettings.addOwner(this);
        initChangeSupport();
        errorDisplay = new SwingErrorDisplay(this, applet, this);
    }

    private void initChangeSupport() {
        // Every event goes to the JComponent's own listeners (the ones added with
        // addPropertyChangeListener on the panel), not to this support object's list.
        changeListeners = new PropertyChangeSupport(this) {
            private static final long serialVersionUID = 1L;

            // PropertyChangeSupport drops an event whose old and new values are equal and
            // non-null, and the component does the same. So setCleanDim(2) fires nothing while the
            // dimension is already 2.
            public void firePropertyChange(PropertyChangeEvent e) {
                MolPanel.this.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
            }
        };
    }

    private static String versionOf(Class<?> c) {
        Package p = c.getPackage();
        String v = p != null ? p.getImplementationVersion() : null;
        // The version comes from the jar manifest's Implementation-Version and is empty when there
        // is none.
        return v != null ? v : "";
    }

    // ------------------------------------------------------------ resources

    /**
     * Loads a resource bundle; keys it lacks answer with the key itself.
     * @param name the base name, usually a class name
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        return BasicActions.getResourceBundle(name);
    }

    /**
     * Returns a label of a bundle without its mnemonic mark (<code>&amp;</code>).
     * @param rb the bundle
     * @param key the key
     * @return the label
     */
    public static String getLabelResource(ResourceBundle rb, String key) {
        String s = rb.getString(key);
        int i = s.indexOf('&');
        // Only the first '&' is removed: "Sa&ve" gives "Save", and "A&&B" gives "A&B".
        return i >= 0 ? s.substring(0, i) + s.substring(i + 1) : s;
    }

    /**
     * Creates a menu labelled from the shared labels.
     * @param key the label key
     * @param mnemonic whether the menu gets its mnemonic
     * @return the menu
     */
    protected JMenu createMenuG(String key, boolean mnemonic) {
        return beldetia.marvin.util.SwingUtil.createMenu(GRESOURCES, key, mnemonic);
    }

    // ------------------------------------------------------------ about

    /** @return the program name, e.g. "MarvinView" */
    public abstract String getProgName();

    /** @return the about text */
    public abstract String getAppletInfo();

    /** @return the location of the help set */
    public abstract String getHelpSetLocation();

    /** @return the parameter naming the help page */
    protected abstract String getHelpPropertyName();

    /** @return the parameter naming the quick help page */
    protected abstract String getQuickHelpPropertyName();

    // ------------------------------------------------------------ parameters

    /**
     * Returns a parameter: the applet's, or else the property of that name.
     * @param name the parameter name
     * @return the value, or null
     */
    public String getParameter(String name) {
        // "a|b" asks for a, else for b; like applet parameters, names are not case sensitive
        for (String n : name.split("\\|")) {
            // The applet is asked with the name as written. The properties are asked in lower
            // case, because setProperties and changeProperty store lower-case keys: "colorScheme"
            // is looked up as "colorscheme".
            String v = applet != null ? applet.getParameter(n) : null;
            if (v == null) {
                v = properties.getProperty(n.toLowerCase());
            }
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Sets parameters of a panel that runs outside an applet (the others are kept) and
     * initializes the panel with them.
     * @param props the parameters
     */
    public void setProperties(Properties props) {
        for (String key : props.stringPropertyNames()) {
            // New values replace older ones of the same name in any case, and other keys are kept.
            // init then applies all the parameters again, not only the new ones.
            properties.setProperty(key.toLowerCase(), props.getProperty(key));
        }
        init();
    }

    /**
     * Initializes the panel from its parameters; an error is shown in the error display.
     */
    public void init() {
        try {
            molInit();
        } catch (Throwable t) {
            errorDisplay.error("Cannot initialize " + getProgName() + ": " + t, t);
        }
    }

    /**
     * Returns a copy of the parameters, for a panel made like this one (a viewer window of one
     * cell or a sketcher): the view handler of a table is left out. Names put in it are taken in
     * any case, so that they replace the panel's parameter of that name.
     * @return the parameters
     */
    public Properties getProperties() {
        Properties p = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Object put(Object key, Object value) {
                // Keys added later through put or setProperty are lower-cased, matching how
                // getParameter looks them up. A key that is not a String fails with
                // ClassCastException.
                return super.put(((String) key).toLowerCase(), value);
            }
        };
        p.putAll(properties);
        // The key is removed in its lower-case form, the form under which the parameters are
        // stored.
        p.remove("viewhandler");
        return p;
    }

    /**
     * Tells whether a parameter value means true ("true", "yes", "on" or "1").
     * @param s the value
     * @return whether it is true
     */
    public static boolean isTrue(String s) {
        // Case is ignored for the words but "1" must match exactly. null and any other text, such
        // as "0" or "no", mean false.
        return s != null && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")
                || s.equalsIgnoreCase("on") || s.equals("1"));
    }

    /**
     * Returns the user settings.
     * @return the settings
     */
    public UserSettings getUserSettings() {
        return userSettings;
    }

    /** @return the debug level */
    public int getDebug() {
        return debug;
    }

    /** @param debug the debug level, 0 for none */
    public void setDebug(int debug) {
        this.debug = debug;
    }

    /**
     * Returns the object that guards the state of the panel.
     * @return the lock
     */
    public Object getMolPanelLock() {
        // the component's constructor installs the look and feel (through overridden setters)
        // before the fields of the panel are set; the panel itself guards it meanwhile
        return molPanelLock != null ? molPanelLock : this;
    }

    /**
     * Returns the window settings saved with the documents (MRV), if any.
     * @return the properties, or null
     */
    public MPropertyContainer getGlobalGUIProperties() {
        return globalGUIProperties;
    }

    /** @param gpc the window settings to save with the documents */
    public void setGlobalGUIProperties(MPropertyContainer gpc) {
        globalGUIProperties = gpc;
    }

    /** @return whether the window settings are saved with the documents */
    public boolean getSaveGlobalGUIProperties() {
        return saveGlobalGUIProperties;
    }

    /** @param b whether the window settings are saved with the documents */
    public void setSaveGlobalGUIProperties(boolean b) {
        saveGlobalGUIProperties = b;
    }

    /** @param b whether printing is allowed */
    public void setPrintEnabled(boolean b) {
        boolean old = printEnabled;
        printEnabled = b;
        changeListeners.firePropertyChange("printEnabled", old, b);
    }

    // ------------------------------------------------------------ windows

    /**
     * Returns the frame the panel is shown in.
     * @return the frame, or null if it is in a dialog or not shown
     */
    public Frame getParentFrame() {
        Window w = getParentWindow();
        return w instanceof Frame ? (Frame) w : null;
    }

    /**
     * Returns the dialog the panel is shown in.
     * @return the dialog, or null if it is in a frame or not shown
     */
    public Dialog getParentDialog() {
        Window w = getParentWindow();
        return w instanceof Dialog ? (Dialog) w : null;
    }

    /**
     * Tells whether the panel is shown in a dialog rather than a frame.
     * @return true in a dialog
     */
    public boolean isParentWindowDialog() {
        return getParentDialog() != null;
    }

    private Window getParentWindow() {
        // A window given as root wins. Otherwise the panel's window is used, and then the root's
        // window, for a panel not yet added to a window.
        if (rootComponent instanceof Window) {
            return (Window) rootComponent;
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w == null && rootComponent != null) {
            w = SwingUtilities.getWindowAncestor(rootComponent);
        }
        return w;
    }

    /**
     * Returns where errors are shown.
     * @return the error display
     */
    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    public void beginHourglass() {
        synchronized (molPanelLock) {
            // Calls nest: only the outermost begin saves the cursor, and only the matching last
            // end restores it.
            if (hourglassCount++ == 0) {
                savedCursor = getCursor();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
    }

    public void endHourglass() {
        synchronized (molPanelLock) {
            // An end without a begin leaves the count at zero instead of making it negative, so
            // later begins still work.
            if (hourglassCount > 0 && --hourglassCount == 0) {
                setCursor(savedCursor);
            }
        }
    }

    /**
     * Tells the property change listeners.
     * @param name the property
     * @param oldValue the old value
     * @param newValue the new value
     */
    public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
        changeListeners.firePropertyChange(name, oldValue, newValue);
    }

    /**
     * Adds a listener of the panel's commands.
     * @param l the listener
     */
    public void addActionListener(ActionListener l) {
        actionListeners.add(ActionListener.class, l);
    }

    /**
     * Removes a listener of the panel's commands.
     * @param l the listener
     */
    public void removeActionListener(ActionListener l) {
        actionListeners.remove(ActionListener.class, l);
    }

    /**
     * Tells the action listeners that a command ran.
     * @param command the command
     */
    protected void fireActionEvent(String command) {
        fireActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
    }

    /**
     * Tells the action listeners about an event.
     * @param e the event
     */
    protected void fireActionEvent(ActionEvent e) {
        Object[] l = actionListeners.getListenerList();
        // EventListenerList stores pairs of class and listener, so the walk steps by two. Going
        // from the end tells the listener added last first.
        for (int i = l.length - 2; i >= 0; i -= 2) {
            if (l[i] == ActionListener.class) {
                ((ActionListener) l[i + 1]).actionPerformed(e);
            }
        }
    }

    // ------------------------------------------------------------ cleaning

    /** @return the dimension structures are cleaned in, 2 or 3 */
    public int getCleanDim() {
        return cleanDim;
    }

    /** @param dim the dimension structures are cleaned in, 2 or 3 */
    public void setCleanDim(int dim) {
        int old = cleanDim;
        cleanDim = dim;
        changeListeners.firePropertyChange("cleanDim", old, dim);
    }

    /**
     * Returns the clean options of the user settings.
     * @param dim 2 or 3
     * @return the options
     */
    public String getCleanOpts(int dim) {
        return dim == 3 ? userSettings.getClean3dOpts() : userSettings.getClean2dOpts();
    }

    /** @param opts the 2D clean options */
    public void doSetClean2dOpts(String opts) {
        userSettings.setClean2dOpts(opts);
    }

    /** @param opts the 2D clean options */
    public void setClean2dOpts(String opts) {
        userSettings.setClean2dOpts(opts);
    }

    /** @param opts the 3D clean options */
    public void setClean3dOpts(String opts) {
        userSettings.setClean3dOpts(opts);
    }

    // ------------------------------------------------------------ display options

    /** @return the display options, bits of {@link DispOptConsts} */
    public int getDispopts() {
        return painterCommon.getDispopts();
    }

    /**
     * Sets the display options.
     * @param opts the bits of {@link DispOptConsts}
     */
    public void setDispopts(int opts) {
        setDispopts(opts, true, true);
    }

    /**
     * Sets the display options.
     * @param opts the bits of {@link DispOptConsts}
     * @param fire whether the "dispopts" property change is fired
     * @param updateMenuStates whether the menus follow (subclasses that have menus use it)
     */
    public void setDispopts(int opts, boolean fire, boolean updateMenuStates) {
        int old = painterCommon.getDispopts();
        // The mask ~0 replaces every display option bit, unlike setDispoptBits, which changes only
        // the masked field.
        painterCommon.setDispopts(opts, ~0);
        if (fire) {
            fireDispoptsChange(old);
        }
    }

    /**
     * Fires the "dispopts" property change if the options differ from the old ones,
     * and repaints.
     * @param old the old options
     * @return whether they changed
     */
    protected boolean fireDispoptsChange(int old) {
        int now = painterCommon.getDispopts();
        // Setting the same options again fires nothing and does not repaint.
        if (now == old) {
            return false;
        }
        changeListeners.firePropertyChange("dispopts", old, now);
        repaint();
        return true;
    }

    private void setDispoptBits(int bits, int mask) {
        int old = painterCommon.getDispopts();
        // Only the bits inside the mask change; the other display options are kept.
        painterCommon.setDispopts(bits, mask);
        fireDispoptsChange(old);
    }

    private static int indexOf(String[] names, String s) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        // Unknown names throw instead of falling back to a default, so a bad parameter stops
        // molInit and init shows it.
        throw new IllegalArgumentException("Unknown value: " + s);
    }

    /** @return the implicit hydrogen level, one of {@link #IMPLICITH_LEVELS} */
    public String getImplicitH() {
        // The implicit hydrogen field has no offset: the masked bits are the index into
        // IMPLICITH_LEVELS.
        return IMPLICITH_LEVELS[painterCommon.getDispopts() & DispOptConsts.IMPLICITH_MASK];
    }

    /** @param s the implicit hydrogen level, one of {@link #IMPLICITH_LEVELS} */
    public void setImplicitH(String s) {
        doSetImplicitH(MolPainterCommon.getImplicitHFlagsOf(s));
    }

    /** @param level the index of the implicit hydrogen level */
    public void doSetImplicitH(int level) {
        setDispoptBits(level, DispOptConsts.IMPLICITH_MASK);
    }

    /** @return the color scheme, one of {@link DispOptConsts#COLOR_SCHEMES} */
    public String getColorScheme() {
        return DispOptConsts.COLOR_SCHEMES[(painterCommon.getDispopts() & DispOptConsts.COLORS_MASK)
                >> DispOptConsts.COLORS_OFFSET];
    }

    /** @param s the color scheme, one of {@link DispOptConsts#COLOR_SCHEMES} */
    public void setColorScheme(String s) {
        // The scheme's index i is stored as i << COLORS_OFFSET, and getColorScheme masks and
        // shifts right to read i back. An unknown name throws before anything changes.
        setDispoptBits(indexOf(DispOptConsts.COLOR_SCHEMES, s) << DispOptConsts.COLORS_OFFSET,
                DispOptConsts.COLORS_MASK);
    }

    /** @param scheme the index of the color scheme in {@link DispOptConsts#COLOR_SCHEMES} */
    public void doSetColorScheme(int scheme) {
        // An index outside COLOR_SCHEMES throws ArrayIndexOutOfBoundsException.
        setColorScheme(DispOptConsts.COLOR_SCHEMES[scheme]);
    }

    /** @param quality 0 low, 1 high drawing quality */
    public void doSetDispQuality(int quality) {
        setDispQuality(quality);
    }

    /** @return the navigation mode, one of {@link #NAVMODES} */
    public String getNavmode() {
        return NAVMODES[(painterCommon.getDispopts() & DispOptConsts.MM_MASK) >> DispOptConsts.MM_OFFSET];
    }

    /** @param s the navigation mode, one of {@link #NAVMODES} */
    public void setNavmode(String s) {
        doSetNavmode(s);
    }

    /** @param s the navigation mode, one of {@link #NAVMODES} */
    public void doSetNavmode(String s) {
        setDispoptBits(indexOf(NAVMODES, s) << DispOptConsts.MM_OFFSET, DispOptConsts.MM_MASK);
    }

    /** @param option the index of the chirality option in {@link #RS_OPTIONS} */
    public void doSetChiralitySupport(int option) {
        setDispoptBits(option << DispOptConsts.RS_OFFSET, DispOptConsts.RS_MASK);
        // The user setting keeps the option's name, not its index.
        userSettings.setChiralitySupport(RS_OPTIONS[option]);
    }

    /** @return the rendering style, one of {@link DispOptConsts#RENDERING_STYLES} */
    public String getRendering() {
        return DispOptConsts.RENDERING_STYLES[(painterCommon.getDispopts() & DispOptConsts.RENDERING_MASK)
                >> DispOptConsts.RENDERING_OFFSET];
    }

    /** @param s the rendering style, one of {@link DispOptConsts#RENDERING_STYLES} */
    public void setRendering(String s) {
        // getRenderingFlagsOf gives the flags already in place, so they are shifted down to an
        // index here; doSetRendering shifts them back up.
        doSetRendering(MolPainterCommon.getRenderingFlagsOf(s) >> DispOptConsts.RENDERING_OFFSET);
    }

    /** @param style the index of the rendering style in {@link DispOptConsts#RENDERING_STYLES} */
    public void doSetRendering(int style) {
        setDispoptBits(style << DispOptConsts.RENDERING_OFFSET, DispOptConsts.RENDERING_MASK);
    }

    /** @return the any-bond style, one of {@link DispOptConsts#ANYBOND_STYLES} */
    public String getAnyBond() {
        return DispOptConsts.ANYBOND_STYLES[(painterCommon.getDispopts() & DispOptConsts.ANYBOND_MASK)
                >> DispOptConsts.ANYBOND_OFFSET];
    }

    /** @param quality 0 low, 1 high drawing quality */
    public void setDispQuality(int quality) {
        painterCommon.setDispQuality(quality);
        repaint();
    }

    /** @param b whether atom numbers are shown */
    public void setAtomNumbersVisible(boolean b) {
        setDispoptBits(b ? DispOptConsts.ATNUM_FLAG : 0, DispOptConsts.ATNUM_FLAG);
    }

    /** @param b whether graph invariants are shown on the atoms */
    public void setGrinvVisible(boolean b) {
        setDispoptBits(b ? DispOptConsts.GRINV_FLAG : 0, DispOptConsts.GRINV_FLAG);
    }

    /** @param b whether atom-atom mapping is shown */
    public void setAtomMappingVisible(boolean b) {
        painterCommon.setAtomMappingVisible(b);
        repaint();
    }

    /** @param b whether lone pairs are shown */
    public void setLonePairsVisible(boolean b) {
        setDispoptBits(b ? DispOptConsts.LP_FLAG : 0, DispOptConsts.LP_FLAG);
    }

    /** @param b whether lone pairs are calculated automatically */
    public void setLonePairsAutoCalc(boolean b) {
        painterCommon.setLonePairsAutoCalc(b);
        userSettings.setLonePairAutoCalc(b);
        repaint();
    }

    /** @param b whether atom sets are colored */
    public void setSetColoringEnabled(boolean b) {
        setDispoptBits(b ? DispOptConsts.SET_SCHEME_FLAG : 0, DispOptConsts.SET_SCHEME_FLAG);
    }

    /** @return whether valence properties of query atoms are shown */
    public boolean isValencePropertyVisible() {
        return painterCommon.isValencePropertyVisible();
    }

    /** @param b whether valence properties of query atoms are shown */
    public void setValencePropertyVisible(boolean b) {
        painterCommon.setValencePropertyVisible(b);
        repaint();
    }

    /** @param b whether valence errors are shown in the viewer */
    public void setValenceErrorVisibleInView(boolean b) {
        painterCommon.setValenceErrorVisibleInView(b);
        userSettings.setValenceErrorVisibleInView(b);
        repaint();
    }

    /** @return the carbon label visibility, one of {@link DispOptConsts#CARBON_VIS_STYLES} */
    public String getCarbonVisibility() {
        return DispOptConsts.CARBON_VIS_STYLES[(painterCommon.getDispopts() & DispOptConsts.CARBON_VIS_MASK)
                >> DispOptConsts.CARBON_VIS_OFFSET];
    }

    /** @param s the carbon label visibility, one of {@link DispOptConsts#CARBON_VIS_STYLES} */
    public void setCarbonVisibility(String s) {
        // These flags already sit at their place in the options and are masked unchanged.
        setDispoptBits(MolPainterCommon.getCarbonVisibilityFlagsOf(s), DispOptConsts.CARBON_VIS_MASK);
    }

    /** @param s the ligand order visibility, one of {@link DispOptConsts#LIGAND_ORDER_STYLES} */
    public void setLigandOrderVisibility(String s) {
        // The call only checks the name: an unknown one throws before the painter is changed.
        indexOf(DispOptConsts.LIGAND_ORDER_STYLES, s);
        painterCommon.setLigandOrderVisibility(s);
        repaint();
    }

    /** @param method the aromatization method of the user settings */
    public void setAromatizeMethod(int method) {
        userSettings.setAromatizeMethod(method);
    }

    /** @param method the aromatization method of the user settings */
    public void doAromatizeMethod(int method) {
        setAromatizeMethod(method);
    }

    /**
     * Sets the atom symbol size; the panels' painters follow the "atomsize" property change.
     * @param size the atom symbol size, in bond lengths
     */
    public void setAtomsize(double size) {
        double old = userSettings.getAtomSize();
        userSettings.setAtomSize(size);
        // The painters take the new size from this event, so it must fire even though the panels
        // repaint as well.
        changeListeners.firePropertyChange("atomsize", Double.valueOf(old), Double.valueOf(size));
        repaint();
    }

    /** @param font the font of the atom labels */
    public void setAtomFont(Font font) {
        painterCommon.setBaseFont(font);
        userSettings.setAtomFont(font);
        repaint();
    }

    /** @return the spacing of double bond lines, in bond lengths */
    public double getBondSpacing() {
        return painterCommon.getBondSpacing();
    }

    /** @param spacing the spacing of double bond lines, in bond lengths */
    public void setBondSpacing(double spacing) {
        double old = getBondSpacing();
        painterCommon.setBondSpacing(spacing);
        userSettings.setBondSpacing(spacing);
        changeListeners.firePropertyChange("bondSpacing", old, spacing);
        repaintMols();
    }

    /** @param b whether the bond of the bond tool floats under the pointer */
    public void setBondDraggedAlong(boolean b) {
        userSettings.setBondDraggedAlong(b);
    }

    /** @param b whether valence errors are shown */
    public void setValenceErrorVisible(boolean b) {
        painterCommon.setValenceErrorVisible(b);
        userSettings.setValenceErrorVisible(b);
        repaintMols();
    }

    /**
     * Sets the color of an atom set.
     * @param set the set
     * @param c the color
     */
    public void setAtomSetColor(int set, Color c) {
        painterCommon.setAtomSetColor(set, c);
        repaint();
    }

    /**
     * Sets the color of a bond set.
     * @param set the set
     * @param c the color
     */
    public void setBondSetColor(int set, Color c) {
        painterCommon.setBondSetColor(set, c);
        repaint();
    }

    // ------------------------------------------------------------ files

    /**
     * Opens a structure file and shows its molecules. Without a file, the user chooses one.
     * @param f the file, or null to ask for one
     * @param format the format (with options), or null to recognize it
     */
    public void openMolfile(File f, String format) {
        // A canceled chooser returns before the busy cursor is shown.
        if (f == null && (f = chooseFileToOpen()) == null) {
            return;
        }
        beginHourglass();
        try {
            // null means the error has already been shown, and the panel's file and molecules are
            // left unchanged. An empty file gives an empty array, which is still loaded and
            // remembered.
            Molecule[] mols = readMols(f, format);
            if (mols != null) {
                for (Molecule m : mols) {
                    // Molecules without coordinates are cleaned before the panel shows them.
                    prepareMol(m);
                }
                molLoaded(mols, 0);
                fileOpened(f);
            }
        } finally {
            // The busy cursor is restored even when loading throws.
            endHourglass();
        }
    }

    /**
     * Asks the user for a structure file to open, starting in the folder files are opened from.
     * @return the file, or null if none was chosen
     */
    protected File chooseFileToOpen() {
        JFileChooser fc = new JFileChooser(getLoadCwdFromUserSettings());
        return fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION ? fc.getSelectedFile() : null;
    }

    /**
     * Keeps a file just opened: it becomes the panel's file, its folder the one files are opened
     * from, and it goes at the top of the recent files. A relative name is taken as absolute.
     * @param f the file
     */
    protected void fileOpened(File f) {
        // The absolute path is what the "file" event, the folder setting and the recent files
        // receive.
        f = f.getAbsoluteFile();
        setFile(f);
        setLoadCwdToUserSettings(f);
        addRecentFileToUserSettings(f);
    }

    /**
     * Reads every molecule of a file.
     * @param f the file
     * @param format the format (with options), or null to recognize it
     * @return the molecules, or null if the file cannot be read or parsed (the error is shown)
     */
    protected Molecule[] readMols(File f, String format) {
        try {
            MolImporter mi = new MolImporter(f, format);
            try {
                List<Molecule> mols = new ArrayList<Molecule>();
                Molecule m;
                while ((m = mi.read()) != null) {
                    mols.add(m);
                }
                return mols.toArray(new Molecule[mols.size()]);
            } finally {
                // The importer is closed even when reading fails. IOException from reading or
                // closing is shown and gives null.
                mi.close();
            }
        } catch (IOException ex) {
            errorDisplay.error("Cannot read " + f, ex);
            return null;
        }
    }

    /**
     * Takes loaded molecules. The panels show them; here the listeners are told by the
     * "molLoaded" property (its new value the index).
     * @param mols the molecules
     * @param index the index of the cell (or sketch) they go to, -1 for all
     */
    public void molLoaded(Molecule[] mols, long index) {
        // The old value is always null, so the event fires on every load, even for the same index
        // twice.
        changeListeners.firePropertyChange("molLoaded", null, Long.valueOf(index));
    }

    // ------------------------------------------------------------ commands and windows

    /**
     * Runs a command given by name (the panels add their own): "getParameter" returns the
     * parameter named by the argument.
     * @param name the command
     * @param arg its argument
     * @return the result, or null for a command the panel does not know
     */
    public Object callback(String name, Object arg) {
        if (name.equals("getParameter")) {
            return getParameter((String) arg);
        }
        return null;
    }

    /**
     * Puts a changed molecule into a cell (or the sketch).
     * @param index the cell index
     * @param mol the molecule
     */
    public abstract void updateMol(int index, Molecule mol);

    /**
     * Recomputes the graph invariant change count of a molecule whose conformer was changed, so
     * that its drawing is refreshed.
     * @param mol the molecule
     */
    public abstract void updateConformerGrinvCC(Molecule mol);

    /**
     * Shows a window that belongs to the panel; it is closed with the panel.
     * @param w the window
     */
    public void showWindow(Window w) {
        // A window already shown is not added twice, so one hideWindow or unregWindow forgets it.
        if (!windows.contains(w)) {
            windows.add(w);
        }
        w.setVisible(true);
    }

    /**
     * Closes a window shown with {@link #showWindow(Window)}.
     * @param w the window
     */
    public void hideWindow(Window w) {
        windows.remove(w);
        w.setVisible(false);
        w.dispose();
    }

    /**
     * Returns the tool that saves the drawing as an image, made on first use.
     * @return the tool
     */
    public SaveImageTool getSaveImageTool() {
        if (saveImageTool == null) {
            // Made on first use; the field is transient, so after deserialization it is made
            // again.
            saveImageTool = new SaveImageTool(this, this, this);
        }
        return saveImageTool;
    }

    /**
     * Asks the file an image is saved to.
     * @param type the kind of chooser (passed to the file chooser module)
     * @return whether a file was chosen
     */
    public boolean showSaveImageFileChooser(int type) {
        // The proposed name is the lower-cased program name: "MarvinView" gives "marvinview.png".
        return getSaveImageTool().showFileChooser(type, getProgName().toLowerCase() + ".png");
    }

    /**
     * Opens the source window of a cell: the molecule as text, as the view shows it (turned as
     * its painter turns it), editable and importable back into the cell.
     * @param doc the document of the cell
     * @param index the cell index
     * @param painter the painter of the cell, or null
     */
    public void editSource(MDocument doc, int index, MolPainter painter) {
        editSource(doc, index, painter, false);
    }

    /**
     * Opens the source window of a cell.
     * @param doc the document of the cell
     * @param index the cell index
     * @param painter the painter of the cell, or null
     * @param name whether the molecule is shown by its name instead of a molfile
     */
    public void editSource(MDocument doc, int index, MolPainter painter, boolean name) {
        // The document is cloned so that turning it to match the view leaves the cell's document
        // unchanged.
        MDocument shown = doc.cloneDocument();
        if (painter != null) {
            shown.transform(painter.getRTransform());
        }
        showWindow(new EditMolfileFrame(getParentWindow(), this, shown, index, name ? "name" : "mol"));
    }

    // ------------------------------------------------------------ settings of each panel kind

    /** @return the user setting that holds the default color scheme */
    protected abstract String getDefaultColorSchemePropertyName();

    /** @return the default color scheme of the panel kind */
    public abstract String getDefaultColorScheme();

    /** @param colorScheme the default color scheme of the panel kind */
    public abstract void setDefaultColorScheme(String colorScheme);

    /** @return the default background of the molecules */
    public abstract Color getDefaultMolbg();

    /** @param color the default background of the molecules */
    public abstract void setDefaultMolbg(Color color);

    /** @return the default any-bond style */
    public abstract String getDefaultAnyBond();

    /** @return the user setting that holds the default any-bond style */
    public abstract String getDefaultAnyBondPropertyName();

    /** @return the user setting that holds the default carbon label visibility */
    public abstract String getDefaultCarbonVisibilityPropertyName();

    /** @return the user setting that holds the default ligand order visibility */
    public abstract String getDefaultLigandOrderVisibilityPropertyName();

    /** @return the default rendering style */
    public abstract String getDefaultRendering();

    /** @param rendering the default rendering style */
    public abstract void setDefaultRendering(String rendering);

    /** @param navmode the default navigation mode */
    public abstract void setDefaultNavmode(String navmode);

    /** @return the user setting that holds the default rendering style */
    public abstract String getDefaultRenderingPropertyName();

    /** @return the user setting that holds the default implicit hydrogen level */
    protected abstract String getDefaultImplicitHPropertyName();

    /** @return the default implicit hydrogen level */
    public abstract String getDefaultImplicitH();

    /** @param implicitH the default implicit hydrogen level */
    public abstract void setDefaultImplicitH(String implicitH);

    /** @return whether R-groups are shown by default */
    protected abstract boolean getDefaultRgroupVisibility();

    /**
     * Gives the color of an atom set as the panel draws it.
     * @param set the set
     * @return the color
     */
    public abstract Color getAtomSetColor(int set);

    /** @return the carbon label visibility of the user settings of the panel kind */
    public String getDefaultCarbonVisibility() {
        return userSettings.getProperty(getDefaultCarbonVisibilityPropertyName());
    }

    /** @return the ligand order visibility of the user settings of the panel kind */
    public String getDefaultLigandOrderVisibility() {
        return userSettings.getProperty(getDefaultLigandOrderVisibilityPropertyName());
    }

    /** @return the ligand order visibility shown */
    public abstract String getLigandOrderVisibility();

    /**
     * Sets the color scheme of the sketcher and stores it in the user settings.
     * @param s the color scheme
     */
    public void setSketchColorScheme(String s) {
        setColorScheme(s);
        userSettings.setSketchColorScheme(s);
    }

    /**
     * Sets the implicit hydrogen level of the sketcher and stores it in the user settings.
     * @param s the level
     */
    public void setSketchImplicitH(String s) {
        setImplicitH(s);
        userSettings.setSketchImplicitH(s);
    }

    /**
     * Sets the color scheme of the viewer and stores it in the user settings.
     * @param s the color scheme
     */
    public void setViewColorScheme(String s) {
        setColorScheme(s);
        userSettings.setViewColorScheme(s);
    }

    /**
     * Sets the implicit hydrogen level of the viewer and stores it in the user settings.
     * @param s the level
     */
    public void setViewImplicitH(String s) {
        setImplicitH(s);
        userSettings.setViewImplicitH(s);
    }

    /** @param dir the folder files are opened from, stored in the user settings */
    public abstract void setLoadCwdToUserSettings(File dir);

    /** @return the folder files are opened from */
    public abstract File getLoadCwdFromUserSettings();

    /** @return the folder files are saved to */
    public abstract File getSaveCwdFromUserSettings();

    /** @param dir the directory of the last saved file, kept in the user settings */
    public abstract void setSaveCwdToUserSettings(File dir);

    /** @param file a file opened or saved, put at the top of the recent files */
    public abstract void addRecentFileToUserSettings(File file);

    // ------------------------------------------------------------ actions of the panels

    /** Shows the source window of the selected molecule. */
    public abstract void doSource();

    /** Copies the selection. */
    public abstract void doCopy();

    /** Copies the selection as SMILES. */
    public abstract void doCopySMILES();

    /** Copies the selection in a format the user picks. */
    public abstract void doCopyAs();

    /** Pastes the clipboard. */
    public abstract void doPaste();

    /** Opens the 3D viewer. */
    public abstract void doOpenMSpace();

    /** @param aromatic true to aromatize, false to dearomatize */
    public abstract void doAromatize(boolean aromatic);

    /** @param add true to add explicit hydrogens, false to remove them */
    public abstract void doHydrogenize(boolean add);

    /** @param dim cleans in 2 or 3 dimensions */
    public abstract void doClean(int dim);

    /** Cleans the wedges of the 2D structure. */
    public abstract void doClean2dWedgeBonds();

    /** Shows the conformers of the selection for choosing one. */
    public abstract void doClean3dSelConf();

    /** Makes bonds from the atom distances. */
    public abstract void doRegenBonds();

    /** Resets the rotation and zoom. */
    public abstract void doResetView();

    /** Saves the drawing as an image. */
    public abstract void doSaveImage();

    /** @param data the S-groups to expand */
    public abstract void doExpandSgroup(Object data);

    /** @param data the S-groups to contract */
    public abstract void doContractSgroup(Object data);

    /** Repaints the molecules. */
    protected abstract void repaintMols();

    /**
     * Repaints the component that shows a molecule.
     * @param index the cell (0 for the sketch)
     */
    public abstract void repaintMolComponent(int index);

    /** Goes on to the next transformation mode of the mouse. */
    protected abstract void nextTransformMode();

    /** @param later whether the read actions are enabled later, on the event thread */
    protected abstract void checkReadEnableActions(boolean later);

    /**
     * Cleans molecules.
     * @param index the cell (or a mask of what is cleaned)
     */
    protected abstract void clean(int index);

    /**
     * Shows the conformers of a molecule.
     * @param index the cell, or the dimension
     * @param mol the molecule
     */
    protected abstract void showConformers(int index, Molecule mol);

    /**
     * Adds the Help items to a menu.
     * @param menu the menu
     * @param icons whether items show icons (or whether it is a pull-down menu)
     * @param client a value stored with the items
     */
    public abstract void makeHelpMenu(Container menu, boolean icons, Object client);

    // ------------------------------------------------------------ life cycle

    /**
     * Reads the parameters the panels share: "debug", "implicitH", "colorScheme", "rendering",
     * "navmode", "chiralitySupport" (else the user's setting), "clean2dOpts", "clean3dOpts",
     * "autoScale".
     * @throws Throwable if a parameter is not valid
     */
    protected void molInit() throws Throwable {
        // The parameters are applied in this order. The first bad one throws and leaves the later
        // ones unapplied.
        String p;
        if ((p = getParameter("debug")) != null) {
            // The number is trimmed; non-numeric text throws NumberFormatException, and init shows
            // it.
            setDebug(Integer.parseInt(p.trim()));
        }
        if ((p = getParameter("implicitH")) != null) {
            setImplicitH(p);
        }
        if ((p = getParameter("colorScheme")) != null) {
            setColorScheme(p);
        }
        if ((p = getParameter("rendering")) != null) {
            setRendering(p);
        }
        if ((p = getParameter("navmode")) != null) {
            setNavmode(p);
        }
        // A "chiralitySupport" parameter wins over the user's setting, which is used only when the
        // parameter is absent.
        if ((p = getParameter("chiralitySupport")) != null || (p = userSettings.getChiralitySupport()) != null) {
            // Unlike doSetChiralitySupport, this does not write the value back to the user
            // settings. The parameter, or the setting it falls back to, changes only the display.
            setDispoptBits(indexOf(RS_OPTIONS, p) << DispOptConsts.RS_OFFSET, DispOptConsts.RS_MASK);
        }
        if ((p = getParameter("clean2dOpts")) != null) {
            doSetClean2dOpts(p);
        }
        if ((p = getParameter("clean3dOpts")) != null) {
            setClean3dOpts(p);
        }
        if ((p = getParameter("autoScale")) != null) {
            autoScale = isTrue(p);
        }
    }

    /**
     * Starts the panel (after it is shown).
     */
    public void molStart() {
        startstop(false);
    }

    /**
     * Starts or stops the panel; a stopped panel fires "running" false.
     * @param stop true to stop
     */
    public void startstop(boolean stop) {
        boolean old = running;
        running = !stop;
        changeListeners.firePropertyChange("running", old, running);
    }

    /**
     * Closes the windows the panel opened.
     */
    public void closeWindows() {
        Window[] ws;
        synchronized (windows) {
            // The windows are taken out under the list's lock and disposed outside it. A close
            // handler that calls unregWindow or hideWindow then finds the list already empty.
            ws = windows.toArray(new Window[windows.size()]);
            windows.clear();
        }
        for (Window w : ws) {
            w.setVisible(false);
            w.dispose();
        }
    }

    /**
     * Forgets a window the panel opened, when it is closed by the user.
     * @param w the window
     */
    public void unregWindow(Window w) {
        windows.remove(w);
    }

    /**
     * Tells whether exiting is canceled (e.g. unsaved changes the user wants to keep). The panels
     * that edit ask the user; others never cancel.
     * @return whether the panel stays
     */
    public boolean isExitCanceled() {
        return false;
    }

    /**
     * Releases the panel: its windows are closed.
     */
    public void destroy() {
        // Windows close first, then "running" false is fired, and only then does the panel stop
        // being an owner of the settings.
        closeWindows();
        startstop(true);
        userSettings.removeOwner(this);
    }

    /**
     * Exits: see {@link #exit(boolean)}.
     */
    public void exit() {
        exit(true);
    }

    /**
     * Saves the user settings and releases the panel; from the window, the window is closed too.
     * @param fromDisplay whether the user closes the window
     */
    public void exit(boolean fromDisplay) {
        try {
            // The settings are saved before the panel is released. A failure is shown, and exiting
            // still goes on.
            userSettings.save(null);
        } catch (IOException e) {
            errorDisplay.error("Cannot save the settings", e);
        } catch (SecurityException e) {
            // no settings file in a sandbox
        }
        destroy();
        Window w = getParentWindow();
        // The window is disposed only when the user closes it and the panel was not opened from
        // another panel, whose window it would otherwise dispose.
        if (fromDisplay && w != null && getParentMolPanel() == null) {
            w.dispose();
        }
    }

    /** Sets the cursor of the panel. */
    protected void initCursor() {
        initCursor(this);
    }

    /**
     * Gives a component the normal cursor, or the busy one while busy.
     * @param c the component, or null
     */
    protected void initCursor(Component c) {
        if (c != null) {
            // A component set up while the panel is busy gets the busy cursor and keeps it until
            // endHourglass resets the panel's cursor.
            c.setCursor(Cursor.getPredefinedCursor(hourglassCount > 0 ? Cursor.WAIT_CURSOR
                                                                       : Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Returns the panel this one was opened from (a sketcher opened from a viewer cell).
     * @return the panel, or null
     */
    public MolPanel getParentMolPanel() {
        return rootComponent instanceof MolPanel ? (MolPanel) rootComponent : null;
    }

    /** @return whether files may be read (not in a sandbox) */
    public boolean isReadEnabled() {
        return !beldetia.marvin.util.Environment.UNTRUSTED;
    }

    /** @return whether files may be written (not in a sandbox) */
    public boolean isWriteEnabled() {
        return !beldetia.marvin.util.Environment.UNTRUSTED;
    }

    /** @return whether molecules and templates are loaded from files and the "mol" parameter */
    public boolean isLoadingEnabled() {
        // An applet may still load from its code base when files may not be read.
        return isReadEnabled() || applet != null;
    }

    /** @return whether the molecules are scaled to fit the panel */
    public boolean getAutoScale() {
        return autoScale;
    }

    /** @param b whether the molecules are scaled to fit the panel */
    public void setAutoScale(boolean b) {
        autoScale = b;
    }

    /** @return the file last opened or saved, or null */
    public File getFile() {
        return file;
    }

    /** @param f the file last opened or saved */
    public void setFile(File f) {
        File old = file;
        file = f;
        changeListeners.firePropertyChange("file", old, f);
    }

    /**
     * Runs a JavaScript statement in the page of the applet, through the JavaScript module.
     * Outside an applet there is no page, and nothing is run.
     * @param script the statement
     */
    protected void js(String script) {
        if (applet == null || script == null) {
            return;
        }
        // The module is loaded on first use and given the error display and the applet once; later
        // calls only pass "js:" and the statement.
        if (jscripter == null) {
            jscripter = (MarvinModule) MarvinModule.load("view.JavaScripter", null);
            jscripter.modfunc(errorDisplay);
            jscripter.modfunc(applet);
        }
        jscripter.modfunc("js:" + script);
    }

    /**
     * Gets the location of the page of the about dialog.
     * @return the location, or null if the panel has none
     * @deprecated the about dialog shows the program information
     */
    @Deprecated
    public String getAboutPath() {
        return null;
    }

    /**
     * Shows a document in a viewer window.
     * @param threeD whether it is shown in 3D (cleaned in 3D if it is 2D)
     * @param doc the document
     * @param text a text shown under the molecule, or null
     * @param title the title of the window, or null for the molecule's name
     */
    public void setMarvinViewVisible(boolean threeD, MDocument doc, String text, String title) {
        CallbackIface frame = (CallbackIface) MarvinModule.load("view.swing.MViewFrame",
                SwingUtilities.getWindowAncestor(this));
        frame.callback("setMolPanel", this);
        frame.callback("setSketchDoc", doc);
        if (text != null) {
            frame.callback("setText", text);
        }
        frame.callback("newPanel", new Object[] {Integer.valueOf(threeD ? 3 : 2), title});
    }

    /**
     * Changes a parameter of the panel and tells the listeners.
     * @param name the parameter
     * @param value its new value
     */
    public void changeProperty(String name, String value) {
        // The parameter is stored in lower case, but the event carries the name as given. The old
        // value is null for a new parameter.
        String old = properties.getProperty(name.toLowerCase());
        properties.setProperty(name.toLowerCase(), value);
        changeListeners.firePropertyChange(name, old, value);
    }

    /** @return the file format parameter ("format"), or null */
    public String getFormat() {
        return getParameter("format");
    }

    /**
     * Returns the help page: the one the help parameter names (relative to the applet's code base,
     * or a page of the class path outside an applet), or the panel's default.
     * @return the URL, or null
     */
    public URL getHelpURL() {
        String p = getParameter(getHelpPropertyName());
        if (p != null) {
            // With no ':' outside an applet, the name is a class path resource. The leading "/"
            // makes Class.getResource take it from the root, not from this package. A missing
            // resource gives null, without falling back to the default page.
            if (applet == null && p.indexOf(':') < 0) {
                // a page of the class path, e.g. "beldetia/marvin/help/view-index.html"
                return MolPanel.class.getResource("/" + p);
            }
            try {
                // In an applet a relative name resolves against the code base. A malformed URL is
                // shown and the default page is returned.
                return applet != null ? new URL(applet.getCodeBase(), p) : new URL(p);
            } catch (MalformedURLException e) {
                errorDisplay.error("Bad help URL " + p, e);
            }
        }
        return defaultHelpURL;
    }

    // ------------------------------------------------------------ loading

    /**
     * Loads molecules (a molfile text, a file name or a URL), or a RasMol script, in the
     * background; the panel gets them through {@link #molLoaderFinished(MolLoader)}.
     * @param mol the molecule text, path or URL, or the script
     * @param format the format, or null to recognize it
     * @param id the number of the cell or of what is loaded
     * @param script whether a script is loaded (a cell with a script)
     */
    public void startLoader(String mol, String format, long id, boolean script) {
        try {
            // Outside an applet, relative names resolve against the working directory.
            // File.toURI() ends an existing directory with "/", so "a.mol" resolves inside it.
            URL base = applet != null ? applet.getCodeBase()
                    : new File(System.getProperty("user.dir")).toURI().toURL();
            new MolLoader(base, mol, id, this, errorDisplay, this, format, script, getDebug()).startThread();
        } catch (MalformedURLException e) {
            errorDisplay.error("Cannot load " + mol, e);
        }
    }

    /**
     * Takes the result of a loader. A loader that brought nothing (its error is already shown) is
     * done with; otherwise loaded files are remembered and the loader runs again on the event
     * thread (its second run), where the panels place what it loaded.
     * @param loader the loader
     * @return true if nothing is left to do with it
     */
    public boolean molLoaderFinished(final MolLoader loader) {
        Molecule[] mols = loader.getMols();
        // A loader that produced no molecules, script or abbreviation groups has already shown its
        // error. Returning true tells it that it is finished.
        if (mols == null && loader.getScript() == null && loader.getAbbrevGroups() == null) {
            return true;
        }
        // The second run calls back here. Returning false stops it from initializing and
        // scheduling itself again.
        if (loader.isSecondRun()) {
            return false;
        }
        if (mols != null && loader.getPath() != null) {
            // Loaders call this from their own threads, so the cache is guarded by its own lock;
            // getFromMolCache takes the same lock.
            synchronized (molCache) {
                molCache.put(loader.getPath(), mols);
            }
        }
        if (loader.getFile() != null) {
            setFile(loader.getFile());
        }
        // the panel takes the result on the event thread, in the loader's second run
        loader.initSecondRun(this, this);
        // The second run must happen on the event thread because it changes the components. When
        // this is already that thread it runs at once, so the result is placed before this method
        // returns.
        if (SwingUtilities.isEventDispatchThread()) {
            loader.run();
        } else {
            SwingUtilities.invokeLater(loader);
        }
        return false;
    }

    /**
     * Returns the molecules loaded before from a path.
     * @param path the path
     * @return the molecules, or null
     */
    public Molecule[] getFromMolCache(String path) {
        synchronized (molCache) {
            return molCache.get(path);
        }
    }

    /**
     * Follows the changes of the user settings (the panel registers as their owner): the
     * molecules are drawn again.
     * @param event the change
     */
    public void propertyChange(PropertyChangeEvent event) {
        // Only changes of the user settings redraw; other sources are ignored.
        if (event.getSource() == userSettings) {
            repaintMols();
        }
    }

    // ------------------------------------------------------------ clipboard and cleaning

    /**
     * Copies a document to the clipboard as the view shows it (turned as its painter turns it).
     * @param doc the document
     * @param painter the painter of its cell, or null
     * @param mode "smiles" copies SMILES text, "dialog" asks the format, anything else copies in
     *        the default formats
     * @throws SecurityException if the clipboard may not be used
     */
    public void setMClipboardMol(MDocument doc, MolPainter painter, String mode) throws SecurityException {
        MDocument shown = doc.cloneDocument();
        if (painter != null) {
            shown.transform(painter.getRTransform());
        }
        // A document whose main structure is not a Molecule copies nothing.
        Molecule mol = shown.getMainMoleculeGraph() instanceof Molecule
                ? (Molecule) shown.getMainMoleculeGraph() : null;
        if (mol == null) {
            return;
        }
        Properties props = new Properties();
        // The copy carries the panel's implicit hydrogen level and color scheme along with the
        // molecule.
        props.setProperty("implicitH", getImplicitH());
        props.setProperty("colorScheme", getColorScheme());
        if ("smiles".equals(mode)) {
            ClipboardHandler.putStringToClipboard(mol.toFormat("smiles"));
        } else if ("dialog".equals(mode)) {
            Window w = getParentWindow();
            CopyAsDialog dlg = w instanceof Frame ? new CopyAsDialog((Frame) w, userSettings.getCopyAsFormat())
                    : new CopyAsDialog((Dialog) w, userSettings.getCopyAsFormat());
            dlg.open();
            // The chosen format is remembered only when the user confirms a format.
            if (!dlg.canceled() && dlg.getSelectedFormat() != null) {
                userSettings.setCopyAsFormat(dlg.getSelectedFormat());
                ClipboardHandler.putMoleculeToClipboard(mol, props, dlg.getSelectedFormat());
            }
        } else {
            ClipboardHandler.putMoleculeToClipboard(mol, props);
        }
    }

    /**
     * Reads a molecule from the clipboard.
     * @return the molecule, or null if the clipboard holds none
     */
    public Molecule getMClipboardMol() {
        Object o = ClipboardHandler.getObjectFromClipboard();
        return o instanceof Molecule ? (Molecule) o : null;
    }

    /**
     * Cleans the molecule of a cell (or the sketch) in a dimension, which becomes the panel's.
     * @param dim 2 or 3
     * @param index the cell
     */
    public void cleanActionPerformed(int dim, int index) {
        // The dimension becomes the panel's clean dimension, so later cleaning of molecules
        // without coordinates (prepareMol) uses it too.
        if (dim != getCleanDim()) {
            setCleanDim(dim);
        }
        beginHourglass();
        try {
            clean(index);
        } finally {
            endHourglass();
        }
    }

    /**
     * Sets the wedges of a molecule again from the parities of its atoms.
     * @param index the cell
     * @param mol the molecule
     */
    protected void clean2dWedgeBonds(int index, Molecule mol) {
        int[] parity = new int[mol.getAtomCount()];
        for (int i = 0; i < parity.length; ++i) {
            parity[i] = mol.getParity(i);
        }
        // The parities are read and set back, with true, so the wedges are drawn again from the
        // same stereo information. A molecule with no atoms gives an empty array.
        mol.setParity(parity, true);
        updateMol(index, mol);
    }

    /**
     * Cleans a molecule in 3D if it is not 3D yet, then shows its conformers for choosing one.
     * @param index the cell
     * @param mol the molecule
     */
    protected void clean3dSelConf(int index, Molecule mol) {
        // Existing 3D coordinates are kept, and only 2D or 0D molecules are cleaned first.
        if (mol.getDim() != 3) {
            mol.clean(3, getCleanOpts(3));
        }
        showConformers(index, mol);
    }

    /**
     * Tells the molecule that its conformer changed, so that what is computed from its
     * coordinates is computed again.
     * @param mol the molecule
     */
    protected void calcConformersUpdateGrinvCC(Molecule mol) {
        mol.incGrinvCC();
    }

    // ------------------------------------------------------------ menu bar

    /** @param l told when the panel puts up a new menu bar */
    public void addMenuBarChangeListener(MenuBarChangeListener l) {
        menuBarChangeListeners.add(l);
    }

    /**
     * Finds the panel's own menu bar inside a root pane: a menu bar placed in the content (such as
     * a docking area), not the root pane's JMenuBar.
     * @param root the root pane
     * @return the menu bar, or null if there is none
     */
    public JMenuBar getMarvinMenuBar(JRootPane root) {
        return root != null ? findMenuBar(root.getContentPane()) : null;
    }

    private static JMenuBar findMenuBar(Container c) {
        for (Component k : c.getComponents()) {
            // The tree is searched depth first in component order, and the first menu bar found
            // wins. A JMenuBar is a Container too, so it is checked before descending.
            if (k instanceof JMenuBar) {
                return (JMenuBar) k;
            }
            if (k instanceof Container) {
                JMenuBar mb = findMenuBar((Container) k);
                if (mb != null) {
                    return mb;
                }
            }
        }
        return null;
    }

    /**
     * Puts a menu bar in the place of the panel's own menu bar in a root pane.
     * @param root the root pane
     * @param mb the new menu bar
     * @return whether the menu bar was replaced
     */
    public boolean updateMarvinMenuBar(JRootPane root, JMenuBar mb) {
        JMenuBar old = getMarvinMenuBar(root);
        // Nothing is done when no menu bar is found or the new one is already in place.
        if (old == null || old == mb) {
            return false;
        }
        Container parent = old.getParent();
        // The old menu bar's BorderLayout position, or else its index, is kept so that the new one
        // takes the same place.
        Object constraints = parent.getLayout() instanceof java.awt.BorderLayout
                ? ((java.awt.BorderLayout) parent.getLayout()).getConstraints(old) : null;
        int index = java.util.Arrays.asList(parent.getComponents()).indexOf(old);
        parent.remove(old);
        if (constraints != null) {
            parent.add(mb, constraints);
        } else {
            parent.add(mb, index);
        }
        // Validation lays out the replaced menu bar at once.
        parent.validate();
        return true;
    }

    /**
     * Colors a menu bar and its menus.
     * @param mb the menu bar
     * @param background the background
     * @param foreground the text color
     */
    public static void setColors(JMenuBar mb, Color background, Color foreground) {
        mb.setBackground(background);
        mb.setForeground(foreground);
        for (int i = 0; i < mb.getMenuCount(); ++i) {
            JMenu m = mb.getMenu(i);
            // getMenu gives null for a component of the bar that is not a JMenu.
            if (m != null) {
                m.setBackground(background);
                m.setForeground(foreground);
            }
        }
    }

    /**
     * Makes a molecule ready to be shown: one without coordinates is cleaned in the panel's
     * dimension.
     * @param mol the molecule
     */
    protected void prepareMol(Molecule mol) {
        // Only molecules with atoms and no coordinates are cleaned; an empty molecule is left as
        // it is.
        if (mol.getDim() == 0 && mol.getAtomCount() > 0) {
            mol.clean(getCleanDim(), getCleanOpts(getCleanDim()));
        }
    }

    // ------------------------------------------------------------ 3D viewer

    /**
     * Loads the 3D viewer's window class.
     * @param className the class of the window
     * @return the viewer, which takes its commands through callback
     * @throws RuntimeException if the 3D viewer cannot be loaded (e.g. no OpenGL)
     */
    protected CallbackIface loadMSpaceViewer(String className) {
        return (CallbackIface) MarvinModule.loadClass(className, null);
    }

    /**
     * Loads the 3D viewer (its dialog, not installed into a page).
     * @return the viewer
     * @throws RuntimeException if the 3D viewer cannot be loaded (e.g. no OpenGL)
     */
    protected CallbackIface loadMSpaceViewer() {
        try {
            // The viewer class is found by name at run time. Any failure, from a missing class to
            // a constructor error, becomes a RuntimeException.
            Class<?> c = Class.forName("beldetia.marvin.space.gui.MSpaceViewer");
            URL base = applet != null ? applet.getCodeBase() : null;
            // The constructor takes false and the applet's code base, which is null outside an
            // applet.
            return (CallbackIface) c.getConstructor(boolean.class, URL.class).newInstance(false, base);
        } catch (Exception e) {
            throw new RuntimeException("Cannot load the 3D viewer: " + e, e);
        }
    }

    /**
     * Returns the window of a loaded 3D viewer (its "getMSpaceViewer" answer), placed beside
     * the panel.
     * @param viewer the viewer
     * @return its window
     */
    protected Window getMSpaceViewer(CallbackIface viewer) {
        Window w = (Window) viewer.callback("getMSpaceViewer", null);
        // The viewer window is placed relative to the panel each time it is asked for.
        w.setLocationRelativeTo(this);
        return w;
    }

    /**
     * Returns the window of a loaded 3D viewer.
     * @param viewer the viewer
     * @return its window
     */
    protected Window getMSpaceDialog(CallbackIface viewer) {
        return getMSpaceViewer(viewer);
    }

    /** @param l told when documents are pasted into the panel */
    public void addPasteListener(MDocPasteListener l) {
        pasteListeners.add(l);
    }

    /**
     * Makes key strokes run an action while the panel's window is focused.
     * @param action the action
     * @param keys the key strokes, or null for the action's own accelerator
     */
    protected void initAccelerators(MAction action, javax.swing.KeyStroke[] keys) {
        if (keys == null) {
            Object k = action.getValue(javax.swing.Action.ACCELERATOR_KEY);
            // An action without a KeyStroke accelerator gets no key, but it is still put in the
            // action map.
            keys = k instanceof javax.swing.KeyStroke ? new javax.swing.KeyStroke[] {(javax.swing.KeyStroke) k}
                                                      : new javax.swing.KeyStroke[0];
        }
        String name = action.getActionCommand();
        for (javax.swing.KeyStroke ks : keys) {
            // WHEN_IN_FOCUSED_WINDOW makes the keys work wherever the focus is in the panel's
            // window. The action command links the input map to the action map.
            getInputMap(WHEN_IN_FOCUSED_WINDOW).put(ks, name);
        }
        getActionMap().put(name, action);
    }

    /** @return the background of the molecules */
    public Color getMolbg() {
        return molbg;
    }

    /**
     * Sets the background of the molecules ("molbg" property change) and draws them again.
     * @param c the color
     */
    public void setMolbg(Color c) {
        Color old = molbg;
        molbg = c;
        changeListeners.firePropertyChange("molbg", old, c);
        repaintMols();
    }

    /** @return whether the R-group definitions are shown */
    public boolean isRgroupsVisible() {
        return (painterCommon.getDispopts() & DispOptConsts.RGROUPS_FLAG) != 0;
    }

    /**
     * Makes the cursors of the navigation modes that have none yet (the drag cursors shown
     * over the molecules), before the menus of the modes are built.
     */
    protected void createVecs() {
        // The cursors follow the order of NAVMODES. Only empty slots are filled, so a cursor set
        // earlier is kept, and modes beyond this table keep the default cursor.
        int[] cursors = {Cursor.MOVE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.HAND_CURSOR, Cursor.HAND_CURSOR,
                         Cursor.N_RESIZE_CURSOR};
        for (int i = 0; i < navmodeCursors.length && i < cursors.length; ++i) {
            if (navmodeCursors[i] == null) {
                navmodeCursors[i] = Cursor.getPredefinedCursor(cursors[i]);
            }
        }
    }

    /**
     * Makes the bonds of a cell's molecule again from the atom distances.
     * @param index the cell
     * @return whether the molecule changed
     */
    protected boolean regenBonds(int index) {
        // The molecule comes through the panel's "getMol" callback. The base class answers null,
        // so here nothing changes and false is returned.
        Object o = callback("getMol", Integer.valueOf(index));
        if (!(o instanceof Molecule)) {
            return false;
        }
        Molecule m = (Molecule) o;
        m.regenBonds();
        updateMol(index, m);
        return true;
    }

    /**
     * Adds the Help menu to a menu bar.
     * @param mb the menu bar
     * @param icons whether the items show icons
     * @param client the value stored with the items, or null
     */
    public void addHelpMenu(JMenuBar mb, boolean icons, Object client) {
        // The menu gets a mnemonic only when its items show no icons.
        JMenu menu = createMenuG("help", !icons);
        menu.setName("help");
        makeHelpMenu(menu, icons, client);
        mb.add(menu);
    }

    /** The Tools menu module (the calculator plugins), or null if there are none. */
    private transient CallbackIface pluginManager;
    private transient boolean pluginManagerTried;

    private CallbackIface getPluginManager() {
        // Loading is tried only once. A missing plugin manager is remembered as null, so later
        // menus do not try again.
        if (!pluginManagerTried) {
            pluginManagerTried = true;
            try {
                CallbackIface pm = (CallbackIface) MarvinModule.loadClass("beldetia.marvin.plugin.PluginManager", null);
                pluginManager = (CallbackIface) pm.callback("init", this);
            } catch (RuntimeException | LinkageError e) {
                // the plugins are not installed: no Tools menu
                pluginManager = null;
            }
        }
        return pluginManager;
    }

    /**
     * Adds the Tools menu of the calculator plugins to a menu bar, if there are plugins; each
     * item runs {@link #pluginActionPerformed(String, int)} through the panel's action handler.
     * @param mb the menu bar
     * @param client the value stored with the items, or null
     */
    public void addToolsMenu(JMenuBar mb, Object client) {
        CallbackIface pm = getPluginManager();
        if (pm == null) {
            return;
        }
        JMenu tools = createMenuG("tools", true);
        tools.setName("tools");
        Map<String, JMenu> groups = new HashMap<String, JMenu>();
        int n = ((Integer) pm.callback("getCount", null)).intValue();
        for (int i = 0; i < n; ++i) {
            Integer k = Integer.valueOf(i);
            final String key = (String) pm.callback("getKey", k);
            JMenuItem item = new JMenuItem((String) pm.callback("getMenu", k));
            item.setMnemonic(((Character) pm.callback("getMnemonic", k)).charValue());
            // The command is "plugin_" and the key; pluginActionPerformed removes the prefix, so
            // "plugin_x" runs plugin "x".
            item.setActionCommand("plugin_" + key);
            item.putClientProperty("clientValue", client);
            item.addActionListener(this);
            String group = (String) pm.callback("getGroup", k);
            JMenu parent = tools;
            if (group != null && group.length() != 0) {
                // A group becomes a submenu, made for its first item and reused after. Its
                // mnemonic comes from that first item.
                parent = groups.get(group);
                if (parent == null) {
                    parent = new JMenu(group);
                    parent.setMnemonic(((Character) pm.callback("getGroupMnemonic", k)).charValue());
                    groups.put(group, parent);
                    tools.add(parent);
                }
            }
            // The separator goes before the item, inside the group's submenu when it has one.
            if (((Boolean) pm.callback("getSeparator", k)).booleanValue()) {
                parent.addSeparator();
            }
            parent.add(item);
        }
        mb.add(tools);
    }

    /**
     * Runs a calculator plugin of the Tools menu on a cell's molecule.
     * @param command "plugin_" and the key of the plugin
     * @param index the cell
     */
    public void pluginActionPerformed(String command, int index) {
        CallbackIface pm = getPluginManager();
        if (pm == null) {
            return;
        }
        Object mol = callback("getMol", Integer.valueOf(index));
        // The plugin gets the molecule the "getMol" callback answers, which may be null, and the
        // cell index.
        pm.callback("runPlugin", new Object[] {command.substring("plugin_".length()), mol, Integer.valueOf(index)});
    }

    /**
     * Saves a molecule, asking the file and format unless the panel's file is saved again.
     * @param f the file, or null to ask it (or, for "save", to use the panel's file)
     * @param format the format, or null for the one the file name tells
     * @param mode "save", "saveAs", or "saveAll" / "saveMore" for the molecules of all or
     *        chosen cells, written by the panel's callback of that name
     * @param mol the molecule ("save", "saveAs")
     * @param painter the painter of the molecule, or null
     * @param multiple whether the file may hold several molecules
     */
    public void saveMolfile(File f, String format, String mode, Molecule mol, MolPainter painter,
                            boolean multiple) {
        // These overloads put several molecules into one file exactly when the file may hold
        // several.
        saveMolfile(f, format, mode, mol, painter, multiple, false, multiple);
    }

    /**
     * Saves a molecule, as {@link #saveMolfile(File, String, String, Molecule, MolPainter, boolean)}.
     * @param f the file, or null
     * @param format the format, or null
     * @param mode the save mode
     * @param mol the molecule
     * @param painter the painter, or null
     * @param multiple whether the file may hold several molecules
     * @param confirm whether an existing file is overwritten only after the user agrees
     */
    public void saveMolfile(File f, String format, String mode, Molecule mol, MolPainter painter,
                            boolean multiple, boolean confirm) {
        saveMolfile(f, format, mode, mol, painter, multiple, confirm, multiple);
    }

    /**
     * Saves one or more molecules.
     * @param f the file, or null
     * @param format the format, or null
     * @param mode "save", "saveAs", "saveAll" or "saveMore"
     * @param mol the molecule ("save", "saveAs")
     * @param painter the painter, or null
     * @param multiple whether the file may hold several molecules
     * @param confirm whether an existing file is overwritten only after the user agrees
     * @param multiSD whether several molecules go into one file (otherwise only the first)
     */
    public void saveMolfile(File f, String format, String mode, Molecule mol, MolPainter painter,
                            boolean multiple, boolean confirm, boolean multiSD) {
        // For "saveAll" and "saveMore" the mol argument is ignored; the cells are written by the
        // panel's callback instead.
        boolean many = mode.equals("saveAll") || mode.equals("saveMore");
        // Only "save" falls back to the panel's file. "saveAs" and the many-molecule modes always
        // ask unless a file is given.
        if (f == null && mode.equals("save")) {
            f = getFile();
        }
        int[] selected = null;
        if (f == null) {
            JFileChooser fc = new JFileChooser(getSaveCwdFromUserSettings());
            JTextField records = null;
            if (mode.equals("saveMore")) {
                // the record of the viewer's selected cell, else all
                ViewPanel vp = this instanceof ViewPanel ? (ViewPanel) this : null;
                int sel = vp != null ? vp.getSelectedCellIndex() : -1;
                // The field shows the selected cell's record as a number from 1 (record index 0
                // shows "1"). With no selection it shows all cells, e.g. "1-7" for 7 cells, and at
                // least "1-1".
                records = new JTextField(sel >= 0 ? "" + (vp.getViewHandler().recordIndexFromMolCellIndex(sel) + 1)
                        : "1-" + Math.max(1, getMolCount()), 10);
                JPanel acc = new JPanel();
                acc.add(new javax.swing.JLabel("Records:"));
                acc.add(records);
                fc.setAccessory(acc);
            }
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            f = fc.getSelectedFile();
            // Confirmation is only asked for a file picked in the chooser. A file passed in, or
            // the panel's own file for "save", is overwritten without asking.
            if (confirm && f.exists() && JOptionPane.showConfirmDialog(this, f + " exists. Overwrite it?",
                    "Save", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                return;
            }
            if (records != null) {
                selected = parseRecords(records.getText());
            }
        }
        if (format == null) {
            format = formatOfExtension(MFileFormatUtil.getKnownExtension(f.getName()));
            if (format == null) {
                // With no format from the extension, several molecules in one file go to SDF and
                // everything else to MRV.
                format = many && multiSD ? "sdf" : "mrv";
            }
        }
        setSaveCwdToUserSettings(f);
        if (many) {
            // "saveMore" without a chooser (a file was given) saves every record. With 4 cells
            // that is "1-4", so indexes 0 to 3.
            if (mode.equals("saveMore") && selected == null) {
                selected = parseRecords("1-" + Math.max(1, getMolCount()));
            }
            // The SaveTarget appends to the file, so old content is deleted first; otherwise the
            // new records would follow what the file held before. A failed delete is not reported.
            new java.io.File(f.getPath()).delete();
            // The panel's callback for the mode writes the molecules through the SaveTarget. The
            // array holds the file, format, target, an unused slot and the record indexes (null
            // for "saveAll").
            callback(mode, new Object[] {f, format, new SaveTarget(), null, selected});
            addRecentFileToUserSettings(f);
            return;
        }
        if (mol == null) {
            errorDisplay.error("No molecule to save", null);
            return;
        }
        try {
            // Files.write creates or truncates the file and writes the exported text as UTF-8. The
            // panel's file and recent files change only after the write succeeds.
            java.nio.file.Files.write(f.toPath(), MolExporter.exportToFormat(mol, format)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            setFile(f);
            addRecentFileToUserSettings(f);
            // Subclasses learn of a successful single-molecule save through this callback.
            callback("savePerformed", null);
        } catch (IOException e) {
            errorDisplay.error("Cannot save " + f + ": " + e.getMessage(), e);
        }
    }

    /** The name of the format whose file names end with an extension (with its dot), or null. */
    private static String formatOfExtension(String ext) {
        if (ext != null) {
            // The extension may come with or without its dot; ".sdf" and "sdf" are compared the
            // same way.
            String e = ext.startsWith(".") ? ext.substring(1) : ext;
            for (beldetia.formats.MFileFormat f : MFileFormatUtil.findFormats(null, beldetia.formats.MFileFormat.F_EXPORT,
                    beldetia.formats.MFileFormat.F_EXPORT)) {
                for (String x : f.getExtensions()) {
                    // The comparison ignores case, and the first export format listing the
                    // extension wins.
                    if (x.equalsIgnoreCase(e)) {
                        return f.getName();
                    }
                }
            }
        }
        return null;
    }

    /** @return the number of molecule cells of the panel (one, unless it is a table) */
    public int getMolCount() {
        // Panels with several cells give their own count. Saving with "saveMore" uses it for the
        // default record range.
        return 1;
    }

    /**
     * Reads record numbers such as "1-3,5" (from 1).
     * @return the indexes, from 0, ascending
     */
    private static int[] parseRecords(String s) {
        // The TreeSet sorts the indexes and drops duplicates. "3,1-2,2" gives {0, 1, 2}, and
        // "1-3,5" gives {0, 1, 2, 4}.
        java.util.TreeSet<Integer> set = new java.util.TreeSet<Integer>();
        for (String part : s.split(",")) {
            part = part.trim();
            // Empty parts are skipped, so "1,,2" and "" are accepted; "" gives an empty array.
            if (part.length() == 0) {
                continue;
            }
            int dash = part.indexOf('-');
            // A part that is not a number throws NumberFormatException to the caller.
            int a = Integer.parseInt((dash < 0 ? part : part.substring(0, dash)).trim());
            int b = dash < 0 ? a : Integer.parseInt(part.substring(dash + 1).trim());
            // A range written backwards, such as "5-3", adds nothing. "0" adds index -1.
            for (int i = a; i <= b; ++i) {
                set.add(i - 1);
            }
        }
        int[] r = new int[set.size()];
        int k = 0;
        for (int i : set) {
            r[k++] = i;
        }
        return r;
    }

    /**
     * Where the panel writes the molecules it saves: "simpleWrite" with the file, the text and
     * whether it is appended.
     */
    private final class SaveTarget implements CallbackIface {
        public Object callback(String name, Object arg) {
            if (name.equals("simpleWrite")) {
                Object[] a = (Object[]) arg;
                File f = (File) a[0];
                // A null text writes nothing and leaves the file as it is.
                if (a[1] == null) {
                    return null;
                }
                // Bytes are written unchanged; any other object is written as its toString() in
                // UTF-8.
                byte[] data = a[1] instanceof byte[] ? (byte[]) a[1]
                        : a[1].toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                // Opened in append mode, so each "simpleWrite" adds to what the previous ones
                // wrote. saveMolfile deletes the file before the first write.
                try (java.io.OutputStream w = new java.io.FileOutputStream(f, true)) {
                    w.write(data);
                } catch (IOException e) {
                    // Write errors are shown, not thrown, so the caller carries on with the next
                    // record.
                    errorDisplay.error("Cannot write " + f + ": " + e.getMessage(), e);
                }
            }
            return null;
        }
    }
}
