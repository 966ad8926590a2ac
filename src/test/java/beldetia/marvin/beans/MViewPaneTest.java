/*
 * Drives the viewer bean in real Swing windows, so every test is skipped when the graphics
 * environment is headless. openInFrame writes the given text to a temporary SMILES or SDF file,
 * loads it into an MViewPane shown in a JFrame and polls until the records are read. save fires a
 * save action, answers the file chooser it opens and reads the written file back as formulas.
 * waitForViewFrame finds the window that a double-click opens. Waits poll in 100 ms steps, at most
 * 100 times (about ten seconds), and one-element arrays carry the pane out of lambdas run on the
 * event thread.
 */
package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.jnbadapters.MViewAdapter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The viewer bean shows the molecules of a file in a table and saves them; the .NET bridge
 * opens it in a frame of its own.
 */
public class MViewPaneTest {

    /**
     * Scans every window up to 100 times, 100 ms apart, and returns the file chooser of the first
     * showing JDialog whose content pane holds one as its first child; after about ten seconds
     * without one it fails the test with an AssertionError.
     */
    private static JFileChooser waitForChooser() throws InterruptedException {
        for (int i = 0; i < 100; ++i) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file chooser");
    }

    /** The window of a record last opened. */
    private static JDialog waitForViewFrame() throws InterruptedException {
        // Sleeps before each scan, and the scan does not stop at a match, so when several
        // MViewFrame windows are showing, the last one in Window.getWindows order is kept; the
        // window is matched by its simple class name and cast to JDialog.
        JDialog shown = null;
        for (int i = 0; i < 100 && shown == null; ++i) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getClass().getSimpleName().equals("MViewFrame")) {
                    shown = (JDialog) w;
                }
            }
        }
        // After ten seconds of polling with no window, this fails the test instead of returning
        // null.
        assertTrue("a window is shown", shown != null);
        return shown;
    }

    /**
     * Reuses pane[0] if the caller already made and configured it, so parameters set before the
     * call apply to the opened file. Returns once the panel reports as many molecules and the pane
     * as many documents as the text has records, or after ten seconds.
     */
    private static ViewPanel openInFrame(String smiles, final JFrame frame, final MViewPane[] pane) throws Exception {
        // Text holding the SDF record separator "$$$$" is written with the .sdf extension, any
        // other text as .smi.
        final File in = File.createTempFile("mview", smiles.contains("$$$$") ? ".sdf" : ".smi");
        in.deleteOnExit();
        try (FileWriter w = new FileWriter(in)) {
            w.write(smiles);
        }
        // Creating the pane, showing the frame and opening the file all run on the event thread,
        // and the file is opened only after the frame is visible.
        SwingUtilities.invokeAndWait(() -> {
            if (pane[0] == null) {
                pane[0] = new MViewPane();
            }
            frame.setContentPane(pane[0]);
            frame.setSize(500, 400);
            frame.setVisible(true);
            pane[0].getMolPanel().openMolfile(in, null);
        });
        final ViewPanel vp = (ViewPanel) pane[0].getMolPanel();
        // Counts the expected records: "CCO ethanol\nc1ccccc1 benzene\nCC(=O)O acetic acid\n"
        // split on newlines gives 3, because Java's split drops the trailing empty string; three
        // SDF records each ending in "$$$$" and a newline also give 3.
        int n = smiles.split(smiles.contains("$$$$") ? "\\$\\$\\$\\$\n" : "\n").length;
        for (int i = 0; i < 100 && (vp.getMolCount() < n || pane[0].getDocuments().length < n); ++i) {
            Thread.sleep(100);
        }
        vp.getViewHandler().getScheduler().waitForAll(); // the table is made when the records are read
        // An empty task run with invokeAndWait returns only after every event queued before it has
        // been handled, including events posted by the finished scheduler tasks.
        SwingUtilities.invokeAndWait(() -> { });
        return vp;
    }

    @Test
    public void showsTheMoleculesOfAFileAndSavesThemAll() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        final JFrame frame = new JFrame();
        final ViewPanel vp = openInFrame("CCO ethanol\nc1ccccc1 benzene\nCC(=O)O acetic acid\n", frame, pane);
        // Index 1 is the second line of the file, benzene.
        assertEquals("C6H6", pane[0].getM(1).getFormula());
        // Saving all writes the records in file order, so they read back as ethanol, benzene and
        // acetic acid.
        assertEquals("[C2H6O, C6H6, C2H4O2]", save(vp, frame, "saveAll").toString());
        pane[0].exit();
        frame.dispose();
    }

    @Test
    public void theGridOfAFileHasTheRowsAndColumnsOfTheParameters() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MViewPane();
            // Set before openInFrame, which reuses this pane, so the 2 x 2 grid applies to the
            // file of three molecules.
            pane[0].setParams("rows=2\ncols=2\n");
        });
        final JFrame frame = new JFrame();
        final ViewPanel vp = openInFrame("CCO\nc1ccccc1C(=O)O\nCC(=O)Nc1ccc(O)cc1\n", frame, pane);
        assertEquals("2 x 2", vp.getVisibleRows() + " x " + vp.getVisibleCols());
        pane[0].exit();
        frame.dispose();
    }

    /**
     * Runs the named save action, approves the chooser with a fresh temporary path, and returns
     * the formulas of the molecules in the written file, in file order.
     */
    private static List<String> save(final ViewPanel vp, final JFrame frame, String command) throws Exception {
        final File out = File.createTempFile("saved", ".sdf");
        // The temporary file is deleted right after it is created, so its later appearance shows
        // that the save wrote it.
        out.delete();
        out.deleteOnExit();
        // invokeLater returns at once, which leaves this thread free to find the chooser that the
        // action opens and to answer it.
        SwingUtilities.invokeLater(() -> (command.equals("saveAll") ? vp.getViewActions().getSaveAll()
                : vp.getViewActions().getSaveSelected()).actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, command)));
        final JFileChooser fc = waitForChooser();
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(out);
            fc.approveSelection();
        });
        for (int i = 0; i < 100 && !out.exists(); ++i) {
            Thread.sleep(100);
        }
        // The file can exist before the scheduled save work has ended, so the scheduler is drained
        // before the file is read.
        vp.getViewHandler().getScheduler().waitForAll();
        MolImporter mi = new MolImporter(out.getPath());
        List<String> formulas = new ArrayList<String>();
        // MolImporter.read returns null at the end of the file, which ends the loop.
        for (Molecule m; (m = mi.read()) != null;) {
            formulas.add(m.getFormula());
        }
        mi.close();
        return formulas;
    }

    @Test
    public void aClickOnATextCellSelectsTheRecordThatSaveSelectedWrites() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        final JFrame frame = new JFrame();
        final ViewPanel vp = openInFrame("CCO a\nCCC b\nCCCC c\nCCN d\nCCCl e\n", frame, pane);
        // The view panel's first child is a scroll pane whose viewport shows the table of records.
        final JTable t = (JTable) ((JScrollPane) vp.getComponent(0)).getViewport().getView();
        SwingUtilities.invokeAndWait(() -> {
            // Row 3, column 0 is the text cell of the fourth record, "CCN d", which is ethylamine,
            // C2H7N.
            Rectangle r = t.getCellRect(3, 0, true);
            // A single first-button click five pixels inside the cell's top left corner.
            t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 5, 1, false,
                    MouseEvent.BUTTON1));
        });
        // Only the clicked record is written, so the saved file holds one formula.
        assertEquals("[C2H7N]", save(vp, frame, "saveSelected").toString());
        pane[0].exit();
        frame.dispose();
    }

    @Test
    public void aDoubleClickInTheTableOpensTheRecordInAWindow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        final JFrame frame = new JFrame();
        final ViewPanel vp = openInFrame("CCO ethanol\nCCN ethylamine\n", frame, pane);
        // Index 1 is the second record, ethylamine, so the opened window must show C2H7N.
        SwingUtilities.invokeAndWait(() -> vp.doubleClick(1));
        JDialog shown = waitForViewFrame();
        // The pause gives the new window time to load its record before its panel is read.
        Thread.sleep(1000);
        ViewPanel one = (ViewPanel) shown.getContentPane().getComponent(0);
        assertEquals("C2H7N", one.getDocument(0).getPrimaryMolecule().getFormula());
        shown.dispose();
        pane[0].exit();
        frame.dispose();
    }

    @Test
    public void escapeClosesTheWindowOfARecord() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        final JFrame frame = new JFrame();
        final ViewPanel vp = openInFrame("CCO ethanol\nCCN ethylamine\n", frame, pane);
        SwingUtilities.invokeAndWait(() -> vp.doubleClick(1));
        final JDialog shown = waitForViewFrame();
        Thread.sleep(1000);
        // The key press is sent on the event thread straight to the dialog, with no key character.
        SwingUtilities.invokeAndWait(() -> shown.dispatchEvent(new KeyEvent(shown, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        // A disposed window is no longer displayable, so this checks that Escape closed it.
        assertFalse(shown.isDisplayable());
        pane[0].exit();
        frame.dispose();
    }

    /** Opens 3 records with a NAME and a MW field, in the grid if asked, and the second in a window. */
    private static JDialog openRecordWithFields(boolean grid, JFrame frame, MViewPane[] pane) throws Exception {
        // Builds one SDF text by appending each molecule's SDF form, with NAME and MW written as
        // data fields of its record.
        String sdf = "";
        for (String[] r : new String[][] {{"CCO", "ethanol", "46.07"}, {"CCCO", "propanol", "60.10"},
                {"CCCCO", "butanol", "74.12"}}) {
            Molecule m = MolImporter.importMol(r[0]);
            m.setProperty("NAME", r[1]);
            m.setProperty("MW", r[2]);
            sdf += m.toFormat("sdf");
        }
        final ViewPanel vp = openInFrame(sdf, frame, pane);
        if (grid) {
            // When grid is true, the view handler type is set to 1 and the table is rebuilt; the
            // appearance of the second cell's canvas shows that the new view is ready.
            vp.getTableSupport().getTableOptions().setViewHandlerType(1);
            vp.getTableSupport().enqueueUpdate();
            for (int i = 0; i < 100 && vp.getCanvas(1) == null; ++i) {
                Thread.sleep(100);
            }
        }
        // Index 1 opens propanol, whose window the callers inspect.
        SwingUtilities.invokeAndWait(() -> vp.doubleClick(1));
        JDialog shown = waitForViewFrame();
        Thread.sleep(1000);
        return shown;
    }

    @Test
    public void theWindowOfARecordShowsItsDataFields() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        final JFrame frame = new JFrame();
        JDialog shown = openRecordWithFields(false, frame, pane);
        // The second child of the dialog's content pane is the scroll pane of the data fields; if
        // its height is at least the preferred height of its content, all fields show without
        // scrolling.
        JScrollPane fields = (JScrollPane) shown.getContentPane().getComponent(1);
        assertTrue(fields.getHeight() >= fields.getViewport().getView().getPreferredSize().height);
        shown.dispose();
        pane[0].exit();
        frame.dispose();
    }

    @Test
    public void aDoubleClickInTheGridOpensTheRecordInAWindowOfOneCell() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        final JFrame frame = new JFrame();
        JDialog shown = openRecordWithFields(true, frame, pane);
        ViewPanel one = (ViewPanel) shown.getContentPane().getComponent(0);
        // The double-clicked second record is propanol, C3H8O.
        assertEquals("C3H8O", one.getDocument(0).getPrimaryMolecule().getFormula());
        // The canvas spans the whole panel height, so the window holds a single cell.
        assertEquals(one.getHeight(), one.getCanvas(0).getHeight());
        shown.dispose();
        pane[0].exit();
        frame.dispose();
    }

    @Test
    public void doubleClickOpensTheCellInAWindow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MViewPane();
            // The cells come from the parameters, with no file and no frame; cell1 is benzoic
            // acid.
            pane[0].setParams("rows=1\ncols=2\ncell0=CCO\ncell1=c1ccccc1C(=O)O\n");
        });
        final ViewPanel vp = (ViewPanel) pane[0].getMolPanel();
        // The cells load asynchronously, so the test waits until both documents exist.
        for (int i = 0; i < 100 && (vp.getDocument(1) == null || vp.getDocument(0) == null); ++i) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> vp.doubleClick(1));
        JDialog frame = waitForViewFrame();
        Thread.sleep(1000);
        ViewPanel shown = (ViewPanel) frame.getContentPane().getComponent(0);
        // The opened window shows cell 1, benzoic acid, C7H6O2.
        assertEquals("C7H6O2", shown.getDocument(0).getPrimaryMolecule().getFormula());
        frame.dispose();
        pane[0].exit();
    }

    @Test
    public void theBridgeFrameHidesTheExcludedCommands() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewAdapter[] a = new MViewAdapter[1];
        final List<String> changes = new ArrayList<String>();
        final Molecule m = MolImporter.importMol("CCN");
        SwingUtilities.invokeAndWait(() -> {
            // The adapter is made with "open" as its excluded command.
            a[0] = new MViewAdapter(new String[] {"open"});
            // Records the name of every property change the adapter fires; setting cell 0's
            // molecule is expected to fire "doc0".
            a[0].addPropertyChangeListener(e -> changes.add(e.getPropertyName()));
            a[0].getMViewPane().setM(0, m);
        });
        JMenuBar mb = a[0].getJMenuBar();
        JMenu file = mb.getMenu(0);
        for (int i = 0; i < file.getItemCount(); ++i) {
            // JMenu.getItem returns null for a separator, hence the null check; no item may carry
            // the action command "open".
            assertFalse(file.getItem(i) != null && "open".equals(file.getItem(i).getActionCommand()));
        }
        // Two calls must give the same handle.
        assertEquals(a[0].fetchHwnd(), a[0].fetchHwnd());
        assertTrue(changes.contains("doc0"));
        assertEquals("C2H7N", a[0].getMViewPane().getM(0).getFormula());
        a[0].dispose();
    }

    /** A word on the last screen is found; searching on then offers to start again at the top. */
    @Test
    public void findsAWordOnTheLastScreen() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane pane = new MViewPane();
        // Five cells in one column, with two rows visible at a time; the word "zz" appears only in
        // the last cell, index 4.
        SwingUtilities.invokeAndWait(() -> pane.setParams("rows=5\ncols=1\nvisibleRows=2\n"
            + "layout=:2:1:M:0:0:1:1:c:b:1:1:T:1:0:1:1:c:h:0:0\ncell0=C|a\ncell1=C|b\ncell2=C|c\n"
            + "cell3=C|d\ncell4=C|zz\n"));
        ViewPanel vp = (ViewPanel) pane.getMolPanel();
        beldetia.marvin.view.swing.modules.FindText find = new beldetia.marvin.view.swing.modules.FindText();
        // The finder is bound to the panel's view handler before it searches.
        find.callback("setViewHandler", vp.getViewHandler());
        find.setWord("zz");
        find.callback("findAgain", null);
        // Finding "zz" scrolls until cell 3 is at the top left, so the last screen shows cells 3
        // and 4.
        for (int i = 0; i < 50 && vp.getViewHandler().getTopLeft() != 3; ++i) {
            Thread.sleep(100);
        }
        assertEquals(3, vp.getViewHandler().getTopLeft());
        // A second search from the last match finds nothing further down, so a prompt dialog is
        // expected.
        find.callback("findAgain", null);
        JDialog prompt = null;
        for (int i = 0; i < 50 && prompt == null; ++i) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                // Any showing JDialog is taken as the prompt; the last one in the window list is
                // kept.
                prompt = w.isShowing() && w instanceof JDialog ? (JDialog) w : prompt;
            }
        }
        assertTrue("the wrap prompt is shown", prompt != null);
        prompt.dispose();
        pane.exit();
    }

    /** Atoms may be selected in a cell added after the first selection. */
    @Test
    public void selectsAnAtomInACellAddedLater() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane pane = new MViewPane();
        SwingUtilities.invokeAndWait(() -> pane.setParams("rows=1\ncols=1\ncell0=CC\n"));
        ViewPanel vp = (ViewPanel) pane.getMolPanel();
        // Selects atom 0 of cell 0 while no other cell exists yet.
        vp.selectAtom(0, 0, true);
        Molecule cn = MolImporter.importMol("CN");
        // Cell index 2 lies beyond the single cell that the parameters set up.
        SwingUtilities.invokeAndWait(() -> pane.setM(2, cn));
        // The test passes if selecting atom 1 of the new cell throws nothing.
        vp.selectAtom(2, 1, true);
        pane.exit();
    }
}
