/*
 * Tests a scripting module loaded by name through MarvinModule and driven only by modfunc calls.
 * In the first test the module is handed, in turn, a script stream, an integer, a callback panel
 * and a painter; the script then runs against the painter's rotation transform and calls back for
 * the molecule's center, for the molecule and for a repaint. A second test runs the same kind of
 * script from a one-cell viewer pane's parameters, where it loads a SMILES file and turns it. The
 * remaining tests parse a rotate with no axis and source one subscript twice.
 */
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
        // Two carbons sit 1.5 apart on the x axis, so the single bond lies along x before the
        // script turns it.
        final Molecule m = new Molecule();
        MolAtom a = new MolAtom(6, 0, 0, 0), b = new MolAtom(6, 1.5, 0, 0);
        m.add(a);
        m.add(b);
        m.add(new MolBond(a, b));
        // The repaint callback releases this latch, and the await below blocks until the script
        // asks for a repaint or ten seconds pass.
        final CountDownLatch done = new CountDownLatch(1);
        // the viewer's side of the script: the center of the molecule and repaints
        CallbackIface panel = new CallbackIface() {
            public Object callback(String name, Object arg) {
                if (name.equals("rasmol_getCenter")) {
                    // The argument is an Object array whose second element is a DPoint3 that is
                    // filled in place with the center; the branch returns null.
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
        // Parsing returns null when the script is accepted; an error comes back as a returned
        // IOException, as the rotate test shows.
        assertNull(scripter.modfunc(new ByteArrayInputStream("rotate z 90\nzoom 200\n".getBytes())));
        scripter.modfunc(Integer.valueOf(0));
        scripter.modfunc(panel);
        MolPainter painter = new MolPainter(new MolPainterCommon());
        scripter.modfunc(painter);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Worked trace: b is 0.75 to the right of the center; a quarter turn puts it 0.75 above;
        // doubling makes that 1.5, so b lands at (0.75, 1.5).
        DPoint3 p = b.getLocation();
        // transform writes the turned point back into p, so p.x and p.y are read afterwards.
        painter.getRTransform().transform(p);
        // turned a quarter around the center (0.75, 0), then doubled from it
        assertEquals(0.75, p.x, 1e-6);
        assertEquals(1.5, p.y, 1e-6);
    }

    @Test
    public void scriptOfAViewerCellLoadsAndTurnsItsMolecule() throws Exception {
        // Building a viewer pane needs a display, so the test is skipped on a headless machine.
        org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
        // the script's file names are relative to the working folder
        java.io.File f = new java.io.File("rasmol-test-ethane.smi");
        java.nio.file.Files.write(f.toPath(), "CC\n".getBytes());
        try {
            final beldetia.marvin.beans.MViewPane[] pane = new beldetia.marvin.beans.MViewPane[1];
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                pane[0] = new beldetia.marvin.beans.MViewPane();
                // Real newlines separate the pane's parameters, while the escaped backslash-n
                // stays inside script0, so that one parameter carries both the load and the rotate
                // command.
                pane[0].setParams("rows=1\ncols=1\nscript0=load " + f.getName() + "\\nrotate z 90\\n");
            });
            beldetia.marvin.view.swing.ViewPanel vp = (beldetia.marvin.view.swing.ViewPanel) pane[0].getMolPanel();
            // Polls up to 100 times, 100 ms apart, until the cell has a document and its painter's
            // transform differs from a newly constructed CTransform3D, which shows the rotate has
            // been applied.
            for (int i = 0; i < 100 && (vp.getDocument(0) == null
                    || vp.getPainter(0).getRTransform().equals(new beldetia.struc.CTransform3D())); ++i) {
                Thread.sleep(100);
            }
            Molecule m = vp.getDocument(0).getPrimaryMolecule();
            DPoint3 p0 = m.getAtom(0).getLocation(), p1 = m.getAtom(1).getLocation();
            // The bond vector is measured before the transform; a quarter turn maps (dx, dy) to
            // (-dy, dx), so, for example, (1, 0) becomes (0, 1).
            double dx = p1.x - p0.x, dy = p1.y - p0.y;
            vp.getPainter(0).getRTransform().transform(p0);
            vp.getPainter(0).getRTransform().transform(p1);
            // the bond is shown turned a quarter counterclockwise
            assertEquals(-dy, p1.x - p0.x, 1e-6);
            assertEquals(dx, p1.y - p0.y, 1e-6);
            // The pane is closed before the finally block removes the file it loaded.
            pane[0].exit();
        } finally {
            f.delete();
        }
    }

    @Test
    public void rotationWithoutAxisIsRejected() {
        MarvinModule scripter = (MarvinModule) MarvinModule.load("view.RasMolScripter", null);
        // The error is returned by modfunc, not thrown, so the test inspects the returned object.
        Object r = scripter.modfunc(new ByteArrayInputStream("rotate 90\n".getBytes()));
        assertTrue(r instanceof IOException);
        assertEquals("Axis not specified in rotate <axis> <angle>", ((IOException) r).getMessage());
    }

    @Test
    public void sameSubScriptMaySourceTwice() throws Exception {
        java.io.File dir = java.nio.file.Files.createTempDirectory("rasmol").toFile();
        java.io.File sub = new java.io.File(dir, "sub");
        java.nio.file.Files.write(sub.toPath(), "zoom 200\n".getBytes());
        MarvinModule scripter = (MarvinModule) MarvinModule.load("view.RasMolScripter", null);
        // The folder's URL is handed to the module, and the test expects the relative name sub in
        // the script to resolve inside it.
        scripter.modfunc(dir.toURI().toURL());
        // A null result means both source lines ran without an error, so sourcing the same file
        // twice is accepted.
        assertNull(scripter.modfunc(new ByteArrayInputStream("source sub\nsource sub\n".getBytes())));
        sub.delete();
        dir.delete();
    }
}
