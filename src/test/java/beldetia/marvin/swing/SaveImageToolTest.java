/*
 * Tests saving a drawing as an image through the file chooser and the options dialog, then reads
 * the written file back. A daemon helper thread polls the open windows every 200 ms on the event
 * thread, approves any file chooser with the target file and presses the button whose action
 * command is "ok". Each test starts that helper before the call that opens dialogs and interrupts
 * it afterwards. The first test drives the tool directly and writes a PNG. The second opens a
 * viewer on acetic acid and saves it as SVG, EMF and PDF.
 */
package beldetia.marvin.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Saving a window's drawing as an image: the file chooser, the options dialog and the file
 * written (PNG; SVG, EMF and PDF from the viewer). A helper thread answers the dialogs as a user would. Needs a display (Xvfb).
 */
public class SaveImageToolTest {

    @Test
    public void savesTheDrawingAsPng() throws Exception {
        // Both tests open real windows, so they are skipped rather than failed without a display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        final File file = new File(System.getProperty("java.io.tmpdir"), "saveimagetool-test.png");
        // Deleting first means the file read back below can only be the one this run wrote.
        file.delete();
        JFrame frame = new JFrame();
        JPanel panel = new JPanel();
        frame.getContentPane().add(panel);
        SaveImageTool tool = new SaveImageTool(panel, panel, null);
        // Started before the chooser opens, so the helper is already polling when the dialog
        // appears.
        Thread user = answerDialogs(file);
        assertTrue(tool.showFileChooser(3, file.getPath()));
        Object[] images = tool.createInitialImages(new Dimension(80, 60), Color.white, 1.0, 1);
        ((Image) images[0]).getGraphics().setColor(Color.black);
        ((Image) images[0]).getGraphics().fillRect(10, 10, 20, 20);
        tool.exportImage(images);
        // Stops the helper; an interrupt during its sleep or wait ends its loop.
        user.interrupt();
        BufferedImage img = ImageIO.read(file);
        // The written image keeps the 80 by 60 size passed to createInitialImages.
        assertEquals(80, img.getWidth());
        assertEquals(60, img.getHeight());
        frame.dispose();
        file.delete();
    }

    @Test
    public void viewerSavesTheMoleculeAsSvgEmfAndPdf() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        for (String format : new String[] {"svg", "emf", "pdf"}) {
            // One-element arrays let the lambda run on the event thread set a value the test
            // thread reads afterwards.
            final MViewPane[] pane = new MViewPane[1];
            final JFrame frame = new JFrame();
            // The viewer is built and shown on the event thread, as Swing requires.
            SwingUtilities.invokeAndWait(() -> {
                pane[0] = new MViewPane();
                pane[0].setParams("rows=1\ncols=1\ncell0=CC(=O)O\n");
                frame.setContentPane(pane[0]);
                frame.setSize(300, 300);
                frame.setVisible(true);
            });
            final ViewPanel vp = (ViewPanel) pane[0].getMolPanel();
            // Polls every 100 ms, up to 100 times (about 10 s), until the viewer has loaded its
            // first document.
            for (int i = 0; i < 100 && vp.getDocument(0) == null; ++i) {
                Thread.sleep(100);
            }
            File file = File.createTempFile("viewer", "." + format);
            file.deleteOnExit();
            vp.getSaveImageTool().setFormat(format); // the filter the chooser shows first
            Thread user = answerDialogs(file);
            // The save runs on the event thread, as a menu command would, while the helper answers
            // the dialogs it opens.
            SwingUtilities.invokeAndWait(vp::doSaveImage);
            user.interrupt();
            byte[] b = Files.readAllBytes(file.toPath());
            if (format.equals("svg")) {
                String svg = new String(b, "UTF-8");
                // The SVG must hold an svg element, the text of the oxygen atom labels and the
                // MolSource string.
                assertTrue(svg.contains("<svg") && svg.contains(">O</text") && svg.contains("MolSource"));
            } else if (format.equals("pdf")) {
                // PDF is checked only by its leading "%PDF" marker.
                assertTrue(new String(b, "ISO-8859-1").startsWith("%PDF"));
            } else {
                assertEquals(1, b[0]); // the EMF header record
                assertTrue(b.length > 1000);
            }
            // Each format gets a fresh viewer and frame, which are closed before the next loop.
            pane[0].exit();
            frame.dispose();
        }
    }

    /** Approves the file chooser with the file, and presses OK in the options dialog. */
    private static Thread answerDialogs(final File file) {
        // Each round sleeps 200 ms and then scans all windows once on the event thread.
        Thread t = new Thread() {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(200);
                        SwingUtilities.invokeAndWait(() -> {
                            for (Window w : Window.getWindows()) {
                                // Only dialogs that are showing are answered; hidden or disposed
                                // ones stay in Window.getWindows().
                                if (w instanceof JDialog && w.isShowing()) {
                                    // A dialog holding a file chooser gets the file and is
                                    // approved; any other showing dialog is searched for its "ok"
                                    // button.
                                    JFileChooser fc = find(w, JFileChooser.class);
                                    if (fc != null) {
                                        fc.setSelectedFile(file);
                                        fc.approveSelection();
                                    } else {
                                        for (AbstractButton b : buttons(w)) {
                                            if ("ok".equals(b.getActionCommand())) {
                                                b.doClick();
                                                // Returning after one click ends this round's scan,
                                                // so at most one options dialog is confirmed per 200
                                                // ms.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // interrupted: the dialogs are answered
                }
            }
        };
        // A daemon thread cannot keep the JVM alive if a test fails before interrupting it.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Depth-first search in component order that returns the first component of the type, or null
     * when the tree has none.
     */
    private static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Collects every button at any depth in component order; a button is itself a Container, so
     * its children are searched too.
     */
    private static java.util.List<AbstractButton> buttons(Container c) {
        java.util.List<AbstractButton> l = new java.util.ArrayList<AbstractButton>();
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton) {
                l.add((AbstractButton) k);
            }
            if (k instanceof Container) {
                l.addAll(buttons((Container) k));
            }
        }
        return l;
    }
}
