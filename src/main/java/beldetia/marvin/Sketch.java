/*
 * Runs a desktop chemical-structure editor in which each window is a frame wrapping one
 * MSketchPane, and a static vector shared by all instances tracks every open window. main parses
 * the command line, builds one window per file, URL or standard-input entry, and hands each to
 * ShowWindow so it is packed and shown later on the Swing event thread. Every close path goes
 * through close(), which lets the pane veto, can write the structure to standard output in OLE
 * mode, and, when the last window goes, saves state if asked and ends the JVM. On Mac OS,
 * AppEventHandler routes open-file and quit events to openFile and closeAll. The frame takes over
 * the pane's menu bar and reworks its first menu.
 */
package beldetia.marvin;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketch;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.beans.MarvinPane;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MenuBarChangeListener;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.SplashScreenUtils;
import beldetia.util.SplashScreenUtils.Product;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Chemical structure editor application.
 */
public class Sketch extends JFrame
    implements WindowListener, ActionListener, PropertyChangeListener, Serializable {

    /**
     * Filled once by the static initializer; a missing bundle ends the process there, so every
     * instance can rely on it being non-null when building labels for menus and actions.
     */
    private static final ResourceBundle RESOURCES;

    static {
        /*
         * For Java 1.3 use the old Apple property, otherwise the new one.
         */
        System.setProperty(System.getProperty("java.version").startsWith("1.3")
                                   ? "com.apple.macos.useScreenMenuBar"
                                   : "apple.laf.useScreenMenuBar",
                           "true");

        // loading resources
        ResourceBundle rb = null;
        try {
            // The bundle is looked up by this class's fully qualified name; on
            // MissingResourceException the process exits with status 1 before any window exists.
            rb = MarvinPane.getResourceBundle(Sketch.class.getName());
        } catch (MissingResourceException ee) {
            System.err.println("Sketch.properties not found");
            System.exit(1);
        }
        RESOURCES = rb;

        // Static initializers run in source order, and aeh (declared further down) has no
        // initializer of its own, so this value survives; it is null unless running on Mac OS with
        // a working helper.
        aeh = AppEventHandler.getDefaultAppEventHandler();

        Environment.installPlasticLookAndFeel(false);

        // Also declared later without an initializer, so this null is the value main later finds
        // unless a Mac open-file event arrives first.
        fileWaittingForDisplay = null;
    }

    /**
     * Holds every live Sketch: the constructor adds it and close() removes it. Shared by openFile,
     * closeAll and the exit action, and close() ends the JVM once it becomes empty.
     */
    private static Vector sketchWindows = new Vector();
    private MSketchPane sketchPane;
    /**
     * Target file for saving state when the last window closes; main assigns it after
     * construction, and null means nothing is saved.
     */
    private String outSerName;

    /**
     * These marker pairs frame the structure text and the image path that close() prints to
     * standard output in OLE mode.
     */
    private static final String BEGIN_DATA = "<BEGIN_MARVIN_OLE_DATA>";
    private static final String END_DATA = "<END_MARVIN_OLE_DATA>";
    private static final String BEGIN_IMAGE_PATH = "<BEGIN_MARVIN_OLE_IMAGE_PATH>";
    private static final String END_IMAGE_PATH = "<END_MARVIN_OLE_IMAGE_PATH>";
    /**
     * Set by --olemode during argument parsing, before any window is built. It turns off the
     * pane's exit confirmation and settings saving, hides the file name in the title, and enables
     * the update prompt in close().
     */
    private static boolean isOleMode = false;

    /**
     * Opens an empty window sharing this window's UserSettings object and experimental flag;
     * showing is deferred to the event thread.
     */
    private final Action newWindowAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            Sketch sk = new Sketch(null,
                                   sketchPane.getUserSettings(),
                                   sketchPane.isExperimentalEnabled());
            SwingUtilities.invokeLater(new ShowWindow(sk));
        }
    };

    /**
     * First pass asks every window, newest first, whether exit is cancelled and aborts before
     * closing anything. Second pass walks downward because each close() removes its window from
     * the vector, which keeps the remaining lower indices valid; the final close() exits the JVM.
     */
    private final Action exitAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // cancel if any window wants to cancel
            for (int i = sketchWindows.size() - 1; i >= 0; i--) {
                Sketch sk = (Sketch) sketchWindows.elementAt(i);
                if (sk.sketchPane.isExitCanceled()) {
                    return;
                }
            }
            for (int i = sketchWindows.size() - 1; i >= 0; i--) {
                Sketch sk = (Sketch) sketchWindows.elementAt(i);
                sk.close();
            }
        }
    };

    /**
     * The window registers itself before its pane exists. With serName the pane is restored from
     * that file; otherwise a fresh pane gets the shared settings.
     */
    private Sketch(String serName, UserSettings globalSettings, boolean isExperimentalEnabled) {
        initActions();

        sketchWindows.addElement(this);
        setTitle("MarvinSketch " + VersionInfo.MARVIN_VERSION);
        // Closing is routed through windowClosing and close(), so the pane can cancel and the
        // window stays open.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(this);
        // loadBeanState already moves the restored menu bar onto this frame; a null result means
        // the file could not be read, and the process exits with status 1.
        if (serName != null) {
            // restore the application state from file
            sketchPane = loadBeanState(serName);
            if (sketchPane == null) {
                System.exit(1);
            }
        } else {
            Environment.setSkinEnabled(true);
            sketchPane = new MSketchPane(globalSettings);
            sketchPane.setExperimentalEnabled(isExperimentalEnabled);
            // In OLE mode the update question in close() stands in for the pane's own exit
            // confirmation.
            if (isOleMode) {
                sketchPane.setConfirmExit(false);
            }
            sketchPane.setSaveIniEnabled(!isOleMode);
        }
        addKeyListener(sketchPane);
        setContentPane(sketchPane);
        sketchPane.addActionListener(this);
        sketchPane.addPropertyChangeListener(this);

        // Only a fresh pane's menu bar is customized here and moved from the pane to the frame; a
        // restored pane's bar was installed without customization.
        if (serName == null) {
            JMenuBar mb = sketchPane.getJMenuBar();
            customizeMenuBar(mb);
            sketchPane.setJMenuBar(null);
            setJMenuBar(mb);
        }

        // Whenever the pane replaces its menu bar later, the new one gets the same customization
        // and is installed on the frame, and validate() lays the frame out again.
        sketchPane.addMenuBarChangeListener(new MenuBarChangeListener() {
            public void menuBarChanged(JMenuBar mb) {
                customizeMenuBar(mb);
                Sketch.this.setJMenuBar(mb);
                Sketch.this.validate();
            }
        });

        URL iconUrl = getClass().getResource("/beldetia/icons/marvin/msketch24.png");
        setIconImage((new ImageIcon(iconUrl)).getImage());
    }

    /**
     * Only the first menu is changed, and null or empty bars are left alone. Its "new" item is
     * wrapped in a submenu together with a new-window item, and an exit item is appended unless
     * one exists or the Mac screen menu bar is on.
     */
    private void customizeMenuBar(JMenuBar menubar) {
        if (menubar == null ||  menubar.getMenuCount() == 0) {
            return;
        }

        boolean isMac = System.getProperty("os.name").indexOf("Mac") >= 0;
        boolean isAppleUseScreenMenuBar = false;
        {
            // Reads back the property the static initializer set, choosing the name by the same
            // Java-version test.
            String s = System.getProperty(System.getProperty("java.version").startsWith("1.3")
                                                  ? "com.apple.macos.useScreenMenuBar"
                                                  : "apple.laf.useScreenMenuBar");
            isAppleUseScreenMenuBar = s != null && s.equals("true");
        }

        JMenu m = menubar.getMenu(0);
        m.setSelected(true);
        m.setSelected(false);

        boolean foundExit = false;
        for (int i = 0; i < m.getItemCount(); ++i) {
            JMenuItem mi = m.getItem(i);
            if (mi != null) {
                String com = mi.getActionCommand();
                if (com.equals("new")) {
                    // replace the "new" item with a submenu holding it and a "new window" item
                    m.remove(i);
                    JMenu newMenu = SwingUtil.createMenu(RESOURCES, "new");
                    m.insert(newMenu, i);
                    newMenu.add(mi);
                    SwingUtil.initButton(mi, RESOURCES, "clearDesk");
                    newMenu.add(new JMenuItem(newWindowAction));
                } else if (com.equals("exit")) {
                    foundExit = true;
                }
            }
        }
        // Example: on Windows with no "exit" item, a separator and the exit action are appended.
        // Giving the item the command "exit" lets a later pass over the same menu find it and not
        // add a second one.
        if (!foundExit && (!isMac || !isAppleUseScreenMenuBar)) {
            m.addSeparator();
            JMenuItem mi = new JMenuItem(exitAction);
            mi.setActionCommand("exit");
            m.add(mi);
        }
    }

    /**
     * Called first in the constructor, because customizeMenuBar builds menu items from these
     * actions and needs their labels and shortcuts already set.
     */
    private void initActions() {
        SwingUtil.initAction(exitAction, RESOURCES, "exit", SwingUtil.getCommandKeyStroke(KeyEvent.VK_Q));
        SwingUtil.initAction(newWindowAction, RESOURCES, "newWindow",
                             SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
    }

    private static void openFile(String filePath) {
        // Reached from Mac open-file events. With one window whose molecule is empty, the file
        // loads into it. With one non-empty window or several, a new window is used. With no
        // windows the path is stored in fileWaittingForDisplay for main to pick up.
        if (sketchWindows.size() == 1) {
            // load
            Sketch sk = (Sketch) sketchWindows.get(0);
            if (sk.sketchPane.getMol().isEmpty()) {
                sk.sketchPane.setMol(filePath);
            } else {
                openFileInNewWindow(filePath);
            }
        } else if (sketchWindows.size() == 0) {
            // no window yet: remember the file so that it is opened later
            fileWaittingForDisplay = filePath;
        } else {
            openFileInNewWindow(filePath);
        }
    }

    /**
     * The new window copies settings from the most recently registered window. Its molecule is set
     * right away on the calling thread, while packing and showing wait for the event thread.
     */
    private static void openFileInNewWindow(String filePath) {
        int last = sketchWindows.size() - 1;
        Sketch oldsk = (Sketch) sketchWindows.get(last);
        Sketch newsk = new Sketch(null,
                                  oldsk.sketchPane.getUserSettings(),
                                  oldsk.sketchPane.isExperimentalEnabled());
        SwingUtilities.invokeLater(new ShowWindow(newsk));
        newsk.sketchPane.setMol(new File(filePath), null);
    }

    /**
     * Always closes the window at index 0 and stops at the first one that cancels, leaving it and
     * the later ones open. close() already removes the window, so the remove here only runs if it
     * is still listed. If every window closes, the last close() exits the JVM inside the loop.
     */
    private static void closeAll() {
        while (sketchWindows.size() > 0) {
            Sketch sk = (Sketch) sketchWindows.get(0);
            if (!sk.close()) {
                return;
            }
            if (sketchWindows.indexOf(sk) > -1) {
                sketchWindows.remove(sk);
            }
        }
    }

    /**
     * @return false if the close was cancelled.
     */
    private boolean close() {
        // cancel exiting if this pane wants to cancel
        if (sketchPane.isExitCanceled()) {
            // Returning false leaves this window open and registered; closeAll stops on this
            // result.
            return false;
        }

        // The prompt appears only in OLE mode and only when the loaded molecule was modified. On
        // "yes" the structure is printed as mrv text between the data markers, then an EMF image
        // is written to a temporary file and its path printed. If the image fails, only an error
        // line goes to stderr and closing continues.
        if (isOleMode) {
            if (sketchPane.isLoadedMolModified()) {
                int ret = 0;
                ret = JOptionPane.showConfirmDialog(this, "Would you like to update the Marvin OLE object?",
                        "Update Marvin OLE", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ret == JOptionPane.YES_OPTION) {
                    System.out.print(BEGIN_DATA + sketchPane.getMol("mrv") + END_DATA);
                    try {
                        File tempFile = createImageTempFile();
                        System.out.print(BEGIN_IMAGE_PATH + tempFile.getCanonicalPath() + END_IMAGE_PATH);
                    } catch (Exception e) {
                        System.err.println("Cannot create temporary file");
                    }
                }
            }
        }
        // The pane is shut down before the frame is hidden and disposed.
        sketchPane.exit();

        setVisible(false);
        dispose();

        sketchWindows.remove(this);
        // Work that runs only for the last window. This frame's listeners are removed from the
        // pane before the state is written, so the saved pane no longer holds this frame as a
        // listener. The Mac handler is released, and the exit status is 1 only if saving failed.
        if (sketchWindows.size() == 0) {
            boolean r = true;
            if (outSerName != null) {
                sketchPane.removeActionListener(this);
                sketchPane.removePropertyChangeListener(this);
                r = saveBeanState(outSerName);
            }
            if (aeh != null) {
                aeh.dispose();
            }
            System.exit(r ? 0 : 1);
        }
        return true;
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * The only window event acted on. A cancelled close() simply leaves the window open.
     */
    public void windowClosing(WindowEvent e) {
        close();
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * A "close" command from the pane takes the same path as closing the window, including the
     * cancel check.
     */
    public void actionPerformed(ActionEvent e) {
        String com = e.getActionCommand();
        if (com != null) {
            if (com.equals("close")) { // coming from MSketchPane
                close();
            }
        }
    }

    /**
     * Only the "file" property matters. The title shows the file name unless in OLE mode; a null
     * file resets it to the plain product title.
     */
    public void propertyChange(PropertyChangeEvent ev) {
        String property = ev.getPropertyName();
        if (property.equals("file")) {
            File f = (File) ev.getNewValue();
            if (f != null) {
                if (!isOleMode)
                    setTitle(f.getName() + " - MarvinSketch " + VersionInfo.MARVIN_VERSION);
                else
                    setTitle("MarvinSketch " + VersionInfo.MARVIN_VERSION);
            } else {
                setTitle("MarvinSketch " + VersionInfo.MARVIN_VERSION);
            }
        }
    }

    /**
     * The frame's menu bar is handed back to the pane so the MSketch wrapper captures it, then
     * returned to the frame. Any exception is printed and yields false, which close() turns into
     * exit status 1.
     */
    private boolean saveBeanState(String outSerName) {
        try {
            FileOutputStream f = new FileOutputStream(outSerName);
            ObjectOutputStream s = new ObjectOutputStream(f);
            JMenuBar jmb = getJMenuBar();
            sketchPane.setJMenuBar(jmb);
            setJMenuBar(null);
            s.writeObject(new MSketch(sketchPane));
            setJMenuBar(jmb);
            sketchPane.setJMenuBar(null);
            f.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Accepts either an MSketch wrapper or a bare MSketchPane, then moves the pane's menu bar onto
     * this frame, mirroring saveBeanState. A missing file, another object type or any exception
     * gives null, and the constructor then exits.
     */
    private MSketchPane loadBeanState(String inSerName) {
        MSketchPane sp = null;
        try {
            FileInputStream f = new FileInputStream(inSerName);
            ObjectInputStream s = new ObjectInputStream(f);
            Object o = s.readObject();
            if (o instanceof MSketch) {
                sp = ((MSketch) o).getMSketchPane();
            } else if (o instanceof MSketchPane) {
                sp = (MSketchPane) o;
            } else {
                System.err.println("Cannot deserialize " + o);
                return null;
            }

            JMenuBar jmb = sp.getJMenuBar();
            setJMenuBar(jmb);
            sp.setJMenuBar(null);
            f.close();
            return sp;
        } catch (FileNotFoundException e) {
            System.err.println(inSerName + " not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void main(String[] argv) {
        // A "splash" system property replaces the default blue image resource, and if it contains
        // "-red" the other product variant is shown.
        String splashScreenSystemPropery  = System.getProperty("splash");
        SplashScreenUtils.showSplashScreen(
                (splashScreenSystemPropery != null && splashScreenSystemPropery.contains("-red"))
                    ? Product.MarvinSketch_NET
                    : Product.MarvinSketch,
                Sketch.class.getResource(splashScreenSystemPropery == null
                                                 ? "beans/splash/sketch-splash-blue.jpg"
                                                 : splashScreenSystemPropery));
        Vector files = new Vector();
        int debug = 0;
        boolean experimental = false;
        String inSerName = null;
        String outSerName = null;
        String inputFormat = null;

        // Only --help and -h stop startup; unknown options just print a warning.
        String usage =
                "MarvinSketch " + MSketchPane.VERSION + ", (C) 2000-2011 Example Corp.\n" +
                        "Usage: msketch [options] [files or URLs...]\n" +
                        "Options:\n" +
                        "-h  --help     this help message\n" +
                        "-              import a structure from standard input\n" +
                        "--debug        debug mode\n" +
                        "--serialize    write state into the file MarvinSketch.ser at exit\n" +
                        "--deserialize  read state from the file MarvinSketch.ser at start";
        // Arguments are handled in order: "--" options, "-" for standard input, "-(fmt)" or
        // "-{fmt}" for standard input in a named format, other dash groups as short options, and
        // anything else as a file or URL.
        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            if (arg.startsWith("--")) {
                if (arg.equals("--help")) {
                    System.out.println(usage);
                    MarvinSplashScreen.disposeSplash();
                    return;
                } else if (arg.equals("--debug")) {
                    ++debug;
                } else if (arg.equals("--serialize")) {
                    outSerName = "MarvinSketch.ser";
                } else if (arg.equals("--deserialize")) {
                    inSerName = "MarvinSketch.ser";
                } else if (arg.equals("--devel")) {
                    experimental = true;
                } else if (arg.equals("--desktoplauncher")) {
                    // accepted and ignored
                } else if (arg.equals("--olemode")) {
                    isOleMode = true;
                } else {
                    System.err.println("WARNING: Unknown option " + argv[i]);
                }
            } else if (arg.equals("-")) {
                files.addElement("-");
            } else if ((arg.startsWith("-(") && arg.endsWith(")")) ||
                       (arg.startsWith("-{") && arg.endsWith("}"))) {
                // Example: "-(mol)" has length 6, so substring(2, 5) gives "mol". A single
                // inputFormat variable serves every standard-input entry, so the last format given
                // applies to all of them.
                files.addElement("-");
                inputFormat = arg.substring(2, arg.length() - 1);
            } else if (arg.startsWith("-")) {
                // Each character after the dash is its own option. Only 'h' is known: "-xh" warns
                // about x, then prints the usage and returns.
                for (int j = 1; j < arg.length(); j++) {
                    char ch = arg.charAt(j);
                    switch (ch) {
                        case 'h':
                            System.out.println(usage);
                            MarvinSplashScreen.disposeSplash();
                            return;
                        default:
                            System.err.println("WARNING: Unknown option -" + ch);
                    }
                }
            } else {
                files.addElement(arg);
            }

        }
        // Adds a file that a Mac open-file event delivered before any window existed, then clears
        // it so it is not reused.
        if (fileWaittingForDisplay != null) {
            files.addElement(fileWaittingForDisplay);
            fileWaittingForDisplay = null;
        }
        if (files.size() == 0) {
            // The empty name matches no load branch below, so the result is one blank window.
            files.addElement(""); // open one empty window
        }

        // One settings object is shared by every window started here and, through the copy in the
        // new-window paths, by windows opened later.
        UserSettings globalSettings = new UserSettings();
        for (int i = 0; i < files.size(); i++) {
            String filename = (String) files.elementAt(i);
            // Each window gets the same inSerName, so with --deserialize every window restores
            // from the same file.
            Sketch sk = new Sketch(inSerName, globalSettings, experimental);
            if (debug > 0) {
                sk.sketchPane.setDebug(debug);
            }
            sk.outSerName = outSerName;
            // Showing is queued for the event thread, while loading below runs on the main thread
            // right away.
            SwingUtilities.invokeLater(new ShowWindow(sk));

            boolean showFileDialog = false;
            // Reads one document from standard input into an RgMolecule. Molecules with fewer than
            // 2 dimensions are cleaned to 2D coordinates before display. Only IOException is
            // reported here, and the finally block closes the importer and ends the hourglass even
            // when reading fails.
            if (filename.equals("-")) {
                MolImporter importer = null;
                try {
                    sk.sketchPane.beginHourglass();
                    importer = new MolImporter(System.in, inputFormat);
                    Molecule mol = new RgMolecule();
                    MDocument doc = importer.readDoc(null, mol);
                    if (mol.getDim() < 2) {
                        mol.clean(2, null);
                    }
                    sk.sketchPane.setDocument(doc);
                } catch (IOException e) {
                    // error reading the standard input
                    sk.sketchPane.showErrorDialog("Read error on the standard input:\n" + e.getMessage(), e);
                } finally {
                    if (importer != null) {
                        try { importer.close(); }
                        catch (IOException e) { e.printStackTrace(); }
                    }
                    sk.sketchPane.endHourglass();
                }
            } else if (filename.length() != 0) {
                // A directory only sets the pane's directory and opens the file dialog. An
                // existing regular file is loaded as a File. Any other name is passed to the pane
                // as a string.
                File file = new File(filename);
                if (file.isDirectory()) {
                    showFileDialog = true;
                    sk.sketchPane.setDirectory(file);
                } else if (file.isFile()) {
                    sk.sketchPane.setMol(file, null);
                } else { // URL
                    sk.sketchPane.setMol(filename);
                }
            }
            if (showFileDialog) {
                sk.sketchPane.showFileOpenDialog();
            }
        }

        // The splash is removed only after every window has been created and queued for display.
        MarvinSplashScreen.disposeSplash();
    }

    /**
     * Packs the frame, centres it on the screen and shows it; always run through invokeLater so
     * this happens on the event thread.
     */
    private static class ShowWindow implements Runnable {
        private JFrame win;

        ShowWindow(JFrame win) {
            this.win = win;
        }

        public void run() {
            win.pack();
            win.setLocationRelativeTo(null);
            win.setVisible(true);
        }
    }

    private static AppEventHandler aeh;

    /**
     * Handles Macintosh application events.
     */
    private static class AppEventHandler implements PropertyChangeListener {

        /**
         * Null only if the helper passed in was null; the constructor and dispose both check for
         * that.
         */
        private OSXHelper helper;

        /**
         * Returns null off Mac OS, or when the helper cannot be created, after printing the
         * exception to stderr. Callers must therefore treat aeh as optional.
         */
        public static AppEventHandler getDefaultAppEventHandler() {
            if (Environment.MACOS) {
                try {
                    OSXHelper helper = OSXHelper.getNewInstance();
                    return new AppEventHandler(helper);
                } catch (Exception e) {
                    System.err.println(e.toString());
                    return null;
                }
            } else
                return null;
        }

        private AppEventHandler(OSXHelper helper) {
            this.helper = helper;
            if (helper != null)
                helper.addListener(this);
        }

        public void propertyChange(PropertyChangeEvent event) {
            String propertyName = event.getPropertyName();

            // An open-file event carries the path as a String for openFile. A quit event tries
            // closeAll, which stops at the first window that cancels.
            if (propertyName.equals("apple.OpenFile")) {
                openFile((String) event.getNewValue());
            } else if (propertyName.equals("apple.Quit")) {
                closeAll();
            }
        }

        public void dispose() {
            // Called from close() just before the JVM exits, to unregister from the helper.
            if (helper != null)
                helper.removeListener(this);
        }
    }

    /**
     * Written by openFile only when no window exists yet, then consumed and cleared by main.
     */
    private static String fileWaittingForDisplay;

    private File createImageTempFile() throws java.io.IOException, MolFormatException, MolExportException, FileNotFoundException {
        // The structure is exported as mrv text, imported back as a molecule, and written as EMF
        // into a new temporary file whose File object is returned for close() to print.
        File tempFile = File.createTempFile("ole", "emf");
        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
        MolExporter exporter = new MolExporter(fileOutputStream, "emf");
        exporter.write(MolImporter.importMol(sketchPane.getMol("mrv")));
        exporter.close();
        fileOutputStream.close();
        return tempFile;
    }
}
