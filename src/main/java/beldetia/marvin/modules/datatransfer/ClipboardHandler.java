package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.modules.win.Jacob;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.ImageExportUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Handles clipboard activity. 
 * <p>MTransferable-s can be registered at ClipboardHandler via addTransferable.
 *
 * <p>This class works with static fields, so every operation affects an application
 *    wide data transfer activity.
 *
 * @see beldetia.marvin.modules.datatransfer.MTransferable
 * @see beldetia.marvin.modules.datatransfer.TransferableDescriptor
 * 
 */
public final class ClipboardHandler {

    private static volatile Clipboard mclipboard = null;
    private static boolean workOnBackground = false;
    private static volatile boolean clearClipboardBeforeExport = true;
    private static boolean resourcesStarted = false;
    private static ExecutorService executor = null;
    private static Queue<Future<?>> futures = null;
    private static final int FUTUREQUEUEMAXSIZE = 10;
    private static Logger log;

    static {
        Transferables.getInstance().init();
        createLogger();
    }

    /** Creates a new instance of ClipboardHandler */
    private ClipboardHandler() {
    }

    private static synchronized void createLogger() {
        if (log != null) {
            return;
        }
        try {
            log = Logger.getLogger("OLELog");
            log.setLevel(Level.OFF);
            if (!log.getLevel().equals(Level.OFF)) {
                final Handler h = new FileHandler(
                        DotfileUtil.getDotFileWithEnsuredPath("log/Clipboard.log").getAbsolutePath(),
                        true);
                h.setFormatter(new SimpleFormatter());
                log.addHandler(h);
            }
        } catch (SecurityException | IOException ex) { }
    }

    public static Logger getLog() {
        if (log == null) {
            createLogger();
        }
        return log;
    }

    /**
     * sets whether the clipboard operations should be done on a different thread (if true)
     * or on the same thread as the one calling the export method.
     * 
     * Setting this to true starts a thread during which the operations are executed (so if it is not stopped, 
     * then it can lead to a resource leak).
     */
    public static synchronized void setWorkOnBackground(boolean workOnBackground) {
        // log is created in the static initializer, so it is set before any call here.
        log.entering("ClipboardHandler", "setWorkOnBackground");
        ClipboardHandler.workOnBackground = workOnBackground;

        if (ClipboardHandler.workOnBackground) {
            log.fine("Starting executors.");
            // Each call with true creates a new executor and queue without shutting down an
            // earlier one.
            executor = Executors.newSingleThreadExecutor(Executors.defaultThreadFactory());
            futures = new LinkedList<Future<?>>();
        } else {
            log.fine("Stopping executors.");
            if (executor != null && futures != null) {
                Future<?> f;
                // Pending tasks are waited for before shutdown, so queued copies are not lost.
                while ((f = futures.poll()) != null) {
                    try {
                        f.get();
                    } catch (InterruptedException ex) {
                    } catch (ExecutionException ex) {
                    }
                }
                futures = null;
                executor.shutdown();
                executor = null;
            }
        }
        log.exiting("ClipboardHandler", "setWorkOnBackground");
    }

    public static synchronized boolean getWorkOnBackGround() {
        return workOnBackground;
    }

    /**
     * Sets whether the clipboard will be cleared before the next copy.
     * 
     * The default value is true - every time the clipboard will be cleared
     * before exporting data to it. If this is set to false, then this behaviour is turned off.
     * If this is set to false and the previous content of clipboard has not been cleared externally
     * (before a copy call), then the old content remains in it.
     * 
     * @param clearClipboardBeforeExport whether the next copy should clear the clipboard if needed.
     */
    public static synchronized void setClearClipboardBeforeExport(boolean clearClipboardBeforeExport) {
        ClipboardHandler.clearClipboardBeforeExport = clearClipboardBeforeExport;
    }

    public static boolean isClearClipboardBeforeExport() {
        return clearClipboardBeforeExport;
    }

    /**
     * The queue is bounded. When it is full, finished tasks are dropped and some are waited for
     * before the new one is added.
     */
    private static synchronized void enQueueFuture(Future<?> f) {
        if (futures.size() >= FUTUREQUEUEMAXSIZE) {
            processFutures(false);
        }
        futures.add(f);
    }

    /**
     * Finished or cancelled futures are dropped from the head first. If the queue is still full,
     * or removeAll is set, this blocks until fewer than round(10 / 2) = 5 are queued, or none are
     * left when removeAll is set. Task failures and interrupts are ignored.
     */
    private static synchronized void processFutures(boolean removeAll) {
        if (!getWorkOnBackGround()) {
            return;
        }
        //remove the canceled and done ones.
        while (futures.peek() != null && (futures.peek().isDone() || futures.peek().isCancelled())) {
            futures.poll();
        }

        if (futures.size() >= FUTUREQUEUEMAXSIZE || removeAll) {
            while (futures.size() >= Math.round(FUTUREQUEUEMAXSIZE / 2f) || (removeAll && futures.peek() != null)) {
                Future<?> f = futures.poll();
                try {
                    f.get();
                } catch (InterruptedException ex) {
                } catch (ExecutionException ex) {
                }

            }
        }
    }

    public static void putStringToClipboard(String str) {
        // The clear runs first, or is queued before the copy on the single thread, so the new
        // content is not wiped afterwards.
        clearClipboardConditionally();

        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new StringToClipboardTask(str)));
        } else {
            putStringToClipboardImpl(str);
        }
    }

    private static void putStringToClipboardImpl(String str) {
        getClipboard().setContents(new StringSelection(str), null);
    }

    public static void putImageToClipboard(Image image) {
        clearClipboardConditionally();

        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new ImageToClipboardTask(image)));
        } else {
            putImageToClipboardImpl(image);
        }
    }

    private static void putImageToClipboardImpl(Image image) {
        getClipboard().setContents(new MarvinImageTransfer(image), null);
    }

    public static void putMoleculeToClipboard(Molecule mol, Properties props) {
        putMoleculeToClipboard(mol, props, null);
    }

    public static void putMoleculeToClipboard(Molecule mol, Properties props, String format) {
        clearClipboardConditionally();

        if (getWorkOnBackGround()) {
            enQueueFuture(executor.submit(new MoleculeToClipboardTask(mol, format, props)));
        } else {
            putMoleculeToClipboardImpl(mol, props, format);
        }
    }

    private static void putMoleculeToClipboardImpl(Molecule mol, Properties props, String format) {
        Transferables.getInstance().init();
        // The OLE format goes only through OLE. A null format puts the plain transferable first
        // and then also tries OLE.
        if (format != null && format.equals(Transferables.getInstance().getOLEId())) {
            putOLEToClipboardImpl(mol, props);
            return;
        }
        final Transferable transferable = getTransferableFor(mol, props, format);
        getClipboard().setContents(transferable, null);
        if (format == null) {
            putOLEToClipboardImpl(mol, props);
        }
    }

    private static void putOLEToClipboardImpl(Molecule mol, Properties props) {
        if (!Transferables.getInstance().isOLESupported()) {
            return;
        }
        MarvinOLETransfer olet;
        try {
            olet = new MarvinOLETransfer(mol, props);
        } catch (MissingResourceException ex) {
            // On OLE failure, OLE support is removed and the copy is redone with a null format.
            // This relies on isOLESupported being false afterwards so that the retry does not
            // loop.
            OLEFailedOnCopy(mol, props);
            return;
        } catch (IOException ex) {
            OLEFailedOnCopy(mol, props);
            return;
        }
        try {
            olet.getDataToClipboard();
        } catch (IllegalStateException | IllegalArgumentException ex) {
            OLEFailedOnCopy(mol, props);
        } catch (MissingResourceException ex) {
            OLEFailedOnCopy(mol, props);
        }
    }

    private static void OLEFailedOnCopy(Molecule mol, Properties props) {
        // Cleared here, on the thread of the copy: a clear queued from the background thread
        // would run after this task and wipe the copy below. Nothing here takes the class lock,
        // which a synchronized method may hold while it waits for this task.
        if (isClearClipboardBeforeExport()) {
            clearClipboard();
        }
        OLEFailureHandler();
        putMoleculeToClipboardImpl(mol, props, null);
    }
    
    private static void OLEFailureHandler(){
        Transferables.getInstance().removeOLESupport();
        // Dropping the cached clipboard makes the next getClipboard call fetch it again.
        mclipboard = null; //to regenerate possibly found stuffs...
    }

    /**
     * this method removes OLE support for this running instance (application).
     */
    public static synchronized void removeOLESupport(){
        Transferables.getInstance().removeOLESupport();
    }

    /**
     * if not stringFlavor is available in clipboard, then returns null. Otherwise returns the String representation
     * located in clipboard. Does not try to get a Marvin OLE data transfer.
     */
    public static String getStringFromClipboard() {
        // Waits for all queued background writes so the read sees the latest content.
        processFutures(true);
        if (getClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor)) {
            Transferable transferable = getClipboard().getContents(null);
            try {
                return (String) transferable.getTransferData(DataFlavor.stringFlavor);
            } catch (UnsupportedFlavorException exc) {
                //ignored
            } catch (java.io.IOException exc) {
                //ignored
            }
        }
        return null;
    }

    private static Object getDataFromClipboardOLE0() {
        processFutures(true);
        MarvinOLETransfer marvinOLE;
        try {
            marvinOLE = new MarvinOLETransfer();
        } catch (MissingResourceException ex) {
            OLEFailureHandler();
            return null;
        } catch (IOException ex) {
            OLEFailureHandler();
            return null;
        }
        return marvinOLE.getDataFromClipboard();
    }

    public static Object getObjectFromClipboard() {
        processFutures(true);
        Transferables.getInstance().init();
        Object ret = null;

        Transferable clipboardTransferable = getClipboard().getContents(null);
        //starts OLE call chain:
        if (Transferables.getInstance().canOLEImportProperly(clipboardTransferable)) {
            ret = getDataFromClipboardOLE0();
            if (ret != null) {
                return ret;
            }
        }
        //if OLE is not supported in this os, or could not import properly, then:
        return getObjectFromTransferable(clipboardTransferable); //common part
    }

    public static Object getObjectFromTransferable(Transferable clipboardTransferable) {
        processFutures(true);
        Transferables.getInstance().init();
        Object ret = null;
        final DataFlavor[] flavors = clipboardTransferable.getTransferDataFlavors();
        for (MTransferable t : Transferables.getInstance().getInputTransferables()) {
            for (int i = 0; ret == null && i < flavors.length; i++) {
                // stringFlavor is skipped here so that any structure flavor wins. Plain text is
                // tried only at the end.
                if (!DataFlavor.stringFlavor.equals(flavors[i]) && t.isDataFlavorSupported(flavors[i]) && t.isInputAvailable()) {
                    t.setTransfer(clipboardTransferable);
                    try {
                        ret = t.getTransferData(flavors[i]);
                    } catch (java.awt.datatransfer.UnsupportedFlavorException ex) {//ignored
                    } catch (java.io.IOException ex) {//ignored
                    }
                }
            }
        }
        //String handling, if marvin format is not available:
        if (ret == null) {
            MTransferable t = Transferables.getInstance().getStringTransferable();
            t.setTransfer(clipboardTransferable);
            try {
                ret = t.getTransferData(DataFlavor.stringFlavor);
            } catch (java.awt.datatransfer.UnsupportedFlavorException ex) {//ignored
            } catch (java.io.IOException ex) {//ignored
            }
        }

        return ret;
    }

    public static Transferable getTransferableFor(Molecule mol, Properties props) {
        return getTransferableFor(mol, props, null);
    }

    public static Transferable getTransferableFor(Molecule mol, Properties props, String format) {
        // A null format asks for the default transferable.
        MTransferable t = Transferables.getInstance().getTransferable(format);
        t.setMolecule(mol);
        t.setProperties(props);
        return t;
    }

    public static boolean isSupportedTransferFormat(String requestedName) {
        if (Transferables.getInstance().getTransferable(requestedName) != null) {
            return true;
        }
        return false;
    }

    public static List<String> getCopyAsTransferableNames() {
        return Transferables.getInstance().getCopyAsTransferableNames();
    }

    /**
     * <p>Copies an empty transferable to clipboard, so any previous content that is copied to clipboard may be wiped.
     */
    public static void clearClipboard() {
        getClipboard().setContents(new EmptyTransferable(), null);
    }

    private static void clearClipboardConditionally() {
        if (isClearClipboardBeforeExport()) {
            if (getWorkOnBackGround()) {
                enQueueFuture(executor.submit(new ClipboardClearerTask()));
            } else {
                clearClipboard();
            }
        }
    }

    /**
     * The clipboard is looked up once and cached. When the system clipboard is refused, a private
     * clipboard is used for the rest of the run. Not synchronized: the queued background tasks
     * call it while a synchronized method of this class waits for them.
     */
    public static Clipboard getClipboard() {
        Clipboard clip = mclipboard;
        if (clip == null) {
            try {
                clip = Toolkit.getDefaultToolkit().getSystemClipboard();
            } catch (SecurityException e) {
                //Applet cannot access system clipboard 
                System.err.println("Warning: Cannot access system clipboard -> using local");
                clip = new Clipboard("Marvin");
            }
            mclipboard = clip;
        }
        
        return clip;
    }

    public static TransferableDescriptor removeTransferable(TransferableDescriptor td) {
        return Transferables.getInstance().removeTransferableDescriptor(td.getName());
    }

    public static TransferableDescriptor removeTransferable(String name) {
        return Transferables.getInstance().removeTransferableDescriptor(name);
    }
    
    public static void addTransferable(TransferableDescriptor td) {
        Transferables.getInstance().addTransferableDescriptor(td);
    }

    @Deprecated
    public static void addTransferable(String MIMEMainType, String MIMESubType, Integer sizeInFloat, Integer sizeInString, boolean is2D, boolean is3D) {
        Transferables.getInstance().addTransferableDescriptor(new TransferableDescriptor(MIMEMainType, MIMESubType, sizeInFloat, sizeInString, is2D, is3D));
    }

    public static void addTransferable(String MIMEMainType, String MIMESubType, Integer sizeInFloat, Integer sizeInString, boolean isStructureSupported, boolean is2D, boolean is3D) {
        Transferables.getInstance().addTransferableDescriptor(new TransferableDescriptor(MIMEMainType, MIMESubType, sizeInFloat, sizeInString, isStructureSupported, is2D, is3D));
    }

    /**
     * Starts the OLE server if possible, and starts the new generation EMF generator architecture.
     * If OLE is not supported on this system, OLE support and the new EMF generator are disabled instead.
     * Does nothing if the resources have already been started.
	 * 
	 * @see beldetia.marvin.modules.datatransfer.ClipboardHandler#releasePermanentResources()
     */
    public static synchronized void startPermanentResources() {
        log.entering("ClipboardHandler", "startPermanentResources");
        if (!resourcesStarted) {
            // Without Jacob support, OLE and the new EMF generator are disabled, and
            // resourcesStarted stays false, so a later call checks again.
            if (!Jacob.getInstance().isSupported()) {
                Transferables.getInstance().removeOLESupport();
                ImageExportUtil.disableNewEmfGenerator();
                return;
            }
            
            if (Transferables.getInstance().isOLESupported()) {
                try {
                    log.fine("Starting OLE Server");
                    // Constructing the transfer starts the OLE server. Any failure, including
                    // Errors, only disables OLE.
                    new MarvinOLETransfer();
                } catch (Throwable ex) {
                    log.throwing("ClipboardHandler", "startPermanentResources", ex);
                    //OLE cannot be initialised, must be removed:
                    Transferables.getInstance().removeOLESupport();
                    System.err.println("MarvinOLE initialization failed with the followning message:");
                    System.err.println(ex.getMessage());
                }
            }
			log.fine("Starting new EMF generator on background.");
			ImageExportUtil.startEMFGenerator();

            resourcesStarted = true;
        }
        log.exiting("ClipboardHandler", "startPermanentResources");
    }

    /**
     * <p>Releases the resources started by {@link #startPermanentResources()}: finishes the queued
     * clipboard operations, turns off background work, removes OLE support and releases the
     * new EMF generator. Does nothing if the resources have not been started.
     * 
     * @see beldetia.marvin.modules.datatransfer.ClipboardHandler#startPermanentResources()
     */
    public static synchronized void releasePermanentResources() {
        log.entering("ClipboardHandler", "releasePermanentResources");
        if (resourcesStarted) {
            log.fine("Processing clipboard operations queue.");
            // Turning background work off first drains the queued tasks before OLE is removed.
            setWorkOnBackground(false);

            log.fine("Stopping permanent OLE reference");
            Transferables.getInstance().removeOLESupport();

			log.fine("release new emf generator architecture.");
			ImageExportUtil.releaseNewEMFGenerator();

            resourcesStarted = false;
        }
        log.exiting("ClipboardHandler", "releasePermanentResources");
    }

    @Deprecated
    public static List<String> getCopyAsTransferFormatIds() {
        return getCopyAsTransferableNames();
    }

    @Deprecated
    public static String getDefaultTransferFormatId() {
        return "";
    }

    @Deprecated
    public static Runnable getMoleculeToClipboardTask(Molecule mol, Properties props, String format) {
        return new MoleculeToClipboardTask(mol, format, props);
    }

    @Deprecated
    public static Runnable getOLEToClipboardTask(Molecule mol, Properties props) {
        return new OLEToClipboardTask(props, mol);
    }

    @Deprecated
    public static Runnable getStringToClipboardTask(String str) {
        return new ClipboardHandler.StringToClipboardTask(str);
    }

    @Deprecated
    public static Runnable getImageToClipboardTask(Image im) {
        return new ImageToClipboardTask(im);
    }

    @Deprecated
    public static Runnable getClipboardClearerTask() {
        return new ClipboardHandler.ClipboardClearerTask();
    }

    /**
     * <p>Sends a marvin molecule to the clipboard as OLE data, if OLE is supported.
     * @deprecated
     */
    @Deprecated
    public static void putOLEToClipboard(Molecule mol, Properties props) {
        putOLEToClipboardImpl(mol, props);
    }

    @Deprecated
    public static Object getDataFromClipboardOLE() {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    private static final class OLEToClipboardTask implements Runnable {

        @Deprecated
        private final Properties props;
        @Deprecated
        private final Molecule mol;

        @Deprecated
        private OLEToClipboardTask(Properties props, Molecule mol) {
            this.props = props;
            this.mol = mol;
        }

        @Override
        @Deprecated
        public void run() {
            ClipboardHandler.putOLEToClipboardImpl(mol, props);
        }
    }

	/**
     * Transferable with no transfer datas. Used to clear clipboard.
     */
    private static class EmptyTransferable implements Transferable {

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            throw new UnsupportedFlavorException(flavor);
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[0];
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return false;
        }
    }

    private final static class MoleculeToClipboardTask implements Runnable {

        private final Molecule mol;
        private final String format;
        private final Properties props;

        /**
         * Creates a new instance of MoleculeToClipboardTask
         */
        private MoleculeToClipboardTask(Molecule mol, final String format, Properties props) {
            this.mol = mol;
            this.format = format;
            this.props = props;
        }

        @Override
        public void run() {
            boolean success = false;
            // Retries without delay for as long as the clipboard throws IllegalStateException
            // (busy). Other exceptions end the task.
            while (!success) {
                try {
                    putMoleculeToClipboardImpl(mol, props, format);
                    success = true;
                } catch (IllegalStateException ex) {
                    // clipboard busy -> retry
                }
            }
        }
    }

   private final static class StringToClipboardTask implements Runnable {

        private final String str;

        /**
         * Creates a new instance of StringToClipboardTask
         */
        private StringToClipboardTask(final String str) {
            this.str = str;
        }

        @Override
        public void run() {
            boolean success = false;
            while (!success) {
                try {
                    putStringToClipboardImpl(str);
                    success = true;
                } catch (IllegalStateException ex) {
                    // clipboard busy -> retry
                }
            }
        }
    }

   private final static class ImageToClipboardTask implements Runnable {

        private final Image img;

        /**
         * Creates a new instance of ImageToClipboardTask
         */
        private ImageToClipboardTask(final Image img) {
            this.img = img;
        }

        @Override
        public void run() {
            boolean success = false;
            while (!success) {
                try {
                    putImageToClipboardImpl(img);
                    success = true;
                } catch (IllegalStateException ex) {
                    // clipboard busy -> retry
                }
            }
        }
    }

    private final static class ClipboardClearerTask implements Runnable {

        /**
         * Creates a new instance of ClipboardClearerTask
         */
        private ClipboardClearerTask() {
        }

        @Override
        public void run() {
            boolean success = false;
            while (!success) {
                try {
                    clearClipboard();
                    success = true;
                } catch (IllegalStateException ex) {
                    // clipboard busy -> retry
                }
            }
        }
    }
}
