/*
 * Paints a 2D-cleaned benzene into a white image and checks that no dark pixel lies outside the
 * ring while some lie well inside it. It also checks the R/S labels of AtomLabeller as the
 * chirality-support setting of a shared MolPainterCommon changes.
 */
package beldetia.marvin.paint.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The second lines of aromatic bonds are drawn inside their ring; R/S labels follow the chirality
 * option.
 */
public class MolPainterTest {

    @Test
    public void aromaticBondLinesAreInsideTheRing() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1");
        m.clean(2, null);
        double scale = 40;
        MolPainter p = new MolPainter(new MolPainterCommon());
        p.setScreen(new Dimension(200, 200));
        // The 200-pixel screen, a scale of 40 pixels per coordinate unit and centring together put
        // the ring's center at pixel (100,100).
        p.setBoundsFor(m, false, true);
        p.setScale(scale);
        p.setCentralized(true);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 200, 200);
        p.paintMolecule(g, m);
        g.dispose();
        // the ring's corners are one bond length from its center
        double r = m.getBond(0).getLength() * scale;
        int inside = 0, outside = 0;
        for (int y = 0; y < 200; ++y) {
            for (int x = 0; x < 200; ++x) {
                // The low byte is the blue channel, and below 128 counts as ink on the white
                // background.
                if ((img.getRGB(x, y) & 0xff) < 128) {
                    double d = Math.hypot(x - 100, y - 100);
                    // A 3-pixel margin allows for line width past the corners, while the inner
                    // lines are looked for within 0.75 of the radius.
                    if (d > r + 3) {
                        ++outside;
                    } else if (d < r * 0.75) {
                        ++inside;
                    }
                }
            }
        }
        assertEquals(0, outside);
        assertTrue(inside > 0);
    }

    @Test
    public void rsLabelsOnAllOrOnTheSelectedAtoms() throws Exception {
        Molecule m = MolImporter.importMol("C[C@H](N)C(=O)O");
        m.clean(2, null);
        MolPainterCommon common = new MolPainterCommon();
        common.setChiralitySupport(2); // all
        AtomLabeller all = new AtomLabeller(common);
        all.setMol(m);
        assertEquals("_{(S)}", all.getLabels(m.getAtom(1), 1));
        // Atom 2 is the nitrogen, which is not a stereo center and so gets an empty label.
        assertEquals("", all.getLabels(m.getAtom(2), 2));
        common.setChiralitySupport(1); // selected
        AtomLabeller selected = new AtomLabeller(common);
        selected.setMol(m);
        assertEquals("", selected.getLabels(m.getAtom(1), 1));
        // The same labeller picks up the new selection, so the label is worked out at each call to
        // getLabels.
        m.getAtom(1).setSelected(true);
        assertEquals("_{(S)}", selected.getLabels(m.getAtom(1), 1));
    }
}
