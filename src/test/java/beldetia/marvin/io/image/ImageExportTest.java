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
        assertEquals(0xFFFFFFFF, img.getRGB(0, 0));
        int dark = darkPixels(img);
        assertTrue("too few bond pixels: " + dark, dark > 300);
    }

    @Test
    public void pngShowsSgroupBrackets() throws Exception {
        Molecule mol = MolImporter.importMol("\n  Mrv0541 01010100002D\n\n"
            + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    0.7145    0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4289    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.1434    0.4125    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  1  0  0  0  0\n"
            + "M  STY  1   1 SRU\nM  SAL   1  2   2   3\nM  SBL   1  2   1   3\nM  SMT   1 n\n"
            + "M  SDI   1  4    0.3572   -0.3000    0.3572    0.7000\n"
            + "M  SDI   1  4    1.7861    0.7000    1.7861   -0.3000\nM  END\n");
        int with = darkPixels(png(mol));
        mol.getSgroup(0).getBrackets().clear();
        int without = darkPixels(png(mol));
        assertTrue(with + " dark pixels with the brackets, " + without + " without", with > without + 150);
    }
}
