package beldetia.marvin.io.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Exports benzoic acid as a PNG picture through the format registry.
 */
public class ImageExportTest {

    @Test
    public void pngShowsBondsOnWhite() throws Exception {
        Molecule mol = MolImporter.importMol("OC(=O)c1ccccc1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, "png:w200,h150");
        ex.write(mol);
        ex.close();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(200, img.getWidth());
        assertEquals(150, img.getHeight());
        assertEquals(0xFFFFFFFF, img.getRGB(0, 0));
        int dark = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                if (((rgb >> 16) & 0xff) < 64 && ((rgb >> 8) & 0xff) < 64 && (rgb & 0xff) < 64) {
                    dark++;
                }
            }
        }
        assertTrue("too few bond pixels: " + dark, dark > 300);
    }
}
