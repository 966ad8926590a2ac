/*
 * Checks that `MoleculeViewAccessory`, attached to a `JFileChooser`, stays blank until a file is
 * selected. After selection it fires a "molPosition" change starting at 0 and draws that file's
 * first molecule. `ink` lays the accessory out by hand, since it is never shown, paints its canvas
 * into an image and counts dark pixels.
 */
package beldetia.marvin.common.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import org.junit.Test;

/**
 * The file dialog's preview shows the molecule of the file selected in it.
 */
public class MoleculeViewAccessoryTest {

    @Test
    public void previewsTheSelectedFile() throws Exception {
        // A two-record SMILES file, so there is more than one molecule position to choose from.
        File f = File.createTempFile("two", ".smi");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("c1ccccc1O phenol\nCCN ethylamine\n");
        w.close();
        JFileChooser chooser = new JFileChooser();
        MoleculeViewAccessory acc = new MoleculeViewAccessory(chooser);
        final List<Object> positions = new ArrayList<Object>();
        // Records each new "molPosition" value in order of firing.
        acc.addPropertyChangeListener("molPosition", e -> positions.add(e.getNewValue()));
        assertEquals(0, ink(acc));
        chooser.setSelectedFile(f);
        // Selecting the file must have fired a change whose first value is position 0, the first
        // record.
        assertEquals(0, positions.get(0));
        assertTrue("the molecule is drawn", ink(acc) > 100);
    }

    /**
     * Gives the accessory a fixed size and lays it and its children out, because it is never
     * shown. The viewer is taken as child 0 of the accessory and its canvas as child 1 of the
     * viewer.
     */
    private static int ink(MoleculeViewAccessory acc) {
        acc.setSize(200, 240);
        acc.doLayout();
        for (java.awt.Component c : acc.getComponents()) {
            c.doLayout();
        }
        MoleculeViewer v = (MoleculeViewer) acc.getComponent(0);
        java.awt.Component canvas = v.getComponent(1);
        // `BufferedImage` rejects zero sizes, so an unsized canvas still yields a 1×1 image
        // instead of an exception.
        BufferedImage img = new BufferedImage(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()),
                                              BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        canvas.paint(g);
        g.dispose();
        int n = 0;
        for (int y = 0; y < img.getHeight(); ++y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                // Only the red channel is tested: a pixel counts as ink when red is below 100.
                if (new Color(img.getRGB(x, y)).getRed() < 100) {
                    ++n;
                }
            }
        }
        return n;
    }
}
