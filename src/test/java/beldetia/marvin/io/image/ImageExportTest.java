/*
 * Renders molecules to PNG in memory and measures the decoded pictures: png exports with
 * "png:w200,h150" through MolExporter and decodes the bytes with ImageIO, and darkPixels counts
 * pixels whose red, green and blue are all below 64. The first test checks the size, a white
 * corner and enough dark bond pixels. The second renders the same molecule with and without its
 * S-group brackets and compares the counts.
 */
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
 * Exports benzoic acid and a repeating unit in brackets as PNG pictures through the format
 * registry.
 */
public class ImageExportTest {

    private static BufferedImage png(Molecule mol) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MolExporter ex = new MolExporter(out, "png:w200,h150");
        ex.write(mol);
        ex.close();
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    private static int darkPixels(BufferedImage img) {
        int dark = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                // Red is bits 16 to 23, green 8 to 15 and blue 0 to 7, and alpha is ignored:
                // 0xFF202020 counts as dark, 0xFF808080 does not.
                if (((rgb >> 16) & 0xff) < 64 && ((rgb >> 8) & 0xff) < 64 && (rgb & 0xff) < 64) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void pngShowsBondsOnWhite() throws Exception {
        BufferedImage img = png(MolImporter.importMol("OC(=O)c1ccccc1"));
        assertEquals(200, img.getWidth());
        assertEquals(150, img.getHeight());
        // Opaque white, so the background is painted rather than left transparent.
        assertEquals(0xFFFFFFFF, img.getRGB(0, 0));
        int dark = darkPixels(img);
        assertTrue("too few bond pixels: " + dark, dark > 300);
    }

    @Test
    public void pngShowsSgroupBrackets() throws Exception {
        Molecule mol = MolImporter.importMol(beldetia.formats.MolImporterExporterTest.SRU);
        int with = darkPixels(png(mol));
        // Clearing the brackets on the same molecule and rendering again isolates their pixels;
        // they must add more than 150 dark pixels.
        mol.getSgroup(0).getBrackets().clear();
        int without = darkPixels(png(mol));
        assertTrue(with + " dark pixels with the brackets, " + without + " without", with > without + 150);
    }
}
