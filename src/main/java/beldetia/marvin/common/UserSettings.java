package beldetia.marvin.common;

import beldetia.common.util.ColorParser;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.marvin.util.Environment;
import beldetia.util.DotfileUtil;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

public class UserSettings {

    public static final String PROPERTY_TYPE_TRANSIENT = "transient";
    public static final String PROPERTY_TYPE_PERSISTENT = "persistent";
    public static final String PROPERTY_TYPE_DEFAULT = "default";
    public static final String PROPERTY_TYPE_ALL = "all";
    public static final int MAX_RECENT_FILE_LIST_SIZE = 10;
    public static final int MIN_RECENT_FILE_LIST_SIZE = 1;
    /**
     * Filename of the default marvin configuration.
     */
    public static final String MARVIN_CONFIG_DEFAULT_PATH = "marvin.properties";
    /**
     * Keys listed here are never loaded from or saved to the configuration file.
     */
    private static Collection TRANSIENT_IDS = Collections.unmodifiableSet(
            new HashSet(Arrays.asList(new String[]{"customizationEnabled", "serializedMenuconfig", "menuconfig", "shortcuts", "lazyMenus",
        "transferSelection", "confirmTransfer", "transferButtonVisible", "useComponentActions",
        "imageScale", "setColorScheme", "customizationDirectory",
        "viewonly", "moreEnabled", "menubar", "noAntialias",
        "atomMappingVisible", "atomNumbersVisible", "atomPropertiesVisible",
        "lonePairsVisible", "noAtomSymbols3D", "dimension",
        "isSketcher",
        "maxScale",
        "buttonmenubar", "toolbarFloatable", "defaultTool", "symbols"})));
    private static ResourceBundle resources = ResourceBundle.getBundle("beldetia.marvin.common.UserSettings", Locale.getDefault());
    /**
     * Default values of properties, loaded from {@code UserSettings_defaultProps.properties}.
     */
    private static Properties defaultProperties = loadDefaults();
    private long timeStamp;
    private PropertyChangeSupport propChangeSup = new PropertyChangeSupport(this);
    private int ownerCount = 0;
    private String configFileName = MARVIN_CONFIG_DEFAULT_PATH;
    private Properties persistentProperties;
    private Properties transientProperties;
    @Deprecated
    public static final double DEFAULT_SKETCH_ARROW_HEAD_LENGTH = 0.8;
    @Deprecated
    public static final double DEFAULT_SKETCH_ARROW_HEAD_WIDTH = 0.5;
    @Deprecated
    public static final int MYTEMPLATES_GROUP_INDEX = 128;
    @Deprecated
    public static final String CLEAN_H_OPTION = "cleanHOption";
    @Deprecated
    public static final int MAX_VIEW_RECENT_FILE_LIST_SIZE = 10;
    @Deprecated
    public static final int MIN_VIEW_RECENT_FILE_LIST_SIZE = 1;
    @Deprecated
    public static final int DEFAULT_VIEW_RECENT_FILE_LIST_SIZE = 4;
    @Deprecated
    public static final int MAX_SKETCH_RECENT_FILE_LIST_SIZE = 10;
    @Deprecated
    public static final int MIN_SKETCH_RECENT_FILE_LIST_SIZE = 1;
    @Deprecated
    public static final int DEFAULT_SKETCH_RECENT_FILE_LIST_SIZE = 4;
    @Deprecated
    public static final boolean DEFAULT_LONE_PAIR_AUTOCALC = true;
    @Deprecated
    public static final boolean DEFAULT_BOND_IN_HAND = true;

    /**
     * This looks up "key.sep" first, then "key", and falls back to the key itself, so the result
     * is never null.
     */
    public static String getDescription(String key, String sep) {
        String desc = null;
        if (sep != null) {
            try {
                desc = resources.getString(key + "." + sep);
            } catch (MissingResourceException ex) {
            }
        }
        if (desc == null) {
            try {
                desc = resources.getString(key);
            } catch (MissingResourceException ex) {
            }
        }
        return desc != null ? desc : key;
    }

    /**
     * Load settings from {@link #MARVIN_CONFIG_DEFAULT_PATH}.
     *
     * If marvin is running as an applet or untrusted, or data could not be read, default settings are assumed.
     *
     * @see #loadProperties(java.lang.String)
     * @see #tryToLoad()
     */
    public UserSettings() {
        this(MARVIN_CONFIG_DEFAULT_PATH);
    }

    /**
     * Load settings from given {@code configFile}.
     *
     * If marvin is running as an applet or untrusted, or data could not be read, default settings are assumed.
     *
     * @param configFile path and filename of a marvin GUI configuration (in terms of java.util.Properties)
     */
    public UserSettings(String configFile) {
        InputStream propStream = null;
        try {
            propStream = loadProperties(configFile);
            loadFromStream(propStream);
        } finally {
            close(propStream);
        }
    }

    /**
     * Create UserSettings with input of marvin property-format data.
     *
     * If data could not be read, default settings are assumed.
     *
     * @param stream stream input of marvin GUI configuration (in terms of java.util.Properties)
     */
    UserSettings(InputStream stream) {
        loadFromStream(stream);
    }

    private void loadFromStream(InputStream propStream) {
        Properties prop = loadProperties(propStream);
        // Keys in TRANSIENT_IDS are stripped from loaded data, so the file can never supply them.
        removeTransientProperties(prop);
        init(prop);
    }

    /**
     * Read content of given {@code stream} as {@code java.util.Properties}.
     *
     * @param stream can be {@code null}
     * @return a Properties object read from {@code stream} or {@code null} if {@code stream} was {@code null},
     * or an {@code IOException} or a {@code SecurityException} occurred at reading
     */
    private static Properties loadProperties(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            Properties p = new Properties();
            p.load(stream);
            return p;
        } catch (IOException ex) {
            return null;
        } catch (SecurityException ex) {
        }
        return null;
    }

    /**
     * Open stream of given filename {@code filename}.
     *
     * Also updates {@link configFileName} set to {@code filename}
     * and {@link timeStamp}.
     *
     * @param filename name of the configuration file
     * @return a stream from given {@code filename} or {@code null} if running as an applet or untrusted,
     * or an {@code IOException} or a {@code SecurityException} occurred at opening
     */
    private InputStream loadProperties(String filename) {
        // In applet or untrusted mode the file name and time stamp are left unchanged, so save
        // targets the default path.
        if (Environment.APPLET || Environment.UNTRUSTED) {
            return null;
        }
        configFileName = filename;
        // This time stamp is later compared against a fresh reload to detect changes made by
        // another process.
        timeStamp = DotfileUtil.lastModified(filename);
        try {
            return DotfileUtil.open(filename);
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
        }
        return null;
    }

    /**
     * Remove all IDs what are added into TRANSIENT_IDS.
     *
     * @param prop from which need transient properties be removed, which are in TRANSIENT_IDS
     */
    private static void removeTransientProperties(Properties prop) {
        if (prop == null) {
            return;
        }
        for (Iterator it = TRANSIENT_IDS.iterator(); it.hasNext();) {
            String id = (String) it.next();
            prop.remove(id);
        }
    }

    public UserSettings(UserSettings instance) {
        configFileName = instance.configFileName;
        timeStamp = instance.timeStamp;
        // A fresh defaults-backed set is built first, then the other instance's explicit values
        // are copied. Listeners and the owner count are not copied.
        init(null);
        persistentProperties.putAll(instance.persistentProperties);
        transientProperties.putAll(instance.transientProperties);
    }

    public Map<String, String> getPropertyMap() {
        return getPropertyMap(PROPERTY_TYPE_ALL);
    }

    /**
     * Later groups overwrite earlier ones in this order: default, then persistent, then transient.
     * Default entries report the effective value, not the raw default.
     */
    public Map<String, String> getPropertyMap(String type) {
        Map<String, String> properties = new HashMap();
        if (type.equals(PROPERTY_TYPE_DEFAULT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object key : defaultProperties.keySet()) {
                properties.put(key.toString(), getProperty(key.toString()));
            }
        }
        if (type.equals(PROPERTY_TYPE_PERSISTENT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object key : persistentProperties.keySet()) {
                properties.put(key.toString(), persistentProperties.getProperty(key.toString()));
            }
        }
        if (type.equals(PROPERTY_TYPE_TRANSIENT) || type.equals(PROPERTY_TYPE_ALL)) {
            for (Object key : transientProperties.keySet()) {
                properties.put(key.toString(), transientProperties.getProperty(key.toString()));
            }
        }
        return properties;
    }

    public void save(String comments) throws IOException {
        save(configFileName, comments);
    }

    public void save(String filename, String comments) throws IOException {
        saveImpl(filename, comments);
    }

    private void saveImpl(String filename, String comments)
            throws IOException {
        // Transient IDs are purged again before writing, so they never reach the file even if put
        // there directly.
        removeTransientProperties(persistentProperties);
        OutputStream out = DotfileUtil.create(filename);
        persistentProperties.store(out, comments);
        // If store throws, the stream is not closed.
        out.close();
    }

    /**
     * Returns descriptions of properties which are changed in the configuration file
     * by another process since this instance loaded it.
     * @return vector of property descriptions
     */
    public Vector<String> getPropertiesDescriptionChangedByOtherApp() {
        Vector<String> props = new Vector<String>();
        UserSettings tmp = new UserSettings(configFileName);
        // Properties are compared only when the file on disk is newer than when this instance
        // loaded it. A missing key locally, or a differing value, counts as a change.
        if (tmp.timeStamp > timeStamp) {
            for (Object key : tmp.persistentProperties.keySet()) {
                String pt = tmp.getProperty(key.toString());
                String pm = getProperty(key.toString());
                if (pm == null || !pt.equals(pm)) {
                    props.add(UserSettings.getDescription(key.toString(), pm));
                }
            }
        }
        return props;
    }

    /**
     * The owner count tracks registered owners; it is not bounded, so unmatched removes can make
     * it negative.
     */
    public synchronized void addOwner(PropertyChangeListener obj) {
        ownerCount++;
        propChangeSup.addPropertyChangeListener(obj);
    }

    public synchronized void removeOwner(PropertyChangeListener obj) {
        ownerCount--;
        propChangeSup.removePropertyChangeListener(obj);
    }

    public synchronized int getOwnerCount() {
        return ownerCount;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propChangeSup.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propChangeSup.removePropertyChangeListener(l);
    }

    /**
     * Returns the default value of the given property.
     * @param propname name of property
     */
    public String getDefaultProperty(String propname) {
        return defaultProperties.getProperty(propname);
    }

    public String getProperty(String propname) {
        String value = null;
        // Persistent values, including defaults through the chained Properties, win over transient
        // ones. A key with a default can therefore never be read back from the transient set.
        if ((value = persistentProperties.getProperty(propname)) != null) {
            return value;
        } else {
            return transientProperties.getProperty(propname);
        }
    }

    public void setProperty(String key, String value) {
        setProperty(key, value, true);
    }

    /**
     * Sets property specified by {@code key} to {@code value},
     * if {@code persists} is {@code true} it's added to marvin.properties
     * <CODE>propertyChange</CODE> of any listener is fired.
     *
     * <p> If property specified by {@code key} is already in <b>marvin.properites</b> then
     * any parameter of {@code persists} stored to <b>marvin.properties</b>.</p>
     * @param key name of property
     * @param value value of {@code key} property to be set
     * @param persists means specified parameter is persisted in <b>marvin.properties</b>
     */
    public void setProperty(String key, String value, boolean persists) {
        String old = getProperty(key);
        storeProperty(key, value, persists);
        propChangeSup.firePropertyChange(key, old, value);
    }

    private boolean getBoolProperty(String propname) {
        return Boolean.parseBoolean(getProperty(propname));
    }

    private Font getFontProperty(String propname) {
        return new Font(getProperty(propname), Font.PLAIN, 12);
    }

    private void setProperty(String key, Font value) {
        Font old = getFontProperty(key);
        storeProperty(key, value.getFontName(), true);
        propChangeSup.firePropertyChange(key, old, value);
    }

    private double getDoubleProperty(String propname) {
        return Double.parseDouble(getProperty(propname));
    }

    private void setProperty(String key, double value) {
        // The old value is null when the key is unset. A non-numeric stored value throws
        // NumberFormatException before anything is stored.
        Double old = getProperty(key) != null ? Double.valueOf(getProperty(key)) : null;
        storeProperty(key, Double.toString(value), true);
        propChangeSup.firePropertyChange(key, old, value);
    }

    private int getIntProperty(String propname) {
        return Integer.parseInt(getProperty(propname));
    }

    private void setProperty(String key, int value) {
        // An unset key gives a null old value. A stored value that is not an integer throws before
        // the store.
        Integer old = getProperty(key) != null ? getIntProperty(key) : null;
        storeProperty(key, Integer.toString(value), true);
        propChangeSup.firePropertyChange(key, old, Integer.valueOf(value));
    }

    private void setProperty(String key, Color value) {
        setProperty(key, value, true);
    }

    private void setProperty(String key, Color value, boolean persistent) {
        Color old = getColorProperty(key);
        storeProperty(key, ColorParser.toString(value), persistent);
        propChangeSup.firePropertyChange(key, old, value);
    }

    private Color getColorProperty(String key) {
        return ColorParser.parseColor(getProperty(key));
    }

    private void setProperty(String key, boolean value) {
        // An unset key reads as false, so setting false then fires no change event.
        boolean old = getBoolProperty(key);
        storeProperty(key, Boolean.toString(value), true);
        propChangeSup.firePropertyChange(key, old, value);
    }

    /**
     * Stores a property {@code key} value {@code value} to {@code persistentProperties},
     * if {@code persists} is {@code false} and {@code key} was persisted in {@code persistentProperties} , {@code persists} will be true
     * otherwise it will be stored in {@code transientProperties}.
     * @param persists means whether property is persisted in transient or persistent properties
     */
    private void storeProperty(String key, String value, boolean persists) {
        boolean persistent = persists;
        // Once a key exists in the persistent set, a non-persistent write still goes there;
        // otherwise a later getProperty would keep returning the persistent value and hide the
        // transient one.
        if (!persistent && persistentProperties.getProperty(key) != null) {
            persistent = true;
        }
        if (persistent) {
            setPropertyOn(persistentProperties, key, value);
        } else {
            setPropertyOn(transientProperties, key, value);
        }
    }

    /**
     * Clears entire property lists: {@code persistentProperties} and {@code transientProperties}.
     */
    public void removeAllProperty() {
        persistentProperties.clear();
        transientProperties.clear();
    }

    public void setTerminalBondDeletionStyle(String value) {
        setProperty("terminalBondDeletionStyle", value);
    }

    public String getTerminalBondDeletionStyle() {
        return getProperty("terminalBondDeletionStyle");
    }

    public void setAutoCheckStructure(boolean value) {
        setProperty("autoCheckStructure", value);
    }

    public boolean isAutoCheckStructure() {
        return getBoolProperty("autoCheckStructure");
    }

    public String getViewColorScheme() {
        return getProperty("viewColorScheme");
    }

    public void setViewColorScheme(String value) {
        setProperty("viewColorScheme", value);
    }

    public String getSketchColorScheme() {
        return getProperty("sketchColorScheme");
    }

    public void setSketchColorScheme(String value) {
        setProperty("sketchColorScheme", value);
    }

    /**
     * Returns 2D background color of the sketcher.
     *
     * @return the background color
     */
    public Color getSketchMolbg2d() {
        return getColorProperty("sketchMolbg2d");
    }

    /**
     * Sets 2D background color of the sketcher to value.
     *
     * @param value the new background color
     */
    public void setSketchMolbg2d(Color value) {
        setProperty("sketchMolbg2d", value);
    }

    /**
     * Returns 3D background color of the sketcher.
     *
     * @return the background color
     */
    public Color getSketchMolbg3d() {
        return getColorProperty("sketchMolbg3d");
    }

    /**
     * Sets 3D background color of the sketcher to value.
     *
     * @param value the new background color
     */
    public void setSketchMolbg3d(Color value) {
        setProperty("sketchMolbg3d", value);
    }

    /**
     * Returns 2D background color of the viewer.
     *
     * @return the background color
     */
    public Color getViewMolbg2d() {
        return getColorProperty("viewMolbg2d");
    }

    /**
     * Sets 2D background color of the viewer to value.
     *
     * @param value the new background color
     */
    public void setViewMolbg2d(Color value) {
        setProperty("viewMolbg2d", value);
    }

    /**
     * Returns 3D background color of the viewer.
     *
     * @return the background color
     */
    public Color getViewMolbg3d() {
        return getColorProperty("viewMolbg3d");
    }

    /**
     * Sets 3D background color of the viewer to value.
     *
     * @param value the new background color
     */
    public void setViewMolbg3d(Color value) {
        setProperty("viewMolbg3d", value);
    }

    /**
     * Returns implicit hydrogen visibility.
     *
     * @return implicit hydrogen display mode
     */
    public String getSketchImplicitH() {
        return getProperty("implicitH");
    }

    /**
     * Sets implicit hydrogen visibility.
     *
     * @param value implicit hydrogen display mode
     */
    public void setSketchImplicitH(String value) {
        // This call's result is ignored; it runs only so the value is parsed before it is stored.
        MolPainterCommon.getImplicitHFlagsOf(value);
        setProperty("implicitH", value);
    }

    /**
     * Returns implicit hydrogen visibility in view.
     *
     * @return implicit hydrogen display mode
     */
    public String getViewImplicitH() {
        return getProperty("viewImplicitH");
    }

    /**
     * Sets implicit hydrogen visibility in view.
     *
     * @param value implicit hydrogen display mode
     */
    public void setViewImplicitH(String value) {
        MolPainterCommon.getImplicitHFlagsOf(value);
        setProperty("viewImplicitH", value);
    }

    /**
     * Returns any bond style in view.
     *
     * @return any bond style name
     */
    public String getViewAnyBond() {
        return getProperty("viewAnyBond");
    }

    /**
     * Sets any bond style in view.
     *
     * @param value any bond style name
     */
    public void setViewAnyBond(String value) {
        // The shift extracts the any-bond style index from the flag word, so the stored value is
        // normalised to a name from ANYBOND_STYLES. The index must stay within that array.
        int flag = MolPainterCommon.getAnyBondFlagsOf(value) >> 21;
        setProperty("viewAnyBond", DispOptConsts.ANYBOND_STYLES[flag]);
    }

    /**
     * Returns any bond style in the sketcher.
     *
     * @return any bond style name
     */
    public String getSketchAnyBond() {
        return getProperty("sketchAnyBond");
    }

    /**
     * Sets any bond style in the sketcher.
     *
     * @param value any bond style name
     */
    public void setSketchAnyBond(String value) {
        int flag = MolPainterCommon.getAnyBondFlagsOf(value) >> 21;
        setProperty("sketchAnyBond", DispOptConsts.ANYBOND_STYLES[flag]);
    }

    public String getDownWedge() {
        return getProperty("downWedge");
    }

    public void setDownWedge(String value) {
        setProperty("downWedge", value);
    }

    public boolean isBondDraggedAlong() {
        return getBoolProperty("bondDraggedAlong");
    }

    public void setBondDraggedAlong(boolean value) {
        setProperty("bondDraggedAlong", value);
    }

    public String getCopyAsFormat() {
        String value = getProperty("copyAsFormat");
        return value == null ? "" : value;
    }

    public void setCopyAsFormat(String value) {
        setProperty("copyAsFormat", value);
    }

    public String getDefaultSaveFormat() {
        return getProperty("defaultSaveFormat");
    }

    public void setDefaultSaveFormat(String value) {
        setProperty("defaultSaveFormat", value);
    }

    public boolean isValenceErrorVisibleInView() {
        return getBoolProperty("valenceErrorVisibleInView");
    }

    public void setValenceErrorVisibleInView(boolean value) {
        setProperty("valenceErrorVisibleInView", value);
    }

    public boolean isvalidateSgroupsAtCreation() {
        return getBoolProperty("validateSgroupsAtCreation");
    }

    public void setvalidateSgroupsAtCreation(boolean value) {
        setProperty("validateSgroupsAtCreation", value);
    }

    public boolean isValenceErrorVisible() {
        return getBoolProperty("valenceErrorVisible");
    }

    public synchronized void setValenceErrorVisible(boolean value) {
        setProperty("valenceErrorVisible", value);
    }

    public boolean isEZVisible() {
        return getBoolProperty("EZVisible");
    }

    public void setEZVisible(boolean value) {
        setProperty("EZVisible", value);
    }

    public String getChiralitySupport() {
        return getProperty("chiralitySupport");
    }

    public void setChiralitySupport(String value) {
        setProperty("chiralitySupport", value);
    }

    public String getAbsoluteLabelVisible() {
        return getProperty("absLabelVisible");
    }

    public void setAbsoluteLabelVisible(String value) {
        setProperty("absLabelVisible", value);
    }

    public boolean isLonePairAutoCalc() {
        return getBoolProperty("lonePairsAutoCalc");
    }

    public void setLonePairAutoCalc(boolean value) {
        setProperty("lonePairsAutoCalc", value);
    }

    public String getSketchRendering2d() {
        return getProperty("sketchRendering2d");
    }

    public void setSketchRendering2d(String value) {
        // The result is ignored here too; the parse happens before the rendering value is stored.
        MolPainterCommon.getRenderingFlagsOf(value);
        setProperty("sketchRendering2d", value);
    }

    public String getSketchRendering3d() {
        return getProperty("sketchRendering3d");
    }

    public void setSketchRendering3d(String value) {
        MolPainterCommon.getRenderingFlagsOf(value);
        setProperty("sketchRendering3d", value);
    }

    public String getViewRendering2d() {
        return getProperty("viewRendering2d");
    }

    public void setViewRendering2d(String value) {
        MolPainterCommon.getRenderingFlagsOf(value);
        setProperty("viewRendering2d", value);
    }

    public String getViewRendering3d() {
        return getProperty("viewRendering3d");
    }

    public void setViewRendering3d(String value) {
        MolPainterCommon.getRenderingFlagsOf(value);
        setProperty("viewRendering3d", value);
    }

    public String getViewNavmode2d() {
        return getProperty("viewNavmode2d");
    }

    public void setViewNavmode2d(String value) {
        setProperty("viewNavmode2d", value);
    }

    public String getViewNavmode3d() {
        return getProperty("viewNavmode3d");
    }

    public void setViewNavmode3d(String value) {
        setProperty("viewNavmode3d", value);
    }

    public String getClean2dOpts() {
        String clean2dOpts = getProperty("clean2dOpts");
        if (clean2dOpts == null) {
            clean2dOpts = "";
        }
        return clean2dOpts;
    }

    public synchronized void setClean2dOpts(String value) {
        setProperty("clean2dOpts", value);
    }

    public boolean isCleanHOptionEnabled() {
        return getBoolProperty("cleanHOption");
    }

    public void setCleanHOptionEnabled(boolean value) {
        setProperty("cleanHOption", value);
    }

    /**
     * @deprecated use {@link #setCleanHOptionEnabled(boolean)} instead
     */
    @Deprecated
    public void setCleanHOption(boolean value) {
        setProperty("cleanHOption", value);
    }

    public String getClean3dOpts() {
        return getProperty("clean3dOpts");
    }

    public synchronized void setClean3dOpts(String value) {
        String optString = value;

        // Map old option keys to the current ones
        if (optString != null && optString.equals("O0")) {
            optString = "S{fast}";
        } else if (optString != null && optString.equals("OD")) {
            optString = "S{fine}";
        }

        setProperty("clean3dOpts", optString);
    }

    public int getAromatizeMethod() {
        return getIntProperty("aromatizeMethod");
    }

    public void setAromatizeMethod(int value) {
        setProperty("aromatizeMethod", value);
    }

    public int getAtomMappingMethod() {
        return getIntProperty("atomMappingMethod");
    }

    public void setAtomMappingMethod(int value) {
        setProperty("atomMappingMethod", value);
    }

    public Font getAtomFont() {
        return new Font(getProperty("atomFont"), Font.PLAIN, 12);
    }

    public void setAtomFont(Font value) {
        setProperty("atomFont", value);
    }

    public double getAtomSize() {
        return getDoubleProperty("atomsize");
    }

    public void setAtomSize(double value) {
        setProperty("atomsize", value);
    }

    public double getBondSpacing() {
        return getDoubleProperty("bondSpacing");
    }

    public void setBondSpacing(double value) {
        setProperty("bondSpacing", value);
    }

    public int getFogFactor() {
        return getIntProperty("fogFactor");
    }

    public void setFogFactor(int value) {
        setProperty("fogFactor", value);
    }

    public boolean isAutomaticFogEnabled() {
        return getBoolProperty("automaticFogEnabled");
    }

    public void setAutomaticFogEnabled(boolean value) {
        setProperty("automaticFogEnabled", value);
    }

    public double getWireThickness() {
        return getDoubleProperty("wireThickness");
    }

    public void setWireThickness(double value) {
        setProperty("wireThickness", value);
    }

    public double getStickThickness() {
        return getDoubleProperty("stickThickness");
    }

    public void setStickThickness(double value) {
        setProperty("stickThickness", value);
    }

    public double getBallRadius() {
        return getDoubleProperty("ballRadius");
    }

    public void setBallRadius(double value) {
        setProperty("ballRadius", value);
    }

    public double getSketchArrowHeadLength() {
        return getDoubleProperty("sketchArrowHeadLength");
    }

    public void setSketchArrowHeadLength(double value) {
        setProperty("sketchArrowHeadLength", value);
    }

    public double getSketchArrowHeadWidth() {
        return getDoubleProperty("sketchArrowHeadWidth");
    }

    public void setSketchArrowHeadWidth(double value) {
        setProperty("sketchArrowHeadWidth", value);
    }

    public double getSketchArrowTailLength() {
        return getDoubleProperty("sketchArrowTailLength");
    }

    public void setSketchArrowTailLength(double value) {
        setProperty("sketchArrowTailLength", value);
    }

    public double getSketchArrowTailWidth() {
        return getDoubleProperty("sketchArrowTailWidth");
    }

    public void setSketchArrowTailWidth(double value) {
        setProperty("sketchArrowTailWidth", value);
    }

    public java.util.List<String> getViewRecentFileList() {
        return Collections.unmodifiableList(initRecentFileList("viewRecentFileList"));
    }

    public void addToViewRecentFileList(File f) {
        List<String> list = initRecentFileList("viewRecentFileList");
        // A new path goes to the front and the oldest entry is evicted once the list reaches the
        // configured size. An existing path is moved to the front instead of being duplicated.
        if (!list.contains(f.getAbsolutePath())) {
            // With a size of 10 and 10 entries held, the last entry is removed before the new one
            // is inserted, so the count stays at 10.
            if (list.size() >= getRecentFileListSize("viewRecentFileList")) {
                list.remove(list.size() - 1);
            }
            list.add(0, f.getAbsolutePath());
        } else {
            int oldPos = list.indexOf(f.getAbsolutePath());
            if (oldPos != 0) {
                list.add(0, list.remove(oldPos));
            }
        }
        setProperty("viewRecentFileList", getRecentFileListAsString(list));
    }

    public int getViewRecentFileListSize() {
        return getRecentFileListSize("viewRecentFileList");
    }

    public void setViewRecentFileListSize(int size) {
        setProperty("viewRecentFileListSize", getValidRecentFileListSizeBasedOn(size));
    }

    public java.util.List<String> getSketchRecentFileList() {
        return Collections.unmodifiableList(initRecentFileList("sketchRecentFileList"));
    }

    public void addToSketchRecentFileList(File f) {
        List<String> list = initRecentFileList("sketchRecentFileList");
        if (!list.contains(f.getAbsolutePath())) {
            if (list.size() >= getRecentFileListSize("sketchRecentFileList")) {
                list.remove(list.size() - 1);
            }
            list.add(0, f.getAbsolutePath());
        } else {
            // Unlike the view list, this moves the entry even when it is already first; the result
            // is the same.
            list.add(0, list.remove(list.indexOf(f.getAbsolutePath())));
        }
        setProperty("sketchRecentFileList", getRecentFileListAsString(list));
    }

    public int getSketchRecentFileListSize() {
        return getRecentFileListSize("sketchRecentFileList");
    }

    public void setSketchRecentFileListSize(int size) {
        setProperty("sketchRecentFileListSize", getValidRecentFileListSizeBasedOn(size));
    }

    public String getLoadSaveLocation() {
        return getProperty("loadSaveLocation");
    }

    public void setLoadSaveLocation(String value) {
        setProperty("loadSaveLocation", value);
    }

    /**
     * This returns a directory only under the custom-location policy. It throws if loadWorkingDir
     * has neither a value nor a default.
     */
    public File getLoadWorkingDir() {
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return new File(getProperty("loadWorkingDir"));
        }
        return null;
    }

    public void setLoadWorkingDir(String value) {
        // The directory is recorded only under the custom-location policy; otherwise the call does
        // nothing.
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            setProperty("loadWorkingDir", value);
        }
    }

    public File getViewLoadWorkingDir() {
        return getWorkingDirFor("viewLoadWorkingDir");
    }

    public void setViewLoadWorkingDir(String value) {
        setProperty("viewLoadWorkingDir", value);
    }

    public File getViewSaveWorkingDir() {
        return getWorkingDirFor("viewSaveWorkingDir");
    }

    public void setViewSaveWorkingDir(String value) {
        setProperty("viewSaveWorkingDir", value);
    }

    public File getSketchLoadWorkingDir() {
        return getWorkingDirFor("sketchLoadWorkingDir");
    }

    public void setSketchLoadWorkingDir(String value) {
        setProperty("sketchLoadWorkingDir", value);
    }

    public File getSketchSaveWorkingDir() {
        return getWorkingDirFor("sketchSaveWorkingDir");
    }

    public void setSketchSaveWorkingDir(String value) {
        setProperty("sketchSaveWorkingDir", value);
    }

    public void setSaveLoadZoomFactorToMRV(boolean value) {
        setProperty("saveLoadZoomFactorToMRV", value);
    }

    public boolean getSaveLoadZoomFactorToMRV() {
        return getBoolProperty("saveLoadZoomFactorToMRV");
    }

    public void setSaveGUIPropertiesInMRV(boolean value) {
        setProperty("saveGUIProperties", value);
    }

    public boolean getSaveGUIPropertiesInMRV() {
        // Either the save flag or the legacy read flag enables this setting.
        return getBoolProperty("saveGUIProperties") || getBoolProperty("readGUIProperties");
    }

    public String getViewCarbonVisibility() {
        return getProperty("viewCarbonVisibility");
    }

    public void setViewCarbonVisibility(String value) {
        setProperty("viewCarbonVisibility", value);
    }

    public String getViewLigandOrderVisibility() {
        return getProperty("viewLigandOrderVisibility");
    }

    public void setViewLigandOrderVisibility(String value) {
        setProperty("viewLigandOrderVisibility", value);
    }

    public String getSketchCarbonVisibility() {
        return getProperty("sketchCarbonVisibility");
    }

    public void setSketchCarbonVisibility(String value) {
        // The same normalisation for carbon visibility, where the index sits at bit 28 and must
        // stay within CARBON_VIS_STYLES.
        int flag = MolPainterCommon.getCarbonVisibilityFlagsOf(value) >> 28;
        setProperty("sketchCarbonVisibility", DispOptConsts.CARBON_VIS_STYLES[flag]);
    }

    public String getSketchLigandOrderVisibility() {
        return getProperty("sketchLigandOrderVisibility");
    }

    public void setSketchLigandOrderVisibility(String value) {
        setProperty("sketchLigandOrderVisibility", value);
    }

    public boolean isTransformationEnabled() {
        // The legacy value "on" is rewritten to "true" in the persistent set without firing a
        // change event. If the property has neither a value nor a default, this throws
        // NullPointerException.
        if (getProperty("transformationEnabled").equals("on")) {
            persistentProperties.put("transformationEnabled", "true");
        }

        return getBoolProperty("transformationEnabled");
    }

    public void setTransformationEnabled(boolean enabled) {
        setProperty("transformationEnabled", enabled);
    }

    public int getViewLayout() {
        return getIntProperty("viewLayout");
    }

    public void setViewLayout(int layout) {
        // Only layouts 0, 1 and 2 are kept; any other value is stored as 0.
        setProperty("viewLayout", layout == 0 || layout == 1 || layout == 2
                ? layout : 0);
    }

    public String getRLogicVisible() {
        return getProperty("rLogicVisible");
    }

    public void setRLogicVisible(String value) {
        setProperty("rLogicVisible", value);
    }

    public boolean isAtomPropertiesVisible() {
        return getBoolProperty("atomPropertiesVisible");
    }

    public void setAtomPropertiesVisible(boolean value) {
        setProperty("atomPropertiesVisible", value);
    }

    public String getCheckerConfigFileName() {
        return getProperty("checkerConfigFileName");
    }

    public void setCheckerConfigFileName(String value) {
        setProperty("checkerConfigFileName", value);
    }

    /**
     * Loads default values of properties to {@link #defaultProperties} from
     * {@code UserSettings_defaultProps.properties} in resources folder.
     */
    private static Properties loadDefaults() {
        // If the resource cannot be read, an empty default set is used.
        Properties defaults = new Properties();
        try {
            defaults.load(UserSettings.class.getResourceAsStream("UserSettings_defaultProps.properties"));
        } catch (IOException e) {
        }
        return defaults;
    }

    /**
     * Initializes persistent and transient properties on given properties {@code p},
     * default properties contains the {@code defaultProperties}.
     *
     * @param p properties to initialize
     */
    private void init(Properties p) {
        // Persistent properties are layered over the defaults, so getProperty falls back to a
        // default while keySet, putAll and store see only values set explicitly. Saving therefore
        // never writes the default values.
        Properties prop = new Properties(defaultProperties);
        if (p != null) {
            prop.putAll(p);
        }
        persistentProperties = prop;
        transientProperties = new Properties();

        String molbg = persistentProperties.getProperty("molbg");
        String smolbg = persistentProperties.getProperty("sketchMolbg2d");
        if (molbg != null && smolbg == null) {
            persistentProperties.setProperty("sketchMolbg2d", molbg);
        }
        // The legacy "molbg" key is carried over to "sketchMolbg2d" only when the newer key is
        // absent, and it is always dropped so it is never saved again.
        persistentProperties.remove("molbg");
    }

    /**
     * Stores the {@code key} {@code value} pair to {@code persistProp} if {@code value} is not equal to actual value of {@code key}
     * and the new {@code value} is not equal to the {@code defaultProps}'s value.
     *
     * @param persistProp target to store value {@code value} of {@code key}
     */
    private void setPropertyOn(Properties persistProp, String key, String value) {
        // A value equal to the default is removed rather than stored, so the file keeps only
        // values that differ from the defaults. A null value throws NullPointerException here.
        if (!value.equals(persistProp.getProperty(key))) {
            if (!value.equals(defaultProperties.getProperty(key))) {
                persistProp.setProperty(key, value);
            } else {
                persistProp.remove(key);
            }
        }
    }

    private java.util.List<String> initRecentFileList(String propname) {
        java.util.List<String> list = new LinkedList();
        String listStr = getProperty(propname);
        if (listStr != null) {
            String[] items;
            // The stored form is "[a, b, c]". Strings of length 2 or less, such as "[]", give an
            // empty list. The regex splits on commas not preceded by the file separator, so an
            // escaped "\," stays inside a name.
            if (listStr.length() - 1 > 1) {
                items = listStr.substring(1, listStr.length() - 1).
                        split("(?<!\\Q" + File.separator + "\\E),");
            } else {
                items = new String[0];
            }
            // Entries beyond the configured list size are dropped on read. Lowering the size
            // therefore truncates the list the next time it is changed.
            for (int i = 0;
                    i < items.length
                    && i < getRecentFileListSize(propname); ++i) {
                // This undoes quoteFileNameForRecentFileList. Trimming removes the space written
                // after each ", " separator.
                items[i] = items[i].
                        replace(File.separator + ",", ",");
                list.add(items[i].trim());
            }
        }
        return list;
    }

    private int getRecentFileListSize(String propname) {
        return getIntProperty(propname + "Size");
    }

    /**
     * The size is clamped to the range MIN_RECENT_FILE_LIST_SIZE to MAX_RECENT_FILE_LIST_SIZE: 0
     * becomes 1 and 25 becomes 10.
     */
    private int getValidRecentFileListSizeBasedOn(int size) {
        if (size < MIN_RECENT_FILE_LIST_SIZE) {
            return MIN_RECENT_FILE_LIST_SIZE;
        }
        if (size > MAX_RECENT_FILE_LIST_SIZE) {
            return MAX_RECENT_FILE_LIST_SIZE;
        }
        return size;
    }

    private String quoteFileNameForRecentFileList(String fileName) {
        // A comma inside a path is prefixed with the file separator so the split in
        // initRecentFileList does not break the path apart.
        return fileName.replace(",", File.separator + ",");
    }

    private String getRecentFileListAsString(java.util.List<String> list) {
        StringBuffer listStr = new StringBuffer();
        // list start character
        listStr.append("[");
        for (Iterator<String> i = list.iterator(); i.hasNext();) {
            listStr.append(quoteFileNameForRecentFileList(i.next()));
            if (i.hasNext()) {
                // list separator character
                listStr.append(", ");
            }
        }
        // list end character
        listStr.append("]");
        return listStr.toString();
    }

    /**
     * On the command line, or with the "saveStartupLocation" policy, the current directory wins
     * over any stored per-key directory. The custom policy uses the single shared loadWorkingDir.
     */
    private File getWorkingDirFor(String key) {
        if (Environment.LIKELY_COMMAND_LINE
                || "saveStartupLocation".equals(getLoadSaveLocation())) {
            return new File(System.getProperty("user.dir"));
        }
        if ("saveCustomLocation".equals(getLoadSaveLocation())) {
            return getLoadWorkingDir();
        }

        String val = getProperty(key);
        if (val != null) {
            return new File(val);
        } else {
            try {
                // The fallback is used only when no directory is stored for the key. Reading
                // system properties may throw SecurityException, which yields null.
                if ("saveLastLocation".equals(getLoadSaveLocation())) {
                    return new File(System.getProperty("user.home"));
                } else if ("saveStartupLocation".equals(getLoadSaveLocation())) {
                    return new File(System.getProperty("user.dir"));
                } else {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
    }

    /**
     *
     * @deprecated use  {@link #setProperty(java.lang.String, java.lang.String, boolean) }
     */
    @Deprecated
    public synchronized void put(String key, String value) {
        // A key already persistent stays persistent. New keys are persisted unless they are listed
        // in TRANSIENT_IDS.
        if (persistentProperties.containsKey(key)) {
            setProperty(key, value);
        } else {
            setProperty(key, value, !TRANSIENT_IDS.contains(key));
        }
    }

    /**
     *
     * @deprecated use  {@link #getProperty(java.lang.String) }
     */
    @Deprecated
    public synchronized String get(String key) {
        return getProperty(key);
    }

    /**
     * @return an enumeration of the default, persistent and transient keys
     * @deprecated use {@link #getPropertyMap()} instead
     */

    @Deprecated
    public Enumeration<Object> keys() {
        return new Hashtable(getPropertyMap(PROPERTY_TYPE_ALL)).keys();
    }

    /**
     * Adds all persistent properties to {@code prop}.
     *
     * @deprecated use {@link #getPropertyMap()} instead
     */
    @Deprecated
    public void addTo(Properties prop) {
        prop.putAll(persistentProperties);
    }

    /**
     * Puts all persistent properties with lower case keys into {@code prop}.
     *
     * @deprecated use {@link #getPropertyMap()} instead
     */
    @Deprecated
    public synchronized void addWithLCKeysTo(Properties prop) {
        for (Object propname : persistentProperties.keySet()) {
            prop.put(propname.toString().toLowerCase(), getProperty(propname.toString()));
        }
    }

    /**
     * Loading not allowed with UserSettings object.
     *
     * @return {@code true}
     * @see #UserSettings()
     * @deprecated this method can be omitted
     */
    @Deprecated
    public boolean tryToLoad() {
        return true;
    }

    /**
     * Puts all persistent properties into {@code prop}.
     *
     * @return {@code true}
     * @deprecated use {@link #getPropertyMap()} instead
     */
    @Deprecated
    public boolean tryToLoad(Properties prop) {
        prop.putAll(persistentProperties);
        return true;
    }

    /**
     * Does nothing.
     * @return {@code false}
     * @see #getMyTemplatesValue(java.util.Properties)
     * @see #tryToLoad()
     */
    @Deprecated
    public boolean tryToLoadTemplates() {
        return false;
    }

    /**
     *
     * @deprecated it is in TemplateHandler
     */
    @Deprecated
    public static String getMyTemplatesKey() {
        return TemplateHandler.MYTEMPLATES_KEY;
    }

    /**
     *
     * @return {@code null}
     * @deprecated not in use here anymore, this is in TemplateHandler
     */
    @Deprecated
    public static String getMyTemplatesValue(Properties prop) {
        return null;
    }

    /**
     *
     * @return {@code null}
     * @deprecated not in use here anymore, this is in TemplateHandler
     */
    @Deprecated
    public String getMyTemplatesValue() {
        return getMyTemplatesValue(null);
    }

    @Deprecated
    public static String getDefaultMyTemplatesValue() {
        return "*My Templates*";
    }

    /**
     * Calls {@link #save(java.lang.String, java.lang.String)} with {@code filename}.
     *
     * @throws IOException
     * @deprecated use {@link #save(java.lang.String, java.lang.String)} instead
     */
    @Deprecated
    public void save(String filename, boolean comments) throws IOException {
        save(filename, (String) null);
    }

    /**
     * Always returns {@code false}.
     *
     * @return false
     * @deprecated
     */
    @Deprecated
    public boolean getViewExplicitH() {
        return false;
    }

    /**
     * Does nothing.
     * @deprecated
     */
    @Deprecated
    public void setViewExplicitH(boolean value) {
    }

    /**
     *
     * @deprecated use {@link #isValenceErrorVisible()} instead!
     */
    @Deprecated
    public boolean isReactionErrorVisible() {
        return false;
    }

    /**
     *
     * @deprecated use {@link #setValenceErrorVisible(boolean) } instead!
     */
    @Deprecated
    public void setReactionErrorVisible(boolean value) {
    }

    /**
     * Checks whether properties were changed in the configuration file by another program.
     *
     * @param prop not used
     * @param changedProps in case configuration is changed it fills output vector
     *          with the descriptions of changed properties
     * @return true if configuration is changed
     * @deprecated user getPropertiesDescriptionChangedByOtherApp to determine if any property was changed.
     */
    @Deprecated
    public boolean checkBeforeSave(Properties prop, Vector<String> changedProps) {
        Vector<String> props = getPropertiesDescriptionChangedByOtherApp();
        changedProps.addAll(props);
        return !props.isEmpty();
    }

    /**
     *
     * @deprecated use instead {@link #getSaveGUIPropertiesInMRV() }
     */
    @Deprecated
    public boolean getReadGUIPropertiesFromMRV() {
        return getSaveGUIPropertiesInMRV();
    }

    /**
     *
     * @deprecated use {@link #setSaveGUIPropertiesInMRV(boolean) } instead
     */
    @Deprecated
    public void setReadGUIPropertiesFromMRV(boolean value) {
        // The setting can only be switched on through this legacy setter, never off.
        setSaveGUIPropertiesInMRV(getSaveGUIPropertiesInMRV() || value);
    }

    /**
     * Close failures are ignored so that a failed close cannot mask the result of loading.
     */
    private static void close(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignore) {
        }
    }
}
