package beldetia.marvin.common.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.modules.EditMolfileFrame;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.HourglassHandler;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * The common base of the viewer and the sketcher panels: their parameters
 * (applet parameters or properties), user settings, display options (through a
 * {@link MolPainterCommon}), clean settings, property change events, the busy
 * cursor and the error display.
 */
public abstract class MolPanel extends JPanel implements HourglassHandler, CallbackIface {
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
    protected MolPainterCommon painterCommon = new MolPainterCommon();

    /** The user's settings. */
    protected UserSettings userSettings;

    /** Tells the listeners added with <code>addPropertyChangeListener</code>. */
    protected transient PropertyChangeSupport changeListeners;

    /** Where errors are shown. */
    protected transient ErrorDisplay errorDisplay;

    private final Component rootComponent;
    private final Object molPanelLock = new Object();
    private final EventListenerList actionListeners = new EventListenerList();
    private Properties properties = new Properties();
    private int cleanDim = 2;
    private int debug = 0;
    private int hourglassCount = 0;
    private Cursor savedCursor;
    private MPropertyContainer globalGUIProperties;
    private boolean saveGlobalGUIProperties = false;
    private boolean printEnabled = true;
    private final List<Window> windows = Collections.synchronizedList(new ArrayList<Window>());
    private transient SaveImageTool saveImageTool;

    /**
     * Creates the panel.
     * @param rootComponent the applet, window or panel that holds it
     * @param userSettings the settings, or null for new ones
     */
    protected MolPanel(Component rootComponent, UserSettings userSettings) {
        this.rootComponent = rootComponent;
        this.applet = rootComponent instanceof JApplet ? (JApplet) rootComponent : null;
        this.userSettings = userSettings != null ? userSettings : new UserSettings();
        initChangeSupport();
        errorDisplay = new SwingErrorDisplay(this, applet, this);
    }

    private void initChangeSupport() {
        changeListeners = new PropertyChangeSupport(this) {
            private static final long serialVersionUID = 1L;

            public void firePropertyChange(PropertyChangeEvent e) {
                MolPanel.this.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
            }
        };
    }

    private static String versionOf(Class<?> c) {
        Package p = c.getPackage();
        String v = p != null ? p.getImplementationVersion() : null;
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
        String v = applet != null ? applet.getParameter(name) : null;
        return v != null ? v : properties.getProperty(name);
    }

    /**
     * Sets the parameters of a panel that runs outside an applet.
     * @param props the parameters
     */
    public void setProperties(Properties props) {
        properties = new Properties();
        properties.putAll(props);
    }

    /**
     * Returns a copy of the parameters, for a panel made like this one.
     * @return the parameters
     */
    public Properties getProperties() {
        Properties p = new Properties();
        p.putAll(properties);
        return p;
    }

    /**
     * Tells whether a parameter value means true ("true", "yes", "on" or "1").
     * @param s the value
     * @return whether it is true
     */
    public static boolean isTrue(String s) {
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
        return molPanelLock;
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

    /** @return whether printing is allowed */
    public boolean isPrintEnabled() {
        return printEnabled;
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

    private Window getParentWindow() {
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
            if (hourglassCount++ == 0) {
                savedCursor = getCursor();
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        }
    }

    public void endHourglass() {
        synchronized (molPanelLock) {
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
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        Object[] l = actionListeners.getListenerList();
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
        if (now == old) {
            return false;
        }
        changeListeners.firePropertyChange("dispopts", old, now);
        repaint();
        return true;
    }

    private void setDispoptBits(int bits, int mask) {
        int old = painterCommon.getDispopts();
        painterCommon.setDispopts(bits, mask);
        fireDispoptsChange(old);
    }

    private static int indexOf(String[] names, String s) {
        for (int i = 0; i < names.length; ++i) {
            if (names[i].equalsIgnoreCase(s)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown value: " + s);
    }

    /** @return the implicit hydrogen level, one of {@link #IMPLICITH_LEVELS} */
    public String getImplicitH() {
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
        setDispoptBits(indexOf(DispOptConsts.COLOR_SCHEMES, s) << DispOptConsts.COLORS_OFFSET,
                DispOptConsts.COLORS_MASK);
    }

    /** @param scheme the index of the color scheme in {@link DispOptConsts#COLOR_SCHEMES} */
    public void doSetColorScheme(int scheme) {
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
        userSettings.setChiralitySupport(RS_OPTIONS[option]);
    }

    /** @return the rendering style, one of {@link DispOptConsts#RENDERING_STYLES} */
    public String getRendering() {
        return DispOptConsts.RENDERING_STYLES[(painterCommon.getDispopts() & DispOptConsts.RENDERING_MASK)
                >> DispOptConsts.RENDERING_OFFSET];
    }

    /** @param s the rendering style, one of {@link DispOptConsts#RENDERING_STYLES} */
    public void setRendering(String s) {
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

    /** @param s the any-bond style, one of {@link DispOptConsts#ANYBOND_STYLES} */
    public void setAnyBond(String s) {
        setDispoptBits(MolPainterCommon.getAnyBondFlagsOf(s), DispOptConsts.ANYBOND_MASK);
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
        setDispoptBits(MolPainterCommon.getCarbonVisibilityFlagsOf(s), DispOptConsts.CARBON_VIS_MASK);
    }

    /** @param s the ligand order visibility, one of {@link DispOptConsts#LIGAND_ORDER_STYLES} */
    public void setLigandOrderVisibility(String s) {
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
        if (f == null) {
            JFileChooser fc = new JFileChooser();
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            f = fc.getSelectedFile();
        }
        beginHourglass();
        try {
            molLoaded(readMols(f, format), -1);
            changeListeners.firePropertyChange("file", null, f);
        } catch (IOException ex) {
            errorDisplay.error("Cannot read " + f, ex);
        } finally {
            endHourglass();
        }
    }

    /**
     * Reads every molecule of a file.
     * @param f the file
     * @param format the format (with options), or null to recognize it
     * @return the molecules
     * @throws IOException if the file cannot be read or parsed
     */
    protected Molecule[] readMols(File f, String format) throws IOException {
        MolImporter mi = new MolImporter(f, format);
        try {
            List<Molecule> mols = new ArrayList<Molecule>();
            Molecule m;
            while ((m = mi.read()) != null) {
                mols.add(m);
            }
            return mols.toArray(new Molecule[mols.size()]);
        } finally {
            mi.close();
        }
    }

    /**
     * Takes loaded molecules. The panels show them; here the listeners are told by the
     * "molLoaded" property (its new value the index).
     * @param mols the molecules
     * @param index the index of the cell (or sketch) they go to, -1 for all
     */
    public void molLoaded(Molecule[] mols, int index) {
        changeListeners.firePropertyChange("molLoaded", null, Integer.valueOf(index));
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
        MDocument shown = doc.cloneDocument();
        if (painter != null) {
            shown.transform(painter.getRTransform());
        }
        showWindow(new EditMolfileFrame(getParentWindow(), this, shown, index, name ? "name" : "mol"));
    }
}
