/*
 * Checks ClipboardHandler in both directions: building a Transferable for a molecule in a named
 * copy format (text or image), and turning clipboard contents back into a Molecule. Most tests
 * call the handler directly or use a local Clipboard and need no system clipboard; only the
 * background-thread test uses the real one and is skipped without a display. The EMF test goes
 * straight through ImageExportUtil and MolExporter.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.ImageExportUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * Copying structures to the clipboard and pasting them back.
 */
public class ClipboardHandlerTest {

    /**
     * Accepts any text MolImporter recognises; the tests pass SMILES and molfile text.
     */
    private static Molecule read(String s) throws Exception {
        return MolImporter.importMol(s);
    }

    @Test
    public void oleTransferOptionsGiveAnEmfPicture() throws Exception {
        Molecule m = read("OC(=O)c1ccccc1");
        Properties p = new Properties();
        p.setProperty("w", "200");
        // Exporter options are built from the "emf:ole," prefix and the width property, then
        // handed to MolExporter.
        String params = ImageExportUtil.createImageExporterParameter(p, "emf:ole,", m.getDocument());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter e = new MolExporter(out, params);
        e.write(m);
        e.close();
        // Bytes 40 to 43 of an EMF header hold the signature " EMF" in ASCII, so decoding them as
        // ISO-8859-1 checks that the output is an EMF picture.
        assertEquals(" EMF", new String(out.toByteArray(), 40, 4, "ISO-8859-1"));
    }

    @Test
    public void copiesInTheSourceFormatAndPastesBack() throws Exception {
        Molecule smiles = read("OC(=O)c1ccccc1");
        // The "Text" format copies in the molecule's own source format, so SMILES input is
        // expected to come back as the same SMILES.
        Transferable t = ClipboardHandler.getTransferableFor(smiles, new Properties(), "Text");
        assertTrue(t.isDataFlavorSupported(DataFlavor.stringFlavor));
        String text = (String) t.getTransferData(DataFlavor.stringFlavor);
        assertEquals(smiles.toFormat("smiles"), text.trim());

        // Molfile input with null properties: the text copy is expected to be V2000 molfile text.
        Molecule mol = read(smiles.toFormat("mol"));
        String molText = (String) ClipboardHandler.getTransferableFor(mol, null, "Text")
                .getTransferData(DataFlavor.stringFlavor);
        assertTrue(molText.contains("V2000"));

        // a local clipboard: the copy, then the paste of what it holds
        Clipboard clip = new Clipboard("test");
        clip.setContents(new StringSelection(molText), null);
        // The paste reads back what was copied into the local clipboard.
        Molecule back = (Molecule) ClipboardHandler.getObjectFromTransferable(clip.getContents(null));
        assertEquals(mol.getFormula(), back.getFormula());
        // Formula and unique SMILES compare the pasted molecule independent of atom order.
        assertEquals(mol.toFormat("smiles:u"), back.toFormat("smiles:u"));
    }

    @Test
    public void copiesAPictureAndOffersTheConfiguredFormats() throws Exception {
        Molecule m = read("c1ccncc1");
        // Given 2D coordinates before it is drawn as a picture.
        m.clean(2, null);
        Transferable t = ClipboardHandler.getTransferableFor(m, new Properties(), "JPEG image");
        Image img = (Image) t.getTransferData(DataFlavor.imageFlavor);
        assertTrue(img.getWidth(null) > 0);
        assertTrue(ClipboardHandler.getCopyAsTransferableNames().contains("PDF"));
        assertFalse(ClipboardHandler.isSupportedTransferFormat("no such format"));
        // text that is no structure pastes as nothing
        assertEquals(null, ClipboardHandler.getObjectFromTransferable(new StringSelection("%%%")));
    }

    /** A copy queued on the background thread is there when the clipboard is read at once. */
    @Test
    public void readsBackACopyMadeInTheBackground() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The one-element array lets the lambda pass its result back to the test thread.
        final String[] read = new String[1];
        Thread t = new Thread(() -> {
            // The flag is set and reset on the same thread, and finally resets it even if the copy
            // or the read throws.
            ClipboardHandler.setWorkOnBackground(true);
            try {
                ClipboardHandler.putStringToClipboard("CCO");
                read[0] = ClipboardHandler.getStringFromClipboard();
            } finally {
                ClipboardHandler.setWorkOnBackground(false);
            }
        });
        // As a daemon with a 20-second join, a hung clipboard cannot hold the test run; if the
        // thread is still busy, read[0] is null and the assertion fails.
        t.setDaemon(true);
        t.start();
        t.join(20000);
        assertEquals("CCO", read[0]);
    }
}
