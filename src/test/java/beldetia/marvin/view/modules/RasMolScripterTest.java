package beldetia.marvin.view.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * RasMol scripts turning and zooming the molecule a painter shows.
 */
public class RasMolScripterTest {

    @Test
    public void scriptRotatesAndZoomsTheShownMolecule() throws Exception {
        final Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0), b = new MolAtom(6, 1.5, 0, 0);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b));
        final CountDownLatch done = new CountDownLatch(1);
        // the viewer's side of the script: the center of the molecule and repaints
        CallbackIface panel = new CallbackIface() {
            public Object callback(String name, Object arg) {
                if (name.equals("rasmol_getCenter")) {
                    DPoint3 c = (DPoint3) ((Object[]) arg)[1];
                    m.calcCenter(c);
                } else if (name.equals("rasmol_getM")) {
                    return m;
                } else if (name.equals("rasmol_repaint")) {
                    done.countDown();
                }
                return null;
            }
        };
        MarvinModule scripter = (MarvinModule) MarvinModule.load("view.RasMolScripter", null);
        assertNull(scripter.modfunc(new ByteArrayInputStream("rotate z 90\nzoom 200\n".getBytes())));
        scripter.modfunc(Integer.valueOf(0));
        scripter.modfunc(panel);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        scripter.modfunc(painter);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        DPoint3 p = b.getLocation();
        painter.getRTransform().transform(p);
        // turned a quarter around the center (0.75, 0), then doubled from it
        assertEquals(0.75, p.x, 1e-6);
        assertEquals(1.5, p.y, 1e-6);
    }

    @Test
    public void rotationWithoutAxisIsRejected() {
        MarvinModule scripter = (MarvinModule) MarvinModule.load("view.RasMolScripter", null);
        Object r = scripter.modfunc(new ByteArrayInputStream("rotate 90\n".getBytes()));
        assertTrue(r instanceof IOException);
        assertEquals("Axis not specified in rotate <axis> <angle>", ((IOException) r).getMessage());
    }
}
