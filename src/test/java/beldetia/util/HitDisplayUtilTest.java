package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.modules.SubstructureSearch;
import beldetia.struc.Molecule;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * A substructure hit colored in its target and shown through the image export: the hit atoms
 * and bonds take the hit color, which an export of the plain target does not show.
 */
public class HitDisplayUtilTest {

    /**
     * Counts pixels that are exactly pure red, with the alpha byte masked off.
     */
    private static int pureRedPixels(Molecule m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The setcolors option is passed, so the set sequences given by color() reach the image.
        MolExporter e = new MolExporter(out, "png:w300,h200,setcolors");
        e.write(m);
        e.close();
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        int n = 0;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                n += (im.getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void colorsTheHitInTheExportedImage() throws Exception {
        Molecule target = MolImporter.importMol("c1ccccc1OCCC");
        // 2D coordinates are computed before cloning, so the colored and plain targets share one
        // layout.
        target.clean(2, null);
        // The plain copy is taken before coloring and keeps no hit sets.
        Molecule plain = target.cloneMolecule();
        // carbons only: no label shows the hit, its bonds do
        Molecule query = MolImporter.importMol("CCC");
        SubstructureSearch search = new SubstructureSearch();
        search.setTarget(target);
        search.setQuery(query);
        assertTrue(search.findFirst());
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(true);
        HitDisplayUtil.color(query, target, search.getResult(), options);

        // Atom 7 is a chain carbon in the hit, and atom 6, the ether oxygen, is outside it.
        assertEquals(HitDisplayUtil.HIT_SET, target.getAtom(7).getSetSeq());
        assertEquals(HitDisplayUtil.NON_HIT_SET, target.getAtom(6).getSetSeq());
        assertEquals(HitDisplayUtil.HIT_SET, target.getBond(8).getSetSeq());
        assertTrue(pureRedPixels(target) > 0);
        // Without the hit sets, no pixel is pure red, so the red above comes from the hit.
        assertEquals(0, pureRedPixels(plain));
    }
}
