package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.jnbadapters.MViewAdapter;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * The viewer bean shows the molecules of a file in a table and saves them; the .NET bridge
 * opens it in a frame of its own.
 */
public class MViewPaneTest {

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

    @Test
    public void showsTheMoleculesOfAFileAndSavesThemAll() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File in = File.createTempFile("mview", ".smi");
        in.deleteOnExit();
        try (FileWriter w = new FileWriter(in)) {
            w.write("CCO ethanol\nc1ccccc1 benzene\nCC(=O)O acetic acid\n");
        }
        final File out = File.createTempFile("saved", ".sdf");
        out.delete();
        out.deleteOnExit();
        final MViewPane[] pane = new MViewPane[1];
        final JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MViewPane();
            frame.setContentPane(pane[0]);
            frame.setSize(500, 400);
            frame.setVisible(true);
            pane[0].getMolPanel().openMolfile(in, null);
        });
        final ViewPanel vp = (ViewPanel) pane[0].getMolPanel();
        for (int i = 0; i < 100 && (vp.getMolCount() < 3 || pane[0].getDocuments().length < 3); ++i) {
            Thread.sleep(100);
        }
        assertEquals("C6H6", pane[0].getM(1).getFormula());
        SwingUtilities.invokeLater(() -> vp.getViewActions().getSaveAll().actionPerformed(
                new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "saveAll")));
        final JFileChooser fc = waitForChooser();
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(out);
            fc.approveSelection();
        });
        for (int i = 0; i < 100 && !out.exists(); ++i) {
            Thread.sleep(100);
        }
        vp.getViewHandler().getScheduler().waitForAll();
        MolImporter mi = new MolImporter(out.getPath());
        List<String> formulas = new ArrayList<String>();
        for (Molecule m; (m = mi.read()) != null;) {
            formulas.add(m.getFormula());
        }
        mi.close();
        assertEquals("[C2H6O, C6H6, C2H4O2]", formulas.toString());
        pane[0].exit();
        frame.dispose();
    }

    @Test
    public void doubleClickOpensTheCellInAWindow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MViewPane();
            pane[0].setParams("rows=1\ncols=2\ncell0=CCO\ncell1=c1ccccc1C(=O)O\n");
        });
        final ViewPanel vp = (ViewPanel) pane[0].getMolPanel();
        for (int i = 0; i < 100 && (vp.getDocument(1) == null || vp.getDocument(0) == null); ++i) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> vp.doubleClick(1));
        Window frame = null;
        for (int i = 0; i < 100 && frame == null; ++i) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w.getClass().getSimpleName().equals("MViewFrame")) {
                    frame = w;
                }
            }
        }
        Thread.sleep(1000);
        ViewPanel shown = (ViewPanel) ((JDialog) frame).getContentPane().getComponent(0);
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
            a[0] = new MViewAdapter(new String[] {"open"});
            a[0].addPropertyChangeListener(e -> changes.add(e.getPropertyName()));
            a[0].getMViewPane().setM(0, m);
        });
        JMenuBar mb = a[0].getJMenuBar();
        JMenu file = mb.getMenu(0);
        for (int i = 0; i < file.getItemCount(); ++i) {
            assertFalse(file.getItem(i) != null && "open".equals(file.getItem(i).getActionCommand()));
        }
        assertEquals(a[0].fetchHwnd(), a[0].fetchHwnd());
        assertTrue(changes.contains("doc0"));
        assertEquals("C2H7N", a[0].getMViewPane().getM(0).getFormula());
        a[0].dispose();
    }
}
