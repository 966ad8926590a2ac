package beldetia.marvin.modules.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Assume;
import org.junit.Test;

/**
 * All records of a molecule table are printed into a PDF, and shown in the print preview.
 */
public class PrintTest {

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

    @Test
    public void printsTheTableIntoAPdfAndPreviewsIt() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        CallbackIface mv = (CallbackIface) MarvinModule.load("view.swing.MolsView", null);
        mv.callback("setCells", 3);
        final ViewPanel vp = (ViewPanel) mv.callback("createViewPanel", null);
        final CallbackIface frame = (CallbackIface) MarvinModule.load("view.swing.MolsFrame", null);
        frame.callback("setViewPanel", vp);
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
        final File pdf = File.createTempFile("table", ".pdf");
        pdf.delete();
        pdf.deleteOnExit();
        final PrintControl toPdf = new Print2Pdf();
        toPdf.setContent(vp);
        new Thread(() -> {
            try {
                toPdf.initSettings(2);
                toPdf.doPrint();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        final JFileChooser fc = (JFileChooser) waitForDialog(JFileChooser.class, null).getContentPane().getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(pdf);
            fc.approveSelection();
        });
        JDialog done = waitForDialog(null, "Message");
        done.dispose();
        PDDocument d = PDDocument.load(pdf);
        assertEquals(1, d.getNumberOfPages());
        d.close();

        PrintControl preview = new PrintPreview();
        preview.setContent(vp);
        preview.initSettings(1);
        SwingUtilities.invokeLater(preview::doPrint);
        JDialog shown = waitForDialog(null, "Print Preview");
        assertTrue(shown.getContentPane().getComponentCount() > 0);
        shown.dispose();
        ((Window) frame).dispose();
    }
}
