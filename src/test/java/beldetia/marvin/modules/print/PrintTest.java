/*
 * Checks printing of molecule tables to PDF and to the print preview by driving real Swing
 * windows. A table is shown in an MViewPane or a MolsFrame, Print2Pdf runs on its own thread and
 * opens a file chooser, and the test finds that dialog by polling Window.getWindows, gives it a
 * temporary file and approves it. The written PDF is loaded with PDFBox and rendered to an image,
 * and pixels much bluer than red are taken as the drawn nitrogen. Every test needs a display and
 * waits with sleeps while tables load.
 */
package beldetia.marvin.modules.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Assume;
import org.junit.Test;

/**
 * All records of a molecule table are printed into a PDF, and shown in the print preview.
 */
public class PrintTest {

    /**
     * Polls all windows every 100 ms, up to 150 times, about 15 s. With content null a showing
     * JDialog matches by title; otherwise it matches when the first component of its content pane
     * is an instance of content, which is where the file dialog's JFileChooser sits. Throws
     * AssertionError naming what it waited for.
     */
    private static JDialog waitForDialog(Class<?> content, String title) throws InterruptedException {
        for (int i = 0; i < 150; ++i) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && (content == null
                        ? title.equals(((JDialog) w).getTitle())
                        : content.isInstance(((JDialog) w).getContentPane().getComponent(0)))) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + (content != null ? content.getName() : title));
    }

    /** Prints the panel to a PDF through the file dialog (settings 1: visible cells, 2: all). */
    private static PDDocument printToPdf(final ViewPanel vp, final int settings) throws Exception {
        // The file is removed right after creation, so only its unique name is used; deleteOnExit
        // removes the PDF later written there.
        final File pdf = File.createTempFile("print", ".pdf");
        pdf.delete();
        pdf.deleteOnExit();
        // Printing runs on a separate thread because it opens the file dialog that this thread
        // must find and answer. An exception there is rethrown on that thread and does not fail
        // the test itself; the dialog waits below then time out instead.
        new Thread(() -> {
            try {
                PrintControl toPdf = new Print2Pdf(vp);
                toPdf.initSettings(settings);
                toPdf.doPrint();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        final JFileChooser fc = (JFileChooser) waitForDialog(JFileChooser.class, null).getContentPane().getComponent(0);
        // The chooser is driven on the event dispatch thread, as Swing components require.
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(pdf);
            fc.approveSelection();
        });
        // The "Message" dialog is awaited and closed before the PDF is loaded.
        waitForDialog(null, "Message").dispose();
        return PDDocument.load(pdf);
    }

    /** The visible cells of a grid and of a spreadsheet are printed on the page, the nitrogen last. */
    @Test
    public void printsTheVisibleCellsScaledToThePage() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File smi = File.createTempFile("table", ".smi");
        smi.deleteOnExit();
        Files.write(smi.toPath(), "CCO a\nCCO b\nCCN c\n".getBytes());
        // Two passes: a 2 x 2 grid set by parameters whose last cell holds CCN, and, for null, the
        // smi file opened as a table.
        for (String params : new String[] {"rows=2\ncols=2\ncell0=CCO\ncell1=CCO\ncell2=CCO\ncell3=CCN\n", null}) {
            final MViewPane pane = new MViewPane();
            final JFrame frame = new JFrame();
            SwingUtilities.invokeAndWait(() -> {
                frame.setContentPane(pane);
                frame.setSize(1200, 1000);
                frame.setVisible(true);
                if (params != null) {
                    pane.setParams(params);
                } else {
                    pane.getMolPanel().openMolfile(smi, null);
                }
            });
            ViewPanel vp = (ViewPanel) pane.getMolPanel();
            for (int i = 0; i < 100; ++i) {
                MDocument[] docs = vp.getDocuments(); // read once: the table grows while it loads
                // Waits at most 10 s for three documents with the last one loaded.
                if (docs.length >= 3 && docs[docs.length - 1] != null) {
                    break;
                }
                Thread.sleep(100);
            }
            Thread.sleep(1000);
            PDDocument d = printToPdf(vp, 1);
            // Page 0 is rendered at 200 DPI.
            BufferedImage page = new PDFRenderer(d).renderImageWithDPI(0, 200);
            d.close();
            int blue = 0;
            for (int y = 0; y < page.getHeight(); ++y) {
                for (int x = 0; x < page.getWidth(); ++x) {
                    Color c = new Color(page.getRGB(x, y));
                    // A pixel counts when its blue exceeds its red by more than 60; a single such
                    // pixel passes.
                    blue += c.getBlue() - c.getRed() > 60 ? 1 : 0;
                }
            }
            // The message names the view handler, so a failure shows which of the two views was
            // printed.
            assertTrue(vp.getViewHandler().getNameAndArgs() + " prints the N", blue > 0);
            pane.exit();
            frame.dispose();
        }
    }

    /** Printing all records of a 2 x 2 grid puts both rows of the second page on it: records 5 to 7. */
    @Test
    public void printsEveryRowOfALaterGridPage() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File smi = File.createTempFile("table", ".smi");
        smi.deleteOnExit();
        // Seven records in a 2 x 2 grid: page one holds records 1 to 4, page two records 5 to 7,
        // with record 7 in its second row.
        Files.write(smi.toPath(), "CN\nCCN\nCCCN\nCCCCN\nCCCCCN\nCCCCCCN\nCCCCCCCN\n".getBytes());
        final MViewPane pane = new MViewPane();
        final JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.setContentPane(pane);
            frame.setSize(1200, 1000);
            frame.setVisible(true);
            pane.setParams("rows=2\ncols=2\n");
            pane.getMolPanel().openMolfile(smi, null);
        });
        ViewPanel vp = (ViewPanel) pane.getMolPanel();
        // Waits up to 10 s for all seven records.
        for (int i = 0; i < 100 && vp.getViewHandler().getNumRecords() < 7; ++i) {
            Thread.sleep(100);
        }
        Thread.sleep(1000);
        // Settings 2 prints all records, not only the visible cells, so two pages are expected.
        PDDocument d = printToPdf(vp, 2);
        assertEquals(2, d.getNumberOfPages());
        BufferedImage page = new PDFRenderer(d).renderImageWithDPI(1, 100);
        d.close();
        int blue = 0;
        // Only the lower half of page two is scanned, where the second row with record 7 lies.
        for (int y = page.getHeight() / 2; y < page.getHeight(); ++y) {
            for (int x = 0; x < page.getWidth(); ++x) {
                Color c = new Color(page.getRGB(x, y));
                blue += c.getBlue() - c.getRed() > 60 ? 1 : 0;
            }
        }
        assertTrue("the N of record 7 in the second row", blue > 0);
        pane.exit();
        frame.dispose();
    }

    @Test
    public void printsTheTableIntoAPdfAndPreviewsIt() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // MolsView and MolsFrame are loaded by name and driven through callback strings: the panel
        // gets three cells, the frame gets the panel and then the document source before build and
        // show.
        CallbackIface mv = (CallbackIface) MarvinModule.load("view.swing.MolsView", null);
        mv.callback("setCells", 3);
        final ViewPanel vp = (ViewPanel) mv.callback("createViewPanel", null);
        final CallbackIface frame = (CallbackIface) MarvinModule.load("view.swing.MolsFrame", null);
        frame.callback("setViewPanel", vp);
        // Three records in three cells, so printing all of them is expected to fill exactly one
        // page.
        frame.callback("setDocSource", new ArrayMDocSource(new MDocument[] {
            new MDocument(MolImporter.importMol("CCO")), new MDocument(MolImporter.importMol("c1ccccc1")),
            new MDocument(MolImporter.importMol("CC(=O)O"))}));
        SwingUtilities.invokeAndWait(() -> {
            frame.callback("build", null);
            frame.callback("show", null);
        });
        for (int i = 0; i < 50 && vp.getDocuments().length < 3; ++i) {
            Thread.sleep(100);
        }
        PDDocument d = printToPdf(vp, 2);
        assertEquals(1, d.getNumberOfPages());
        d.close();

        // The preview gets the same panel with settings 1; doPrint is queued on the event thread
        // so this thread can wait for the preview dialog it shows.
        PrintControl preview = new PrintPreview();
        preview.setContent(vp);
        preview.initSettings(1);
        SwingUtilities.invokeLater(preview::doPrint);
        JDialog shown = waitForDialog(null, "Print Preview");
        // A preview dialog with any content counts as shown.
        assertTrue(shown.getContentPane().getComponentCount() > 0);
        shown.dispose();
        ((Window) frame).dispose();
    }
}
