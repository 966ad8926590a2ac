/*
 * Drives a complete print through the user interface. A one-cell `MViewPane` loads an alanine
 * SMILES, and a double-click opens its viewer window. The "Print..." item then leads through the
 * "Print Device" dialog, with "Print to PDF" selected, to a file chooser for a temporary path.
 * After the closing "Message" dialog, the PDF is loaded with PDFBox. Its one page is rendered and
 * must hold more than 50 non-white pixels. Each dialog is awaited with `waitFor`, and buttons and
 * menu items are found by their text with `find`. It is skipped on a headless system.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Assume;
import org.junit.Test;

/**
 * The Print item of a viewer window prints its molecule through the Print module into a PDF.
 */
public class PrintModuleTest {

    /**
     * Polls the showing windows up to 150 times, 100 ms apart (about 15 s). It returns the first
     * window the predicate accepts and fails the test on timeout.
     */
    private static Window waitFor(Predicate<Window> p) throws InterruptedException {
        for (int i = 0; i < 150; ++i) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && p.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window");
    }

    private static <T extends Component> T find(Container c, Class<T> cl, String text) {
        // A `JMenu` keeps its items in its popup, so they are reached through `getMenuComponents`
        // rather than `getComponents`.
        Component[] ks = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents();
        for (Component k : ks) {
            // "&" is removed before comparing, so a label with a mnemonic marker still matches.
            // The text is read through an `AbstractButton` cast, so `cl` must be that class or a
            // subclass.
            if (cl.isInstance(k) && text.equals(((AbstractButton) k).getText().replace("&", ""))) {
                return cl.cast(k);
            }
            T t = k instanceof Container ? find((Container) k, cl, text) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void viewerWindowPrintsItsMoleculeIntoAPdf() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MViewPane();
            // A 1×1 grid whose only cell holds the SMILES. Creation and configuration run on the
            // event thread.
            pane[0].setParams("rows=1\ncols=1\ncell0=C[C@H](N)C(=O)O\n");
        });
        final ViewPanel vp = (ViewPanel) pane[0].getMolPanel();
        // The cell loads later. This waits up to about 10 s for its document before
        // double-clicking.
        for (int i = 0; i < 100 && vp.getDocument(0) == null; ++i) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> vp.doubleClick(0));
        JDialog frame = (JDialog) waitFor(w -> w.getClass().getSimpleName().equals("MViewFrame"));
        JMenuItem print = find(frame.getJMenuBar().getMenu(0), JMenuItem.class, "Print...");
        // `invokeLater`, not `invokeAndWait`: the click opens a modal dialog, which would block a
        // waiting caller until the dialog closed.
        SwingUtilities.invokeLater(print::doClick);
        JDialog device = (JDialog) waitFor(w -> w instanceof JDialog && "Print Device".equals(((JDialog) w).getTitle()));
        SwingUtilities.invokeAndWait(() -> find(device, AbstractButton.class, "Print to PDF").setSelected(true));
        SwingUtilities.invokeLater(find(device, AbstractButton.class, "OK")::doClick);
        // The save dialog has no title to match, so it is recognised by a `JFileChooser` as the
        // first child of its content pane.
        JFileChooser fc = (JFileChooser) ((JDialog) waitFor(w -> w instanceof JDialog
                && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)).getContentPane().getComponent(0);
        final File pdf = File.createTempFile("print", ".pdf");
        // Only the unique name is kept. The file is deleted so that whatever sits at that path
        // afterwards was written by printing.
        pdf.delete();
        pdf.deleteOnExit();
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(pdf);
            fc.approveSelection();
        });
        ((JDialog) waitFor(w -> w instanceof JDialog && "Message".equals(((JDialog) w).getTitle()))).dispose();
        // Loaded only after the "Message" dialog has appeared and been closed.
        PDDocument d = PDDocument.load(pdf);
        assertEquals(1, d.getNumberOfPages());
        BufferedImage page = new PDFRenderer(d).renderImage(0);
        d.close();
        int dark = 0;
        for (int y = 0; y < page.getHeight(); ++y) {
            for (int x = 0; x < page.getWidth(); ++x) {
                // Compares full ARGB values with opaque white. Any other colour on the rendered
                // page counts as drawn.
                dark += page.getRGB(x, y) != Color.white.getRGB() ? 1 : 0;
            }
        }
        assertTrue("the molecule is drawn", dark > 50);
        // Closes the viewer window and shuts down the pane, so no windows are left for later
        // tests.
        frame.dispose();
        pane[0].exit();
    }
}
