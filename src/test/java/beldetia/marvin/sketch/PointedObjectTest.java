/*
 * Checks that a pointed bond paints its own highlight and returns no join, while a pointed atom
 * under a floating fragment gives way to a join that touches bonds. The test lays ethanol out in
 * 2D and fits the painter to a 200 by 200 screen. It then paints onto an image and lets each
 * pointed object highlight itself on the same Graphics.
 */
package beldetia.marvin.sketch;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The objects under the pointer highlight themselves on the canvas, unless the floating
 * fragment's join takes their place.
 */
public class PointedObjectTest {

    /** A mode that carries a fragment under the pointer and doesn't branch at a press. */
    private static SketchMode fragmentMode(MolEditor ed) {
        // Every event method does nothing and returns 0 or false. getMol builds a new one-carbon
        // fragment on each call, and clone and containedObjectEquals work by identity.
        return new SketchMode(ed) {
            public Molecule getMol() { return new Molecule(null, new MolAtom(6)); }
            public boolean canPointToBond() { return true; }
            public boolean containedObjectEquals(SketchMode sm) { return sm == this; }
            public Object clone() { return this; }
            public int buttonDown(boolean alt, int clickCount) { return 0; }
            public int buttonUp(int clickCount, boolean alt) { return 0; }
            public boolean pointerMove(int modifiers) { return false; }
            public boolean pointerDrag(int modifiers) { return false; }
            public boolean pointerCopyDrag(int modifiers) { return false; }
        };
    }

    @Test
    public void pointedAtomsAndBondsAreHighlighted() throws Exception {
        Molecule mol = MolImporter.importMol("CCO");
        // The 2D clean gives the atoms coordinates, which the painter's transform needs in order
        // to map them to pixels.
        mol.clean(2, null);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        // Centring and fitting the bounds to the 200 by 200 screen keep the bond's midpoint inside
        // the image, so the getRGB call below stays in range.
        painter.setCentralized(true);
        painter.setScreen(new Dimension(200, 200));
        painter.setBoundsFor(mol, false, false);
        MolEditor ed = new MolEditor(new MDocument(mol), painter);
        SketchMode mode = fragmentMode(ed);

        BufferedImage plain = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = plain.createGraphics();
        painter.paintMolecule(g, mol);
        MolBond bond = mol.getBond(0);
        BondPO bpo = new BondPO(bond);
        assertSame(bond, bpo.getContainedObject());
        // With no join and no fragment, the bond draws its highlight itself and returns null.
        assertNull(bpo.highlightMe(g, mode, null, null, ed));
        // the middle of the bond turned the highlight's blue
        MolAtom a1 = bond.getAtom1(), a2 = bond.getAtom2();
        // The midpoint is taken in molecule coordinates and then mapped to pixels through the
        // painter's transform matrix.
        double mx = (a1.getX() + a2.getX()) / 2, my = (a1.getY() + a2.getY()) / 2;
        DPoint3 p = new DPoint3(mx, my, 0);
        painter.getTransformMatrix().transform(p);
        // The pixel sampled lies three pixels below the projected midpoint.
        int rgb = plain.getRGB((int) Math.round(p.x), (int) Math.round(p.y) + 3);
        // In a TYPE_INT_RGB pixel the low byte is blue and bits 16 to 23 are red, so this asserts
        // that blue outweighs red there.
        assertTrue((rgb & 0xff) > ((rgb >> 16) & 0xff));

        // With a fragment floating over an atom whose join would spoil bonds, the atom is left
        // to the join.
        MolJoin join = new MolJoin(new MolAtom[0], new MolAtom[0], new MolBond[] {bond});
        AtomPO apo = new AtomPO(a1);
        // When the join lists a bond, the atom returns that same join instead of highlighting
        // itself. When every array of the join is empty, the atom highlights itself and returns
        // null.
        assertSame(join, apo.highlightMe(g, mode, join, new Molecule(null, new MolAtom(6)), ed));
        assertNull(apo.highlightMe(g, mode, new MolJoin(new MolAtom[0], new MolAtom[0], new MolBond[0]),
                new Molecule(null, new MolAtom(6)), ed));
    }
}
