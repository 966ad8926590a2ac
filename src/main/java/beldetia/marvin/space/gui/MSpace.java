/*
 * Command-line entry point for the standalone 3D viewer window. main first parses the arguments
 * into the class's static fields, then constructs the frame. The constructor reads those fields to
 * build the MSpaceEasy component, attaches its menus and toolbars, and hands it the files,
 * molecule strings and options to load. The fields are static and only processCmdLine fills them,
 * so that call must come before construction; a frame built without it uses the field defaults.
 */
package beldetia.marvin.space.gui;

import beldetia.core.util.PDBResidues;
import beldetia.marvin.space.MSpaceEasy;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.FindCodeBase;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Application GUI
 */
public class MSpace extends MSpaceFrame {

    /**
     * Viewer component that owns the 3D scene, menus and event handler; it stays null if its
     * construction fails in the constructor.
     */
    protected MSpaceEasy mspace;

    /**
     * Parsed arguments; processCmdLine dereferences it, so main must set it first.
     */
    protected static CLQ cmdLine = null;

    protected static boolean
            animation = false,
            idleRotation = false;

    protected static final String
            HELP_MESSAGE =  "MarvinSpace 3D Molecular Structure Viewer, (C) " +
                            "Example Vendor, 2007-2008\n" +
                            "Usage: mspace [options] [files...] [smiles...]\n" +
                            "Options:\n" +
                            "  -h, --help                   this help message\n" +
                            "  -v, --verbose                verbose mode\n" +
                            "  -r, --rows <rowcount>        " +
                            "number of rows in multiple cell display\n" +
                            "  -c, --columns <colcount>     number of columns " +
                            "in multiple cell display\n" +
                            "  -n, --nMols <molcount>       " +
                            "maximum number of molecules to display " +
                            "(default: 1000)\n" +
                            "  -q, --quality ( L[ow], M[ed], H[igh] )\n" +
                            "                       " +
                            "display quality (default: Med)\n" +
                            "  -                            " +
                            "read stuctures from standard input\n";

    protected static final int
                    MAX_COLUMN_COUNT = 5,
                    MAX_ROW_COUNT = 4,
                    MAX_MOL_COUNT = 1000;

    static boolean
            verbose = false,
            skipinstall = false;

    protected static int
            rowCount = 1,
            colCount = 1;
    protected static boolean
            multicell = false,
            singleCell = false;
    /**
     * processCmdLine overwrites this, setting it to MAX_MOL_COUNT when -n is absent.
     */
    protected static int maxMolCount = 1;
    protected static String displayQuality = "Medium";
    protected static Properties sceneProperties = new Properties();
    protected static boolean readStdin = false;
    /**
     * Raw lists of argument strings: paths that exist and URLs go to infileName, and every other
     * leftover argument goes to moleculesFromStIn.
     */
    protected static ArrayList
            infileName = new ArrayList(),
            moleculesFromStIn = new ArrayList();
    protected static boolean
            processLogFile = false,
            processLogFileRepeat = false;
    /**
     * Opened by processCmdLine from the --log argument; it is null when no log was given or the
     * log could not be opened.
     */
    protected static InputStream logIs = null;

    public static void main(String[] args) {
        cmdLine = new CLQ(args, null);
        // Must run before new MSpace(), which reads the static fields this fills.
        processCmdLine();
        if (verbose) {
            System.setProperty("jogl.verbose", "true");
        }
        PDBResidues.readPartialCharges();
        new MSpace();
    }

    public MSpace() {
        MSpaceEasy.setIconImage(this);
        setTitle("MarvinSpace " + version);
        // open at 75% of the screen
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        // For example, a 1920x1080 screen gives a 1440x810 window.
        d.setSize(d.width * 0.75, d.height * 0.75);
        setSize(d);
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);

        try {
            mspace = new MSpaceEasy(rowCount, colCount,
                    !MSpace.skipinstall, MSpace.verbose, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the viewer cannot be built, the constructor returns before setVisible, so the
            // frame is never shown.
            return;
        }
        mspace.addSelectionPanelAndProgressBar(this);
        mspace.addMenuBar(this);
        mspace.addToolBar(this);
        mspace.addPopupMenu();
        // pack resizes the frame to its contents' preferred size, so the 75% size is applied again
        // afterwards.
        pack();        
        setSize(d);
        setVisible(true);
        try {
            // Loading happens after the frame is visible; a failure is only printed, and the
            // window stays open with whatever was loaded.
            mspace.processArguments(MSpace.maxMolCount, infileName,
                    moleculesFromStIn, readStdin, multicell, singleCell,
                    sceneProperties, displayQuality);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (idleRotation) {
            mspace.getEventHandler().idleRotation(true);
        }
        // processCmdLine set both the log stream and the repeat flag; processLogFile is true only
        // when logIs was opened.
        if (MSpace.processLogFile) {
            mspace.getEventHandler().processLog(logIs, processLogFileRepeat);
        }
        // Closing hides and disposes the frame; nothing here stops the JVM.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                setVisible(false);
                dispose();
            }
        });
    }

    /**
     * Fills the static option fields from cmdLine. An ArgumentException is printed, and any fields
     * not yet reached keep their earlier values.
     */
    protected static void processCmdLine() {
        try {
            // Help prints the usage text and exits with status -1 before any other option is read.
            if (cmdLine.lookup("-h", "--help", "", 1, false, false) != null) {
                System.out.println(MSpace.HELP_MESSAGE);
                System.exit(-1);
            }
            MSpace.verbose = cmdLine.lookup(
                    "-v", "--verbose", "", 1, false, false) != null;
            // Looked up only while skipinstall is still false, so a value that is already true is
            // kept.
            if (!MSpace.skipinstall) {
                MSpace.skipinstall = cmdLine.lookup(
                        "-s", "--skipinstall", "", 1, false, false) != null;
            }
            MSpace.animation = cmdLine.lookup(
                    "-a", "--animate", "", 1, false, false) != null;
            MSpace.idleRotation = cmdLine.lookup(
                    "-i", "--idleRotation", "", 1, false, false) != null;
            // The repeating form -lr is tried first, and -l only if it is absent; finding -lr is
            // what sets processLogFileRepeat.
            CLQ.Parameter logPar = cmdLine.lookup(
                    "-lr", "--log", "", 2,  // repeat
                    false, false);
            if (logPar == null) {
                logPar = cmdLine.lookup("-l", "--log", "",  2, false, false);
            }
            else MSpace.processLogFileRepeat = true;
            // A URL argument is opened as a connection stream. Anything else is treated as a file
            // path, first as given and then relative to the code base directory if that file does
            // not exist.
            if (logPar != null) {
                String str = logPar.getString();
                if (MSpaceEasy.isURL(str)) {
                    try {
                        URLConnection urlCon = new URL(str).openConnection();
                        logIs = urlCon.getInputStream();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    File log = new File(str);
                    if (!log.exists()) {
                        log = new File(FindCodeBase.getCodeBaseDir()
                                + File.separator + str);
                    }
                    try {
                        logIs = new FileInputStream(log);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // A failure to open is only printed and leaves logIs null, so processLogFile ends
                // false and the message reports the argument as invalid.
                MSpace.processLogFile = logIs != null;
                if (!MSpace.processLogFile) {
                    System.out.println("Invalid Log Param: " + str);
                }
                else {
                    System.out.println("Log Param Found: " + str);
                }
            }
            CLQ.Parameter colPar = cmdLine.lookup(
                    "-c", "--columns", "", 2, false, false);
            // Only the upper bound is enforced: -c 8 gives 5, while a zero or negative value
            // passes through unchanged.
            colCount = colPar != null ? colPar.getInt() : 1;
            if (colCount > MAX_COLUMN_COUNT) {
                colCount = MAX_COLUMN_COUNT;
            }
            CLQ.Parameter rowPar = cmdLine.lookup("-r", "--rows", "", 2, false, false);
            rowCount = rowPar != null ? rowPar.getInt() : 1;
            if (rowCount > MAX_ROW_COUNT) {
                rowCount = MAX_ROW_COUNT;
            }
            CLQ.Parameter molCountPar = cmdLine.lookup("-n", "--nMols", "", 2, false, false);
            // Without -n the limit is 1000, and larger values are cut to 1000.
            MSpace.maxMolCount = molCountPar != null ? molCountPar.getInt() : MAX_MOL_COUNT;
            if (MSpace.maxMolCount > MAX_MOL_COUNT) {
                MSpace.maxMolCount = MAX_MOL_COUNT;
            }
            
            MSpace.multicell = cmdLine.lookup("--multiCell", "", 1, false, false) != null;
            MSpace.singleCell = cmdLine.lookup("--singleCell", "", 1, false, false) != null;
            // Giving rows or columns forces multi-cell mode and caps the molecule count at the
            // grid size. For example, -r 2 -c 3 allows at most 6 molecules, and -c 3 alone, with
            // one row, allows 3.
            if (rowPar != null || colPar != null) {
                MSpace.multicell = true;
                if (MSpace.maxMolCount > rowCount * colCount) {
                    MSpace.maxMolCount = rowCount * colCount;
                }
            }
            
            CLQ.Parameter displayQualityPar = cmdLine.lookup("-q", "--quality", "", 2, false, false);
            // Accepts the full names or their first letters in any case, such as H or high; an
            // unrecognised value leaves displayQuality unchanged, which is "Medium" by default.
            if (displayQualityPar != null) {
                String quality = displayQualityPar.getString();
                if (quality.equalsIgnoreCase("low") || quality.equalsIgnoreCase("l")) {
                    displayQuality = "Low";
                }
                else if (quality.equalsIgnoreCase("med") || quality.equalsIgnoreCase("m")) {
                    displayQuality = "Medium";
                }
                else if (quality.equalsIgnoreCase("high") || quality.equalsIgnoreCase("h")) {
                    displayQuality = "High";
                }
                else {
                    System.err.println("Invalid display quality: " + quality + ", using default value." );
                }
            }
            
            CLQ.Parameter propPar;
            // Repeats the lookup until it returns null, storing the two values after each -p as a
            // key and a value; a repeated key keeps its last value.
            while ((propPar = cmdLine.lookup("-p", "", 3, false, false)) != null) {
                sceneProperties.setProperty(propPar.getString(0), propPar.getString(1));
            }
            
            readStdin = cmdLine.lookup("-", "", 1, false, false) != null;
            
            String arg;
            // Arguments that no option claimed are sorted here: an existing path or a URL becomes
            // a file to load, and anything else is kept as a molecule string such as SMILES.
            while ((arg = cmdLine.notUsed()) != null) {
                if (new File(arg).exists() || MSpaceEasy.isURL(arg)) {
                    infileName.add(arg);
                } else {
                    moleculesFromStIn.add(arg);
                }
            }
            
        } catch (ArgumentException e) {
            e.printStackTrace();
        }

    }

}
