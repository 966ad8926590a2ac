/*
 * Runs a substructure search for a carboxyl-like query against aspirin through the hit display
 * tool and reads the set number of every atom in each returned copy: set 1 marks the hit atoms and
 * set 2 the rest. The first hit is exported as PNG with set colors to show that the blue hit color
 * reaches the image, and a null third hit ends the list.
 */
package beldetia.hitdisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * The hit display of a substructure search: each hit of the query colored in a copy of the
 * target, as an image export with set colors shows it.
 */
public class HitDisplayFactoryTest {

    /**
     * Set numbers in atom order, so each hit can be compared as one array.
     */
    private static int[] sets(Molecule m) {
        int[] s = new int[m.getAtomCount()];
        for (int i = 0; i < s.length; i++) {
            s[i] = m.getAtom(i).getSetSeq();
        }
        return s;
    }

    @Test
    public void eachHitIsColoredInTheTarget() throws Exception {
        Molecule target = MolImporter.importMol("CC(=O)Oc1ccccc1C(O)=O");
        target.clean(2, null);
        HitColoringAndAlignmentOptions options = new HitColoringAndAlignmentOptions();
        options.setColoringEnabled(true);
        options.setHitColor(Color.BLUE);
        AbstractHitDisplayTool tool = HitDisplayFactory.createFor(new MolSearchOptions(2), options, null,
                MolImporter.importMol("C(=O)O"), target, null);
        tool.setLicenseEnvironment("StructureSearchForInternalMolSearchLicenseEnvironment");

        Molecule hit = tool.getNextHit();
        // Atoms 1-3, the acetyl C(=O)O, form the first hit; the second hit is atoms 10-12, the
        // acid group.
        assertArrayEquals(new int[] {2, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2}, sets(hit));
        BufferedImage im = ImageIO.read(new ByteArrayInputStream(hit.toBinFormat("png:w300,h300,setcolors")));
        int blue = 0;
        for (int y = 0; y < im.getHeight(); y++) {
            for (int x = 0; x < im.getWidth(); x++) {
                Color c = new Color(im.getRGB(x, y));
                // Counts strongly blue pixels; at least one must appear for the hit color to have
                // been drawn.
                blue += c.getBlue() > 150 && c.getRed() + c.getGreen() < 60 ? 1 : 0;
            }
        }
        assertTrue(blue > 0);
        assertArrayEquals(new int[] {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1}, sets(tool.getNextHit()));
        assertNull(tool.getNextHit());
    }
}
