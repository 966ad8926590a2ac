/*
 * Checks the drawing objects: text box corners under a rotation applied to a clone, typed text
 * taking attributes and replacing a selection, font specification parsing and default attribute
 * fonts, and an atom-set point read back from a stream.
 */
package beldetia.struc.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Geometry and text editing of the drawing objects, and font specifications.
 */
public class GraphicsObjectsTest {

    private static void assertAt(double x, double y, MPoint p) {
        DPoint3 l = p.getLocation();
        assertEquals(x, l.x, 1e-9);
        assertEquals(y, l.y, 1e-9);
    }

    @Test
    public void textBoxCornersFollowATransformOfItsCloneOnly() {
        MTextBox box = new MTextBox();
        box.setCorners(new MPoint(0, 2), new MPoint(4, 0));
        box.setText("ab");
        // With corners (0, 2) and (4, 0), point 0 is (0, 2), point 1 is (4, 2) and point 3 is (0,
        // 0).
        assertAt(4, 2, box.getPoint(1));
        assertAt(0, 0, box.getPoint(3));
        MTextBox copy = (MTextBox) box.clone();
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, Math.PI / 2); // 90 degrees about the z axis
        // The rotation maps (x, y) to (-y, x): point 0 (0, 2) goes to (-2, 0), point 2 (4, 0) to
        // (0, 4), and the centre (2, 1) to (-1, 2).
        copy.transform(t, 0, null);
        copy.setCursorPos(2, false);
        copy.addString("c");
        assertAt(-2, 0, copy.getPoint(0));
        assertAt(0, 4, copy.getPoint(2));
        DPoint3 c = new DPoint3();
        copy.calcCenter(c, null);
        assertEquals(-1, c.x, 1e-9);
        assertEquals(2, c.y, 1e-9);
        // The original keeps its corners and text, so the clone holds its own points and text.
        assertAt(0, 2, box.getPoint(0));
        assertEquals("ab", box.getText());
        assertEquals("abc", copy.getText());
    }

    @Test
    public void typedTextTakesTheAttributesBeforeTheCursorAndReplacesTheSelection() {
        MTextBox box = new MTextBox();
        box.setText("CO");
        MTextAttributes sup = new MTextAttributes();
        sup.setSubLevel(1);
        box.getTextDocument().insertString(2, "2", sup); // CO2 with a raised 2
        box.setCursorPos(3, false);
        // The dash typed after the raised 2 joins its section, so there are still two sections,
        // the second starting at 2.
        box.addString("-");
        MTextDocument d = box.getTextDocument();
        assertEquals(2, d.getSectionCount());
        assertEquals(2, d.getSection(1).getPosition());
        box.setCursorPos(2, false);
        assertEquals(1, box.getCurrentTextAttributes(MTextAttributes.SUBLEVEL).getSubLevel());
        // At the section boundary the SUBLEVEL query reports level 1, while the FAMILY query
        // leaves the sublevel at 0.
        assertEquals(0, box.getCurrentTextAttributes(MTextAttributes.FAMILY).getSubLevel());
        // select the raised "2-" and type over it: the plain text before it goes on
        box.setCursorPos(4, true);
        box.addString("S");
        assertEquals("COS", box.getText());
        // The replacing S takes the plain attributes, so the document is back to one section.
        assertEquals(1, d.getSectionCount());
        MTextBox plain = new MTextBox();
        plain.setText("x");
        plain.setCursorPos(0, false);
        plain.getTextDocument().insertString(0, "2", sup);
        assertEquals(2, plain.getTextDocument().getSectionCount());
        assertEquals(1, plain.getTextDocument().getSection(1).getPosition());
        // Inserting before the only character splits the text, and the section from position 1,
        // holding x, stays at sublevel 0.
        assertEquals(0, plain.getTextDocument().getSection(1).getAttributes().getSubLevel());
    }

    @Test
    public void fontSpecificationsAndAttributeFonts() {
        MFont f = new MFont("Times New-Roman-bolditalic-10.5");
        // Size and style are read from the last dash-separated parts, so the family keeps its own
        // space and dash.
        assertEquals("Times New-Roman", f.getFamily());
        assertTrue(f.isBold() && f.isItalic());
        assertEquals(10.5, f.getSizeDouble(), 0);
        MFont s = new MFont("Serif-14");
        assertEquals(new MFont("Serif", Font.PLAIN, 14), s);
        assertEquals(14f, s.getAWTFont().getSize2D(), 0);
        MTextAttributes a = new MTextAttributes();
        a.setBold(true);
        // With only bold set, the attribute font falls back to SansSerif at size 10.
        assertEquals(new MFont("SansSerif", Font.BOLD, 10), new MTextDocument().getAttrFont(a));
    }

    @Test
    public void atomSetPointIsReadBackFromAStream() throws Exception {
        Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 1, 2, 0);
        m.add(a);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(new Object[] {m, new MAtomSetPoint(new MolAtom[] {a})});
        }
        Object[] r = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        // Written in one stream with its molecule, the point still reads its location from the
        // atom at (1, 2).
        assertAt(1, 2, (MAtomSetPoint) r[1]);
    }
}
