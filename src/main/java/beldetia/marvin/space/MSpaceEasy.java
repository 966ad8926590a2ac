package beldetia.marvin.space;

import beldetia.formats.MolImporter;
import beldetia.marvin.space.gui.AlignmentForMSpace;
import beldetia.marvin.space.gui.ColorMapperTool;
import beldetia.marvin.space.gui.DockDialog;
import beldetia.marvin.space.gui.EventHandler;
import beldetia.marvin.space.gui.GuiFactory;
import beldetia.marvin.space.gui.JMSpacePopupMenu;
import beldetia.marvin.space.gui.JMSpaceToolBar;
import beldetia.marvin.space.monitor.Label;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.util.InstallFromJar;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The 3D viewer as a component for programs: its scene ({@link GraphicScene}) with the menus,
 * the tool bar, the selection bar and the progress bar that a window can add, and the loading
 * of structures: PDB files become macromolecules with their secondary structure, other files
 * and strings (SMILES, ...) molecules, cleaned in 3D when they have no 3D coordinates.
 */
public class MSpaceEasy {

    /**
     * Base names for System.mapLibraryName. They are loaded in this order.
     */
    private static final String[] NATIVE_LIBRARIES = {"gluegen-rt", "jogl", "jogl_awt"};

    private final GraphicScene scene;
    private final boolean verbose;
    private JMSpaceToolBar toolBar = null;

    /**
     * Creates a viewer of one cell.
     * @param install whether the OpenGL native libraries are installed from the jars beside the
     *        JOGL jar (or in the code base) if there are such
     * @param verbose whether progress is written to standard output
     * @param codebase the code base of an applet, or null
     */
    public MSpaceEasy(boolean install, boolean verbose, URL codebase) {
        this(1, 1, install, verbose, codebase);
    }

    /**
     * Creates a viewer of a grid of cells.
     * @param rows the rows
     * @param cols the columns
     * @param install whether the OpenGL native libraries are installed from the jars beside the
     *        JOGL jar (or in the code base) if there are such
     * @param verbose whether progress is written to standard output
     * @param codebase the code base of an applet, or null
     */
    public MSpaceEasy(int rows, int cols, boolean install, boolean verbose, URL codebase) {
        this.verbose = verbose;
        if (install) {
            // The libraries are installed before the scene is built, so they are loaded before the
            // scene's OpenGL classes are used.
            installNativeLibraries(codebase);
        }
        scene = new GraphicScene(rows, cols);
        for (int i = 0; i < scene.getCellCount(); ++i) {
            scene.getCell(i).setVerbose(verbose);
        }
        scene.setPreferredSize(new Dimension(400, 400));
    }

    /**
     * Extracts and loads the native libraries of OpenGL from the jars of their name that lie in
     * the folder of the JOGL jar or of the code base, so JOGL uses them.
     */
    private void installNativeLibraries(URL codebase) {
        List<File> dirs = new ArrayList<File>();
        try {
            // The folder of the jar that holds the JOGL classes. Any failure here, including an
            // applet code base that can't become a File, returns without installing anything.
            dirs.add(new File(GL.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile());
            // Only a file: code base names a folder on disk.
            if (codebase != null && "file".equals(codebase.getProtocol())) {
                dirs.add(new File(codebase.toURI()));
            }
        } catch (Exception ex) {
            return;
        }
        // A fixed folder under the temporary directory, so later runs extract into the same files.
        File target = new File(System.getProperty("java.io.tmpdir"), "mspace-native");
        target.mkdirs();
        List<File> libs = new ArrayList<File>();
        for (String lib : NATIVE_LIBRARIES) {
            // Platform file name, e.g. "jogl" becomes "libjogl.so" on Linux or "jogl.dll" on
            // Windows.
            String name = System.mapLibraryName(lib);
            File found = null;
            for (File dir : dirs) {
                File[] jars = dir.listFiles();
                // The search stops at the first jar that yields the library. The JOGL folder is
                // searched before the code base, and once found, the later folder is skipped.
                for (int i = 0; jars != null && i < jars.length && found == null; ++i) {
                    // Only jars whose names contain "natives" are opened.
                    if (jars[i].getName().endsWith(".jar") && jars[i].getName().contains("natives")) {
                        try {
                            InstallFromJar.extractFromJar(jars[i], name, target);
                            found = new File(target, name);
                        } catch (IOException notThere) {
                            // the next jar may hold it
                        }
                    }
                }
            }
            if (found != null) {
                libs.add(found);
            }
        }
        // All or nothing. If one library is missing, none is loaded and JOGL keeps loading its
        // libraries its own way.
        if (libs.size() < NATIVE_LIBRARIES.length) {
            if (verbose) {
                System.out.println("OpenGL native libraries not found beside " + dirs);
            }
            return;
        }
        // Load every library with its full path before JOGL's own loaders are switched off. If
        // loading were switched off with a library missing, the first native OpenGL call would
        // fail. That is why nothing is loaded or disabled unless all three were found.
        for (File f : libs) {
            System.load(f.getAbsolutePath());
        }
        // Runs only after every System.load above has succeeded, so JOGL does not try to load the
        // same libraries again from the library path.
        com.sun.gluegen.runtime.NativeLibLoader.disableLoading();
        com.sun.opengl.impl.NativeLibLoader.disableLoading();
    }

    /** @return the scene */
    public GraphicScene getGraphicScene() {
        return scene;
    }

    /** @return the event handler of the scene */
    public EventHandler getEventHandler() {
        return scene.getEventHandler();
    }

    /**
     * Sets the icon of a window of the viewer: three atoms.
     * @param frame the window
     */
    public static void setIconImage(Frame frame) {
        BufferedImage im = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.gray);
        g.fillOval(2, 14, 14, 14);
        g.setColor(Color.red);
        g.fillOval(16, 16, 14, 14);
        g.setColor(new Color(0x3050f8));
        g.fillOval(9, 2, 14, 14);
        g.dispose();
        frame.setIconImage(im);
    }

    /**
     * @param s a file name or a URL
     * @return whether it is a URL (http, https, ftp or file)
     */
    public static boolean isURL(String s) {
        // A Windows path such as "C:\x.mol" has an unknown protocol, so it throws and counts as a
        // file name. Plain names without a scheme do the same.
        try {
            String p = new URL(s).getProtocol();
            return p.equals("http") || p.equals("https") || p.equals("ftp") || p.equals("file");
        } catch (Exception ex) {
            return false;
        }
    }

    // ------------------------------------------------------------ windows

    /**
     * Adds the scene to a container (in its center if it has a border layout).
     * @param c the container
     */
    public void addCanvas(Container c) {
        if (c.getLayout() instanceof BorderLayout) {
            c.add(scene, BorderLayout.CENTER);
        } else {
            c.add(scene);
        }
    }

    /**
     * Sets the size of the scene.
     * @param width the width
     * @param height the height
     */
    public void setSize(int width, int height) {
        scene.setPreferredSize(new Dimension(width, height));
        scene.setSize(width, height);
    }

    /** Draws the scene again. */
    public void refresh() {
        getEventHandler().refresh();
    }

    /**
     * Adds the scene to a window with, below it, the selection bar (the components of the
     * active cell) and the progress bar.
     * @param frame the window
     */
    public void addSelectionPanelAndProgressBar(JFrame frame) {
        Container c = frame.getContentPane();
        // The layout is replaced so that addCanvas puts the scene in the center. addToolBar relies
        // on a border layout for NORTH.
        c.setLayout(new BorderLayout());
        addCanvas(c);
        JPanel south = new JPanel(new BorderLayout());
        JPanel sel = new JPanel(new BorderLayout());
        sel.add(new JLabel(" Selection: "), BorderLayout.WEST);
        JComboBox bar = new JComboBox();
        // A heavyweight popup is drawn above heavyweight AWT components such as an OpenGL canvas,
        // which would cover a lightweight one. The menus below do the same.
        bar.setLightWeightPopupEnabled(false);
        sel.add(bar, BorderLayout.CENTER);
        south.add(sel, BorderLayout.CENTER);
        south.add(getEventHandler().getProgressBar().getProgressPanel(), BorderLayout.EAST);
        c.add(south, BorderLayout.SOUTH);
        getEventHandler().setSelectionBar(bar);
    }

    /**
     * Adds the tool bar above the scene.
     * @param frame the window
     */
    public void addToolBar(JFrame frame) {
        toolBar = new JMSpaceToolBar(scene);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
    }

    /** Gives the scene its popup menu. */
    public void addPopupMenu() {
        getEventHandler().setPopupMenu(new JMSpacePopupMenu(scene));
    }

    /**
     * Gives a window the menu bar of the viewer: File (open, close all, exit), Display (draw
     * type, color, quality, hydrogens, ribbons, labels, depth cue), Tools (alignment, docking)
     * and Help.
     * @param frame the window
     */
    public void addMenuBar(final JFrame frame) {
        JMenuBar mb = new JMenuBar();
        JMenu file = new JMenu("File");
        file.getPopupMenu().setLightWeightPopupEnabled(false);
        file.add(item("Open...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(new File("."));
                if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    try {
                        // No limit on the molecules of one file. All of them go into the active
                        // cell.
                        loadFile(fc.getSelectedFile().getPath(), Integer.MAX_VALUE, false);
                    } catch (Exception ex) {
                        getEventHandler().handleMyErrors(ex, "Cannot open " + fc.getSelectedFile());
                    }
                    // Refreshes even after a failed load, so what did load is drawn.
                    refresh();
                }
            }
        }));
        file.add(item("Close all", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scene.removeAllComponents();
                refresh();
            }
        }));
        file.addSeparator();
        file.add(item("Exit", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Closes only this window.
                frame.dispose();
            }
        }));
        mb.add(file);

        GuiFactory gf = new GuiFactory();
        JMenu display = new JMenu("Display");
        display.getPopupMenu().setLightWeightPopupEnabled(false);
        display.add(gf.getRadioButtonMenu("Draw Type",
                new String[] {"Wire", "Ball", "Stick", "Ball and Wire", "Ball and Stick", "Spacefill"},
                new ArrayList(), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The event value is the label without spaces, e.g. "Ball and Wire"
                        // becomes "BallandWire".
                        String t = e.getActionCommand().replace(" ", "");
                        scene.processEvent("Ligand.DrawType", t);
                        scene.processEvent("MacroMolecule.DrawType", t);
                    }
                }));
        display.add(gf.getRadioButtonMenu("Color", ColorMapperTool.COLOR_TYPES, new ArrayList(),
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        scene.processEvent("MacroMolecule.ColorType", e.getActionCommand());
                        scene.processEvent("SecondaryStructure.ColorType", e.getActionCommand());
                    }
                }));
        display.add(gf.getRadioButtonMenu("Quality", new String[] {"Low", "Medium", "High"},
                new ArrayList(), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        scene.processEvent("Quality", e.getActionCommand());
                    }
                }));
        display.add(gf.getRadioButtonMenu("Ribbons", new String[] {"None", "Trace", "Tube",
            "Pipe and Plank", "Ribbon Lines", "Ribbon Flat", "Cartoon Square", "Cartoon"},
                new ArrayList(), new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        scene.processEvent("SecondaryStructure.DrawType", e.getActionCommand());
                    }
                }));
        display.add(gf.getRadioButtonMenu("Labels", new String[] {"Atom", "Residue",
            "SecondaryStructure", "Molecule"}, new ArrayList(), new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    addLabels(e.getActionCommand());
                }
            }));
        final JCheckBoxMenuItem hydrogens = new JCheckBoxMenuItem("Hydrogens", true);
        hydrogens.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scene.processEvent("Ligand.Hydrogens", String.valueOf(hydrogens.isSelected()));
                scene.processEvent("MacroMolecule.Hydrogens", String.valueOf(hydrogens.isSelected()));
            }
        });
        display.add(hydrogens);
        final JCheckBoxMenuItem depthcue = new JCheckBoxMenuItem("Depth Cue", false);
        depthcue.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                scene.processEvent("Depthcue", String.valueOf(depthcue.isSelected()));
            }
        });
        display.add(depthcue);
        mb.add(display);

        JMenu tools = new JMenu("Tools");
        tools.getPopupMenu().setLightWeightPopupEnabled(false);
        tools.add(item("Align Rigid", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                align(AlignmentForMSpace.AlignmentFlexMode.ALL_RIGID);
            }
        }));
        tools.add(item("Align Flexible", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                align(AlignmentForMSpace.AlignmentFlexMode.FLEXIBLE);
            }
        }));
        tools.add(item("Dock to Ligand...", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new DockDialog(scene).setVisible(true);
            }
        }));
        mb.add(tools);

        JMenu help = new JMenu("Help");
        help.getPopupMenu().setLightWeightPopupEnabled(false);
        help.add(item("About", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(frame, frame.getTitle() + "\n3D molecule viewer\n\n"
                        + GraphicScene.GLInfo, "About", JOptionPane.INFORMATION_MESSAGE);
            }
        }));
        mb.add(help);
        frame.setJMenuBar(mb);
    }

    private static JMenuItem item(String text, ActionListener l) {
        JMenuItem i = new JMenuItem(text);
        i.addActionListener(l);
        return i;
    }

    private void align(AlignmentForMSpace.AlignmentFlexMode mode) {
        AlignmentForMSpace a = new AlignmentForMSpace(scene);
        a.setAlignmentProperties(AlignmentProperties.GAUSS_FAST_EXTENDED_ATOMTYPE, mode);
        a.align();
        scene.redraw();
        refresh();
    }

    /**
     * Labels the components of the active cell.
     * @param type "Atom", "Residue", "SecondaryStructure" or "Molecule"
     */
    private void addLabels(String type) {
        GraphicCell cell = scene.getActiveCell();
        List<GraphicComponent> targets = new ArrayList<GraphicComponent>();
        for (int i = 0; i < cell.getComponentCount(); ++i) {
            GraphicComponent c = cell.getComponent(i);
            if (!(c instanceof Label) && !(c instanceof beldetia.marvin.space.monitor.Monitor)) {
                targets.add(c);
            }
        }
        // The targets were collected first because addComponent puts each new label into this same
        // cell. Walking the cell directly would meet those labels and a growing component count.
        // Labels and monitors are left out so that labels are not labelled themselves.
        for (GraphicComponent c : targets) {
            // Components with no label information of this type get no label.
            if (c.getLabelInformation(type).length > 0) {
                try {
                    scene.addComponent(new Label(c, type), cell.getIndex());
                } catch (Exception ex) {
                    getEventHandler().handleMyErrors(ex, "Cannot label " + c.getName());
                }
            }
        }
        refresh();
    }

    // ------------------------------------------------------------ structures

    /**
     * Commands of programs that show the viewer: "resetAll" fits the view of every cell,
     * "addPopupMenu" (a JPopupMenu) sets the popup menu, "addMoleculeToEmptyCell" (a Molecule)
     * shows a molecule in the first empty cell (the active one if none is empty), "setLayout"
     * (int[] rows, columns) arranges the cells.
     * @param key the command
     * @param value its argument
     * @return an exception if the command failed, otherwise null
     */
    public Object callback(String key, Object value) {
        try {
            if (key.equals("resetAll")) {
                for (int i = 0; i < scene.getCellCount(); ++i) {
                    scene.getCell(i).resetView();
                }
                refresh();
            } else if (key.equals("addPopupMenu")) {
                getEventHandler().setPopupMenu((JPopupMenu) value);
            } else if (key.equals("addMoleculeToEmptyCell")) {
                int cell = scene.getEmptyCellIndex();
                // A negative index means no cell is empty, so the active cell takes the molecule.
                scene.setActiveCell(cell >= 0 ? cell : scene.getActiveCellIndex());
                addMolecule((Molecule) value);
            } else if (key.equals("setLayout")) {
                int[] dims = (int[]) value;
                scene.setCellLayout(dims[0], dims[1]);
                refresh();
            }
        } catch (Exception ex) {
            // Errors, including a value of the wrong type or a setLayout array shorter than two,
            // are returned, not thrown. An unknown key does nothing and returns null.
            return ex;
        }
        return null;
    }

    /**
     * Shows a molecule in the active cell; without 3D coordinates it is cleaned in 3D first.
     * @param m the molecule
     * @throws Exception if it can't be cleaned
     */
    public void addMolecule(Molecule m) throws Exception {
        // The given molecule is changed in place. Hydrogens are added before cleaning so they get
        // 3D coordinates too. Any dimension other than 3, including 0 and 2, is cleaned.
        if (m.getDim() != 3) {
            m.hydrogenize(true);
            // If cleaning fails, nothing is shown.
            if (!m.clean(3, null)) {
                throw new Exception("Cannot clean " + m.getName() + " in 3D");
            }
        }
        getEventHandler().setMoleculeWithoutChange(m, true);
    }

    /**
     * Shows a molecule in the active cell as it is.
     * @param m the molecule
     * @param resetView whether the view is fitted to the cell afterwards
     */
    public void addMoleculeWithoutChange(Molecule m, boolean resetView) {
        getEventHandler().setMoleculeWithoutChange(m, resetView);
    }

    /**
     * Shows a macromolecule and its secondary structure in a cell.
     * @param mm the macromolecule
     * @param cell the cell
     * @throws Exception if the cell can't take it
     */
    public void addMacroMolecule(MacroMolecule mm, int cell) throws Exception {
        MacroMoleculeComponent mmc = new MacroMoleculeComponent(mm);
        scene.addComponent(mmc, cell);
        // The secondary structure component wraps the macromolecule component and goes into the
        // same cell after it.
        scene.addComponent(new SecondaryStructureComponent(mmc), cell);
        getEventHandler().updateSelectionBar(mmc);
    }

    /**
     * Loads the structures of the command line.
     * @param maxMolCount the most molecules shown
     * @param files the files and URLs
     * @param molecules molecule strings (SMILES, ...)
     * @param readStdin whether molecules are read from standard input too
     * @param multicell whether each structure gets a cell of its own
     * @param singleCell whether all go into one cell (the layout is kept)
     * @param sceneProperties draw properties of the scene
     * @param quality "Low", "Medium" or "High"
     * @throws Exception if a structure can't be read
     */
    public void processArguments(int maxMolCount, ArrayList files, ArrayList molecules,
                                 boolean readStdin, boolean multicell, boolean singleCell,
                                 Properties sceneProperties, String quality) throws Exception {
        // Quality is set before the scene properties, so a "Quality" key among them overrides this
        // argument.
        scene.processEvent("Quality", quality);
        for (Enumeration en = sceneProperties.propertyNames(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            scene.processEvent(key, sceneProperties.getProperty(key));
        }
        // singleCell wins over multicell. Without eachInCell, every structure goes into the active
        // cell.
        boolean eachInCell = multicell && !singleCell;
        int[] count = {0};
        for (Object f : files) {
            if (count[0] >= maxMolCount) {
                break;
            }
            String name = (String) f;
            if (eachInCell) {
                // The grid is filled in turn and wraps around. With a 2x2 grid and 6 structures,
                // the cells are 0, 1, 2, 3, 0, 1, so later structures share cells with earlier
                // ones.
                nextCell(count[0]);
            }
            count[0] += loadFile(name, maxMolCount - count[0], eachInCell);
        }
        for (Object s : molecules) {
            if (count[0] >= maxMolCount) {
                break;
            }
            if (eachInCell) {
                nextCell(count[0]);
            }
            Molecule m = MolImporter.importMol((String) s);
            // A molecule string without a name of its own is named by the string itself.
            if (m.getName() == null || m.getName().length() == 0) {
                m.setName((String) s);
            }
            addMolecule(m);
            count[0]++;
        }
        if (readStdin && count[0] < maxMolCount) {
            count[0] += readMolecules(new MolImporter(System.in), maxMolCount - count[0], eachInCell,
                    count[0], "stdin");
        }
        if (verbose) {
            System.out.println(count[0] + " structure(s) loaded");
        }
        refresh();
    }

    /** Makes the cell of the n-th structure active (grid cells in turn). */
    private void nextCell(int n) {
        scene.setActiveCell(n % scene.getCellCount());
    }

    /**
     * Loads a file or URL: a PDB file as a macromolecule, others as molecules.
     * @return the number of structures shown
     */
    private int loadFile(String name, int max, boolean eachInCell) throws Exception {
        // Case is ignored. "1abc.pdb", "x.ENT" and "x.pdb.gz" all count as PDB.
        boolean pdb = name.toLowerCase().matches(".*\\.(pdb|ent)(\\.gz)?$");
        // A URL is opened for both kinds of input. Otherwise PDB files are opened here and other
        // files by name through MolImporter.
        InputStream in = isURL(name) ? new URL(name).openStream() : null;
        if (pdb) {
            if (in == null) {
                in = new java.io.FileInputStream(name);
            }
            if (name.toLowerCase().endsWith(".gz")) {
                in = new java.util.zip.GZIPInputStream(in);
            }
            // In ISO-8859-1 every byte maps to one character, so reading never fails on decoding.
            Reader r = new InputStreamReader(in, "ISO-8859-1");
            try {
                // Only the part after the last '/' is used. "data/1abc.pdb" becomes "1abc.pdb".
                String base = name.substring(name.lastIndexOf('/') + 1);
                addMacroMolecule(new MacroMolecule(r, base), scene.getActiveCellIndex());
            } finally {
                r.close();
            }
            if (verbose) {
                System.out.println(name + ": macromolecule loaded");
            }
            return 1;
        }
        MolImporter mi = in != null ? new MolImporter(in) : new MolImporter(name);
        // The first index passed on equals the count set by nextCell above, so readMolecules goes
        // on with the same numbering. A file of 3 molecules loaded at count 2 fills cells 2, 3, 4
        // modulo the cell count.
        return readMolecules(mi, max, eachInCell, scene.getActiveCellIndex(),
                name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)) + 1));
    }

    /** Shows the molecules read; those without a name are named after the source. */
    private int readMolecules(MolImporter mi, int max, boolean eachInCell, int first, String source)
            throws Exception {
        int n = 0;
        try {
            Molecule m;
            // The limit is tested before read(), so no record beyond max is taken from the source.
            while (n < max && (m = mi.read()) != null) {
                if (eachInCell) {
                    nextCell(first + n);
                }
                if (m.getName() == null || m.getName().trim().length() == 0) {
                    // Unnamed molecules are numbered by their position in the source. With the
                    // source "x.sdf", the first is "x.sdf", the third "x.sdf 3", even if the
                    // second had a name.
                    m.setName(source + (n > 0 ? " " + (n + 1) : ""));
                }
                addMolecule(m);
                n++;
            }
        } finally {
            // The importer is closed even when a molecule fails. Molecules already shown stay, and
            // the exception carries no count.
            mi.close();
        }
        return n;
    }
}
