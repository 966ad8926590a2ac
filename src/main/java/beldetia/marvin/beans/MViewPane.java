package beldetia.marvin.beans;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.TableOptions;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * The molecule viewer as a JavaBean: a {@link ViewPanel} showing molecules in a table of cells,
 * with its menu bar (File with Open, Save, image save and print; Edit; View; Table; Structure;
 * Tools; Help). Parameters are given with {@link #setParams(String)}, one "name:value", or lines
 * of "name=value" (lines starting with # are comments); the panel is initialized again with
 * them. File, Open shows the molecules of a structure file in the table.
 */
public class MViewPane extends JPanel implements KeyListener, Externalizable {
    private static final long serialVersionUID = 1L;

    /**
     * The nested Panel, so the file dialog can fire its command and the user settings can be
     * swapped.
     */
    private final Panel viewPanel;
    /**
     * Holds every parameter set so far, for writeExternal; the panel itself is given only the new
     * ones on each call.
     */
    private final Properties params = new Properties();
    private File chosenFile;
    private File chosenDirectory;
    private JMenuBar menuBar;
    private boolean saveIniEnabled;

    /**
     * Creates an empty viewer.
     */
    public MViewPane() {
        this(null);
    }

    /**
     * Creates an empty viewer.
     * @param settings the user settings (shared with other windows), or null for the saved ones
     */
    public MViewPane(UserSettings settings) {
        super(new BorderLayout());
        viewPanel = new Panel(this, settings);
        viewPanel.setProperties(new Properties());
        viewPanel.startstop(false);
        // Every property change of the panel is passed on, with no check of its source.
        viewPanel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                MViewPane.this.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
            }
        });
        add(viewPanel, BorderLayout.CENTER);
        // Built last, because building the menus uses the view panel made above.
        setJMenuBar(makeMenuBar());
    }

    /**
     * The bar holds, in order: File, Edit, View, Table, Structure, Tools and Help.
     */
    private JMenuBar makeMenuBar() {
        JMenuBar mb = new JMenuBar();
        JMenu file = BasicActions.createFileMenu();
        JMenuItem open = new JMenuItem(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                viewPanel.openMolfile(null, null);
            }
        });
        SwingUtil.initAction(open.getAction(), BasicActions.RESOURCES, "open", null);
        // Listeners see "open" as the command of this item.
        open.setActionCommand("open");
        file.add(open);
        viewPanel.makeRecentFileListMenu(file);
        viewPanel.makeSaveAsMenu(file, false, null);
        viewPanel.getCommonActions().getSaveImageAction().addTo(file, 0);
        viewPanel.addPrintMenu(file, false, null);
        mb.add(file);
        JMenu edit = BasicActions.createEditMenu(true);
        viewPanel.makeEditMenu(edit, false, null);
        mb.add(edit);
        JMenu view = BasicActions.createViewMenu();
        JMenu transform = viewPanel.createTransformMenu(false);
        view.add(transform);
        viewPanel.addTransformViewMenuItems(transform, false, null);
        viewPanel.addAnimationMenu(view, false, -1, null);
        view.addSeparator();
        viewPanel.addViewSubmenus(view, false);
        mb.add(view);
        JMenu table = SwingUtil.createMenu(BasicActions.RESOURCES, "table");
        viewPanel.getTableSupport().makeTableMenu(table);
        mb.add(table);
        JMenu structure = BasicActions.createStructureMenu(true);
        viewPanel.makeStructureMenu(structure, false, null);
        mb.add(structure);
        viewPanel.addToolsMenu(mb, null);
        viewPanel.addHelpMenu(mb, false, null);
        return mb;
    }

    /**
     * Shows the file dialog for choosing a structure file, starting in the folder of the user
     * settings. When it is closed the panel's action listeners get the command "file"; the
     * chosen file and folder are then given by {@link #getFile()} and {@link #getDirectory()}.
     */
    public void showFileOpenDialog() {
        JFileChooser fc = new JFileChooser(viewPanel.getLoadCwdFromUserSettings());
        boolean approved = fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION;
        // On cancel the file is null, but the folder the dialog was left in is still kept.
        chosenFile = approved ? fc.getSelectedFile() : null;
        chosenDirectory = fc.getCurrentDirectory();
        // Fired even when the dialog was cancelled; listeners check getFile() for null.
        viewPanel.fireFileChosen();
    }

    /** @return the file chosen in the last file dialog, or null if none was chosen */
    public File getFile() {
        return chosenFile;
    }

    /** @return the folder the last file dialog was left in, or null if none was shown */
    public File getDirectory() {
        return chosenDirectory;
    }

    /** @return the menu bar of the viewer, or null if it has none */
    public JMenuBar getJMenuBar() {
        return menuBar;
    }

    /**
     * Sets the menu bar shown at the top of the viewer.
     * @param mb the menu bar, or null for none (e.g. when its window shows it)
     */
    public void setJMenuBar(JMenuBar mb) {
        // The old bar is removed first, so only one bar sits in the NORTH place.
        if (menuBar != null) {
            remove(menuBar);
        }
        menuBar = mb;
        if (mb != null) {
            add(mb, BorderLayout.NORTH);
        }
        // Needed for the layout to take the added or removed bar into account.
        revalidate();
    }

    /**
     * Sets parameters: one "name:value", or lines of "name=value"; the viewer is initialized
     * again with all parameters set so far.
     * @param s the parameters
     */
    public void setParams(String s) {
        Properties p = new Properties();
        // Properties format is used for text with a line break, or when '=' comes before any ':'.
        // So "rows=2" and "a=b:c" are loaded, while "cols:3" and "a:b=c" are split at the first
        // ':'.
        if (s.indexOf('\n') >= 0 || (s.indexOf('=') >= 0 && (s.indexOf(':') < 0 || s.indexOf('=') < s.indexOf(':')))) {
            try {
                p.load(new StringReader(s));
            } catch (IOException e) {
                throw new IllegalArgumentException("Bad parameters: " + s, e);
            }
        } else {
            int i = s.indexOf(':');
            if (i < 0) {
                throw new IllegalArgumentException("Bad parameter (name:value expected): " + s);
            }
            // The name is trimmed, but the value is kept as is, with any leading spaces. An input
            // like ":x" gives an empty name.
            p.setProperty(s.substring(0, i).trim(), s.substring(i + 1));
        }
        params.putAll(p);
        // The panel gets only the new parameters, then is initialized again with them.
        viewPanel.setProperties(p);
        viewPanel.startstop(false);
        // the table of a file opened later is laid out in these rows and columns, as MolsFrame's
        TableOptions t = viewPanel.getTableSupport().getTableOptions();
        // The column limit is taken only when "cols" was given.
        if (viewPanel.getParameter("cols") != null) {
            t.setMaxCols(viewPanel.getColumnCount());
        }
        if (viewPanel.getRowCount0() > 0) {
            // Rows are capped at the visible rows: with 10 rows and 4 visible, a later table shows
            // at most 4.
            t.setMaxRows(Math.min(viewPanel.getRowCount0(), viewPanel.getVisibleRows()));
        }
    }

    /** @param b whether the user settings are saved when the viewer exits */
    public void setSaveIniEnabled(boolean b) {
        saveIniEnabled = b;
    }

    /** @return the panel showing the molecules */
    public MolPanel getMolPanel() {
        return viewPanel;
    }

    /** @return the user settings */
    public UserSettings getUserSettings() {
        return viewPanel.getUserSettings();
    }

    /**
     * Sets the user settings the viewer reads and writes.
     * @param settings the settings
     */
    public void setUserSettings(UserSettings settings) {
        viewPanel.setUserSettings(settings);
    }

    /** @return the documents of the cells up to the last one shown */
    public MDocument[] getDocuments() {
        return viewPanel.getDocuments();
    }

    /**
     * Puts a molecule into a cell.
     * @param i the cell
     * @param m the molecule (a copy is shown), or null to empty the cell
     */
    public void setM(int i, Molecule m) {
        viewPanel.setM(i, m);
    }

    /**
     * Returns a copy of the molecule of a cell.
     * @param i the cell
     * @return the molecule, or null if the cell is empty
     */
    public Molecule getM(int i) {
        return (Molecule) viewPanel.callback("getMol", Integer.valueOf(i));
    }

    /**
     * Sets the label of a cell.
     * @param i the cell
     * @param s the label
     */
    public void setL(int i, String s) {
        viewPanel.setL(i, s);
    }

    /**
     * Returns the button of a visible cell.
     * @param i the cell
     * @return the button, or null
     */
    public AbstractButton getVisibleButtonB(int i) {
        return viewPanel.getVisibleButtonB(i);
    }

    /** @param l told about the commands of the viewer */
    public void addActionListener(ActionListener l) {
        viewPanel.addActionListener(l);
    }

    /** @param e the editing level: 0 none, 1 in a window, 2 on double click */
    public void setEditable(int e) {
        viewPanel.setEditable(e);
    }

    /** @return the editing level */
    public int getEditable() {
        return viewPanel.getEditable();
    }

    /** @param w the width of the cell borders */
    public void setBorderWidth(int w) {
        viewPanel.setBorderWidth(w);
    }

    /** @param c the background of the molecules */
    public void setMolbg(Color c) {
        viewPanel.setMolbg(c);
    }

    /**
     * @param set the atom set
     * @param c its color
     */
    public void setAtomSetColor(int set, Color c) {
        viewPanel.setAtomSetColor(set, c);
    }

    /**
     * @param set the bond set
     * @param c its color
     */
    public void setBondSetColor(int set, Color c) {
        viewPanel.setBondSetColor(set, c);
    }

    /**
     * Releases the viewer; the user settings are saved if that is enabled.
     */
    public void exit() {
        // viewPanel.exit() saves the user settings; destroy() releases the panel without saving
        // them.
        if (saveIniEnabled) {
            viewPanel.exit();
        } else {
            viewPanel.destroy();
        }
    }

    public void keyPressed(KeyEvent e) {
        viewPanel.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        viewPanel.keyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        viewPanel.keyTyped(e);
    }

    /**
     * Writes the parameters and the molecules of the cells (as MRV).
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Written in this order: the parameters, the cell count, then one MRV string per cell (or
        // null). readExternal reads them back in the same order.
        out.writeObject(params);
        MDocument[] docs = getDocuments();
        out.writeInt(docs.length);
        for (MDocument d : docs) {
            // A null document, or one without a primary molecule, is written as null and reads
            // back as an empty cell.
            Molecule m = d != null ? d.getPrimaryMolecule() : null;
            out.writeObject(m != null ? MolExporter.exportToFormat(m, "mrv") : null);
        }
    }

    /**
     * Reads what {@link #writeExternal(ObjectOutput)} wrote.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Properties p = (Properties) in.readObject();
        params.putAll(p);
        viewPanel.setProperties(p);
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            String mrv = (String) in.readObject();
            // Cells are filled from 0 up to n - 1.
            setM(i, mrv != null ? MolImporter.importMol(mrv) : null);
        }
    }

    /**
     * The view panel of the viewer, which tells its listeners about the file dialog and takes
     * other user settings.
     */
    private static class Panel extends ViewPanel {
        private static final long serialVersionUID = 1L;

        Panel(MViewPane pane, UserSettings settings) {
            super(pane, 2, settings);
        }

        void fireFileChosen() {
            fireActionEvent("file");
        }

        void setUserSettings(UserSettings settings) {
            // Passing the same settings does nothing. Otherwise the panel leaves the old settings'
            // owners and joins the new ones. The settings must not be null.
            if (settings != userSettings) {
                userSettings.removeOwner(this);
                userSettings = settings;
                settings.addOwner(this);
            }
        }
    }
}
