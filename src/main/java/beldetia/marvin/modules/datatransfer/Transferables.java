/*
 * Keeps one process-wide registry of clipboard and drag-and-drop transferable descriptors and
 * hands out fresh MTransferable instances, created by reflection from those descriptors. The
 * descriptors come from a bundled properties resource, which a user properties file can override.
 * The private constructor loads the configuration and calls configure to fill the descriptor list.
 * It then drops OLE handling when OLE is disabled or unavailable, and that step rewrites the
 * OLE-covered descriptors. Each getter copies the descriptor list under its lock, then sorts and
 * filters the copy for one purpose (default copy, drag and drop, paste input or the copy-as
 * dialog) and registers native clipboard names on each instance it returns.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

public final class Transferables {

    /**
     * Created lazily by getInstance, which is synchronized so that only one instance is ever
     * built.
     */
    private static Transferables instance = null;

    /**
     * Filled by configure and re-sorted into natural order by addTransferableDescriptor; its own
     * monitor guards adds, snapshots and the name search in getTransferable.
     */
    private List<TransferableDescriptor> transferableData;
    
    /**
     * Effective configuration: the user overrides, with the bundled resource chained behind them
     * as defaults.
     */
    private Properties props;

    private boolean initialized = false;

    /**
     * Name of the OLE transferable, and the comma-separated configuration keys of the formats that
     * the OLE transferable covers.
     */
    private String OLEId, OLECoveredFormats;

    /**
     * Whether OLE data transfer is supported.
     */
    private boolean oleSupported = Environment.isOLESupported();

    /**
     * Name that getTransferable uses when it is called with a null id.
     */
    private String defaultId;

    /**
     * Names after which getCopyAsTransferableNames inserts a separator entry.
     */
    private List<String> separator;

    /**
     * An IOException while loading ends setup at that point and is only printed on standard error;
     * getInstance still keeps the instance with whatever fields were set by then.
     */
    private Transferables() {
        Properties defProperties = new Properties();
        try {
            defProperties.load(
                getClass().getResourceAsStream("Transferables.properties"));
            // create properties and load overrides for user definiton
            this.props = new Properties(defProperties);
            // Because defProperties is passed as the defaults, any key missing from the user file
            // falls back to the bundled value; the user file is read only when the environment
            // does not force the default configuration and the resource exists.
            if (!Environment.isUseDefaultDatatransferConfig()) {
                InputStream stream = Environment.getResourceAsStream(
                        getClass(), "/beldetia/marvin/datatransfer.properties");
                if (stream != null) {
                    this.props.load(stream);
                }
            }
            // configure 
            configure(this.props);
            // get default id
            defaultId = props.getProperty("default.name");
            // get OLE Id's
            OLEId = props.getProperty("ole.name");
            OLECoveredFormats = props.getProperty("ole.coveredformats");
            // remove OLE support if it is disabled or not supported
            if (!Boolean.valueOf(props.getProperty("ole.enabled"))
                || !isOLESupported()) {
                // OLE is dropped when ole.enabled is missing or not "true" (case-insensitive), or
                // when the environment lacks OLE; this has to run after configure, because it
                // rewrites descriptors that configure created.
                removeOLESupport();
            }
            // initialize copy as transferable ids, for separators 
            separator = new ArrayList<String>();
            // The separator value lists configuration keys, so a value "a,b" stores the values of
            // a.name and b.name.
            String keys[] = this.props.getProperty("separator").split(",");
            for (String key : keys) {
                separator.add(this.props.getProperty(key + ".name"));
            }
        } catch (IOException ioe) {
            System.err.println(
                    "Marvin ERROR: Copy module could not be initialized.");
        }
    }

    public static synchronized Transferables getInstance() {
        if (instance == null) {
            instance = new Transferables();
        }
        return instance;
    }
    
    /**
     * Instantiates the descriptor's representation class through its no-argument constructor; a
     * null descriptor, a missing class, or a failed or inaccessible construction all give null, so
     * callers check for null. Each call builds a new instance.
     */
    private MTransferable createTransferable(TransferableDescriptor td) {
        if (td == null)
            return null;
        MTransferable transferable = null;
        try {
            transferable = (MTransferable)Class.forName(
            		td.getRepresentationClass()).newInstance();
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }
        return transferable;
    }

    public void init() {
        init(false);
    }

    /**
     * Instantiates every descriptor only to register its native clipboard names; later calls do
     * nothing unless forced is true.
     */
    public synchronized void init(boolean forced) {
        if (initialized && !forced)
            return;
        initialized = true;
        
        for (TransferableDescriptor transferableDescriptor : transferableData) {
            MTransferable mt = createTransferable(transferableDescriptor);
            if (mt != null) {
                mt.registerNativeNames();
            }
        }
    }

    /**
     * Removes the first descriptor whose name equals id and returns it, or null when none matches;
     * returning right after remove keeps the enhanced for loop from stepping on into the modified
     * list.
     */
    public TransferableDescriptor removeTransferableDescriptor(String id) {
        for (TransferableDescriptor td : transferableData) {
            if (td.getName().equals(id)) {
                transferableData.remove(td);
                return td;
            }
        }
        return null;
    }

    /**
     * Null is ignored, and the list is re-sorted after each add so that snapshots start in natural
     * order.
     */
    public void addTransferableDescriptor(TransferableDescriptor toAdd) {
        if (toAdd != null) {
            synchronized (transferableData) {
                transferableData.add(toAdd);
                Collections.sort(transferableData);
            }
        }
    }

    /**
     * Takes a snapshot under the lock, then sorts and filters outside it; each descriptor flagged
     * as default becomes a new instance with its native names registered, and the returned list
     * cannot be modified.
     */
    public List<MTransferable> getDefaultTransferables() {
        List<MTransferable> transferables = new ArrayList<MTransferable>();
        List<TransferableDescriptor> transferableDataCopy = null;
        synchronized (transferableData) {
            transferableDataCopy = new ArrayList<TransferableDescriptor>(
                    transferableData);
        }
        Collections.sort(transferableDataCopy);
        for (TransferableDescriptor td : transferableDataCopy) {
            if (td.isDefaultTransferable()) {
                MTransferable mt = createTransferable(td);
                if (mt != null) {
                    mt.registerNativeNames();
                    transferables.add(mt);
                }
            }
        }
        return Collections.unmodifiableList(transferables);
    }
    
    /**
     * Works like getDefaultTransferables but filters on the drag-and-drop flag, which, unlike the
     * default flag, does not exclude the formats covered by OLE.
     */
    public List<MTransferable> getDndTransferables() {
        List<MTransferable> transferables = new ArrayList<MTransferable>();
        List<TransferableDescriptor> transferableDataCopy = null;
        synchronized (transferableData) {
            transferableDataCopy = new ArrayList<TransferableDescriptor>(
                    transferableData);
        }
        Collections.sort(transferableDataCopy);
        for (TransferableDescriptor td : transferableDataCopy) {
            if (td.isDndTransferable()) {
                MTransferable mt = createTransferable(td);
                if (mt != null) {
                    mt.registerNativeNames();
                    transferables.add(mt);
                }
            }
        }
        return Collections.unmodifiableList(transferables);
    }

    /**
     * Orders descriptors by ascending input priority; the paste list uses this order instead of
     * the natural order.
     */
    private class InputTransferableComparator
            implements Comparator<TransferableDescriptor> {
        @Override
        public int compare(TransferableDescriptor o1,
                TransferableDescriptor o2) {
            return o1.getInputPriority().compareTo(o2.getInputPriority());
        }
    }

    /**
     * Every descriptor is instantiated, but only instances that report available input are kept,
     * in input-priority order; failed instantiations are skipped.
     */
    public List<MTransferable> getInputTransferables() {
        List<MTransferable> transferables = new ArrayList<MTransferable>();
        List<TransferableDescriptor> transferableDataCopy = null;
        synchronized (transferableData) {
            transferableDataCopy = new ArrayList<TransferableDescriptor>(
                    transferableData);
        }
        Collections.sort(transferableDataCopy, new InputTransferableComparator());
        for (TransferableDescriptor td : transferableDataCopy) {
            MTransferable mt = createTransferable(td);
            if ((mt != null) && mt.isInputAvailable()) {
                mt.registerNativeNames();
                transferables.add(mt);
            }
        }
        return Collections.unmodifiableList(transferables);
    }

    /**
     * Builds the copy-as choices: the OLE name first while OLE is supported, then the name of each
     * copy-as descriptor in natural order, with the fixed "   ---------" entry after any name
     * listed in separator.
     */
    public List<String> getCopyAsTransferableNames() {
        List<String> transferables = new ArrayList<String>();
        if (OLEId != null && oleSupported) {
            transferables.add(OLEId);
        }
        List<TransferableDescriptor> transferableDataCopy = null;
        synchronized (transferableData) {
            transferableDataCopy = new ArrayList<TransferableDescriptor>(
                    transferableData);
        }
        Collections.sort(transferableDataCopy);
        for (TransferableDescriptor td : transferableDataCopy) {
            if (td.isCopyAsTransferable()) {
                transferables.add(td.getName());
                if (separator.contains(td.getName())) {
                    transferables.add("   ---------");
                }
            }
        }
        return Collections.unmodifiableList(transferables);
    }

    /**
     * A null id selects default.name and the reserved id "___dnd" selects dnd.name; the first
     * descriptor with exactly that name is used, and when none matches, createTransferable
     * receives null and returns null.
     */
    public MTransferable getTransferable(String id) {
        String name = id != null ? id : defaultId;
        if (name.equals("___dnd")) {
            name = props.getProperty("dnd.name");
        }

        TransferableDescriptor descriptor = null;
        synchronized (transferableData) {
            for (int i = 0; descriptor == null && 
                i < transferableData.size(); ++i) {
                TransferableDescriptor td = transferableData.get(i);
                if (td != null && td.getName().equals(name)) {
                    descriptor = td;
                }
            }
        }
        MTransferable result = createTransferable(descriptor);
        if (result != null) {
            result.registerNativeNames();
        }
        return result;
    }

    public MTransferable getStringTransferable() {
        return getTransferable(props.getProperty("string.name"));
    }

    public String getOLEId() {
        return OLEId;
    }

    public boolean isOLESupported() {
        return oleSupported;
    }
    
    /**
     * Use of this method is deprecated.
     */
    @Deprecated
    public void OLEIsRemoved() {
        removeOLESupport();
    }

    /**
     * Turns OLE off and restores each format listed in ole.coveredformats: its descriptor is
     * removed and re-added with both the default and drag-and-drop flags taken from its
     * use.default setting and dependency, so formats that configure kept out of the default set
     * become defaults again.
     */
    public void removeOLESupport() {
        oleSupported = false;
        MarvinOLETransfer.removeOLEReference();
        /*
         * replace the TransferableDescriptors for the covered formats in ole
         * transferable with configured covered types
         */
        for (String key : OLECoveredFormats.split(",")) {
            TransferableDescriptor orig = 
                removeTransferableDescriptor(props.getProperty(key + ".name"));
            boolean useDefault = Boolean.valueOf(
                props.getProperty(key + ".use.default")) &&
                runtimeValOf(props.getProperty(key + ".use.default.depends"));
            TransferableDescriptor converted = new TransferableDescriptor(
                orig.getName(),
                orig.getRepresentationClass(),
                orig.getPriority(),
                orig.getInputPriority(),
                useDefault,
                orig.isCopyAsTransferable(),
                useDefault);

            addTransferableDescriptor(converted);
        }
    }

    /**
     * Checks whether the transferable offers the Marvin file flavor.
     *
     * @param transferable
     * the transferable to check
     * @return
     * true if the transferable contains a flavor with the
     * chemical/x-beldetia-marvinfile MIME type
     */
    public boolean canOLEImportProperly(Transferable transferable) {
        // isMimeTypeEqual compares only the primary type and subtype, so any MIME parameters on a
        // flavor do not affect the match.
        DataFlavor[] flavors = transferable.getTransferDataFlavors();

        for (DataFlavor flavor : flavors) {
            if (flavor.isMimeTypeEqual("chemical/x-beldetia-marvinfile")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the descriptor list from implementation.keys; each key's settings are read as
     * key.name, key.implementation, key.priority.copy and so on, and the class name is
     * implementation.package and the implementation joined with a dot.
     */
    private void configure(Properties _props) {
        transferableData = new ArrayList<TransferableDescriptor>();
        String pckge = _props.getProperty("implementation.package");
        String keys[] = _props.getProperty("implementation.keys").split(",");
        for(int i = 0; i < keys.length; ++i) {
        	// The disabled flag is read from the props field, which the constructor assigns before
        	// it calls configure.
        	if(Boolean.valueOf(props.getProperty(keys[i] + ".disabled")))
        		continue;
            String name = _props.getProperty(keys[i] + ".name");
            String impl = _props.getProperty(keys[i] + ".implementation");
            Integer copyProperty = Integer.valueOf(
                    _props.getProperty(keys[i] + ".priority.copy"));
            Integer pasteProperty = Integer.valueOf(
                    _props.getProperty(keys[i] + ".priority.paste"));

            // A format is a default only if use.default is true, its dependency holds and its key
            // does not appear in ole.coveredformats; that last check is a substring search, so
            // with a covered list "a,b" the key "a" is excluded.
            boolean defaultTransferable =
                Boolean.valueOf(_props.getProperty(keys[i] + ".use.default")) &&
                runtimeValOf(
                    _props.getProperty(keys[i] + ".use.default.depends")) &&
                (_props.getProperty("ole.coveredformats") == null ||
                !_props.getProperty(
                    "ole.coveredformats").contains(keys[i]));
            boolean copyAsTransferable = 
                Boolean.valueOf(_props.getProperty(keys[i] + ".use.dialog")) &&
                runtimeValOf(_props.getProperty(keys[i] + ".use.dialog.depends"));
            // Drag and drop uses the same test without the OLE exclusion.
            boolean dndTransferable =
                Boolean.valueOf(_props.getProperty(keys[i]+".use.default")) &&
                runtimeValOf(
                    _props.getProperty(keys[i] + ".use.default.depends"));
            
            if (pckge == null || name == null || 
                impl == null || copyProperty == null || pasteProperty == null) {
                continue;
            }
            // A ClassNotFoundException from preloading skips this key, so no descriptor is added
            // for it.
            try {
                preloadIfNeeded(_props, keys[i], defaultTransferable);
                transferableData.add(new TransferableDescriptor(name, 
                        pckge + "." + impl, copyProperty,
                        pasteProperty,
                        defaultTransferable, copyAsTransferable, dndTransferable));
            } catch (ClassNotFoundException cnf) {
            }
        }
    }

    /**
     * Loads configured helper classes early through Class.forName. The per-key flags apply to any
     * key, while the global default.preload flags apply only to default transferables. The general
     * class loads on any flag, the copy class on a general or copy flag, and the paste class on a
     * general or paste flag; for example, with only default.preload.copy true on a default key,
     * only id.preload.copy.class is loaded. Missing or empty class names are skipped.
     */
    private void preloadIfNeeded(Properties pp, String id,
                                 boolean defaultTransferable)
            throws ClassNotFoundException {

        boolean preloadInstance =
                Boolean.valueOf(pp.getProperty("default.preload"));
        boolean preloadCopyInstance =
                Boolean.valueOf(pp.getProperty("default.preload.copy"));
        boolean preloadPasteInstance =
                Boolean.valueOf(pp.getProperty("default.preload.paste"));

        boolean preloadInstance2 =
                Boolean.valueOf(pp.getProperty(id + ".preload"));
        boolean preloadCopyInstance2 =
                Boolean.valueOf(pp.getProperty(id + ".preload.copy"));
        boolean preloadPasteInstance2 =
                Boolean.valueOf(pp.getProperty(id + ".preload.paste"));

        String prCl = pp.getProperty(id + ".preload.class");
        String prCo = pp.getProperty(id + ".preload.copy.class");
        String prPa = pp.getProperty(id + ".preload.paste.class");
        if (prCl != null && !prCl.equals("")) {
            if (preloadInstance2 || preloadCopyInstance2 || preloadPasteInstance2
                    ||
                    (defaultTransferable && (preloadInstance ||
                                             preloadCopyInstance || preloadPasteInstance))) {
                Class.forName(prCl);
            }
        }
        if (prCo != null && !prCo.equals("")) {
            if (preloadInstance2 || preloadCopyInstance2 ||
                    (defaultTransferable && (preloadInstance || preloadCopyInstance))) {
                Class.forName(prCo);
            }
        }
        if (prPa != null && !prPa.equals("")) {
            if (preloadInstance2 || preloadPasteInstance2 ||
                    (defaultTransferable && (preloadInstance || preloadPasteInstance))) {
                Class.forName(prPa);
            }
        }
    }

    /**
     * Evaluates a dependency string by substring tokens: null means no condition and gives true;
     * imagecopy, olesupported and windows each AND in an environment check (olesupported also
     * needs ole.enabled), and false forces false. For example, "windows,olesupported" on a
     * non-Windows system gives false.
     */
    private boolean runtimeValOf(String condition) {

        if (condition == null)
            return true;

        boolean result = true;

        if (condition.contains("imagecopy"))
            result = result && Environment.IMAGECOPY_ENABLED;

        if (condition.contains("olesupported"))
            result = result && Environment.isOLESupported()
                    && Boolean.valueOf(props.getProperty("ole.enabled"));

        if (condition.contains("windows"))
            result = result && Environment.MSWINDOWS;

        if (condition.contains("false"))
            result = false;

        return result;
    }
}
