/*
 * Uses the sketcher bean as a host program would. The bean's menu bar is moved into a foreign
 * `JFrame`, molecules are set on its pane, and the bean is sent through Java serialization and
 * compared by SMILES. Molecules without coordinates get a 2D layout, and a drawing of 2000 atoms
 * survives the round trip. Updates to the pane may be queued on the event thread. An empty
 * `invokeAndWait` therefore waits until earlier queued events have run before each check.
 */
package beldetia.marvin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The sketcher bean in the frame of another program: the frame takes its menu bar, it shows a
 * molecule (laid out if it has no coordinates), and the bean's state is written and read back.
 */
public class MSketchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void beanInAFrameAndItsStateWrittenAndReadBack() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        MSketch bean = new MSketch();
        MSketchPane pane = bean.getMSketchPane();
        // One-element array so the lambda running on the event thread can hand the frame back.
        JFrame[] frame = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new JFrame("my program");
            // The pane's menu bar is detached and installed on the host frame, which must then
            // show it with "File" as its first menu.
            JMenuBar mb = pane.getJMenuBar();
            pane.setJMenuBar(null);
            frame[0].setJMenuBar(mb);
            frame[0].getContentPane().add(pane);
            frame[0].pack();
            frame[0].setVisible(true);
        });
        try {
            assertNotNull(frame[0].getJMenuBar());
            assertEquals("File", frame[0].getJMenuBar().getMenu(0).getText());
            pane.setMol(MolImporter.importMol("c1ccccc1C(=O)O"));
            SwingUtilities.invokeAndWait(() -> { });
            // Benzoic acid has 9 heavy atoms: six ring carbons, the carboxyl carbon and two
            // oxygens.
            assertEquals(9, pane.getMol().getAtomCount());

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(buf);
            // Writes the whole bean, then reads it into a separate instance. Equal SMILES of the
            // two molecules shows the structure came back.
            out.writeObject(bean);
            out.close();
            MSketch copy = (MSketch) new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
            SwingUtilities.invokeAndWait(() -> { });
            assertEquals(pane.getMol().toFormat("smiles"), copy.getMSketchPane().getMol().toFormat("smiles"));
        } finally {
            // The frame is disposed on the event thread in `finally`, even when an assertion
            // fails.
            SwingUtilities.invokeAndWait(() -> frame[0].dispose());
        }
    }

    @Test
    public void moleculesWithoutCoordinatesAreLaidOut() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        MSketchPane pane = new MSketchPane();
        // Paracetamol SMILES carries no coordinates. Dimension 2 after the flush shows the pane
        // laid it out.
        pane.setMol(MolImporter.importMol("CC(=O)Nc1ccc(O)cc1"));
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(2, pane.getMol().getDim());
        // The string form may load later, so this polls up to 50 times (about 5 s) until the 4
        // atoms appear, flushing the event queue each time.
        pane.setMol("OCCN");
        for (int i = 0; i < 50 && pane.getMol().getAtomCount() != 4; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        Molecule m = pane.getMol();
        // A distance above 1 between atoms 0 and 3 shows the atoms were spread out rather than
        // left at one point.
        assertTrue(m.getAtom(0).getLocation().distance(m.getAtom(3).getLocation()) > 1);
    }

    @Test
    public void stateOfALargeDrawingWrittenAndReadBack() throws Exception {
        System.setProperty("user.home", tmp.getRoot().getPath());
        // a zigzag chain of 2000 carbons, drawn: its MRV is more than 64 KB
        Molecule chain = new Molecule();
        MolAtom last = null;
        for (int i = 0; i < 2000; i++) {
            MolAtom a = new MolAtom(6);
            // x advances 1.3 per atom, and `i % 2 * 0.75` evaluates as `(i % 2) * 0.75`. So y
            // alternates 0, 0.75, 0, and so on, giving the zigzag.
            a.setXY(i * 1.3, i % 2 * 0.75);
            chain.add(a);
            if (last != null) {
                chain.add(new MolBond(last, a));
            }
            last = a;
        }
        // Marks the chain as already 2D, so it is kept as drawn instead of being laid out again.
        chain.setDim(2);
        MSketch bean = new MSketch();
        bean.getMSketchPane().setMol(chain);
        SwingUtilities.invokeAndWait(() -> { });

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(buf);
        out.writeObject(bean);
        out.close();
        MSketch copy = (MSketch) new ObjectInputStream(new ByteArrayInputStream(buf.toByteArray())).readObject();
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(2000, copy.getMSketchPane().getMol().getAtomCount());
    }
}
