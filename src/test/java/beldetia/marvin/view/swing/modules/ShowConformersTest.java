/*
 * Gives 3D ethanol two stored conformers, shows it in a one-cell viewer pane and starts conformer
 * selection on that cell. The test then looks through the open windows for the dialog titled
 * Conformers, selects its second cell and clicks its button. Afterwards the viewer's molecule must
 * carry the second conformer's coordinates. All Swing calls go through invokeAndWait, while the
 * test thread sleeps and polls for the dialog to open and to close.
 */
package beldetia.marvin.view.swing.modules;

import static org.junit.Assert.assertEquals;

import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * Select Conformer of the viewer shows the conformers a molecule holds, and the one selected
 * takes the place of the molecule.
 */
public class ShowConformersTest {

    @Test
    public void theSelectedConformerReplacesTheMolecule() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // CCO yields three atoms, indexed 0 and 1 for the carbons and 2 for the oxygen, and
        // clean(3, ...) gives them 3D coordinates.
        Molecule m = MolImporter.importMol("CCO");
        m.clean(3, null);
        // c[k][i] holds the x, y, z of atom i in conformer k; conformer 1 negates x and adds one
        // to z, so the two conformers differ.
        double[][][] c = new double[2][3][];
        for (int i = 0; i < 3; ++i) {
            c[0][i] = new double[] {m.getAtom(i).getX(), m.getAtom(i).getY(), m.getAtom(i).getZ()};
            c[1][i] = new double[] {-c[0][i][0], c[0][i][1], c[0][i][2] + 1};
        }
        ConformersDescriptor.createAndStoreConformersDescriptor(m, c, new double[] {1, 2});
        final MViewPane[] pane = new MViewPane[1];
        SwingUtilities.invokeAndWait(() -> {
            pane[0] = new MViewPane();
            pane[0].setParams("rows=1\ncols=1\n");
        });
        final ViewPanel vp = (ViewPanel) pane[0].getMolPanel();
        SwingUtilities.invokeAndWait(() -> {
            vp.setM(0, m);
            vp.setSelectedCellIndex(0);
            vp.doClean3dSelConf();
        });
        JDialog frame = null;
        // Polls up to 100 times, 100 ms apart, checking every window for a showing JDialog with
        // the title Conformers.
        for (int i = 0; i < 100 && frame == null; ++i) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog && "Conformers".equals(((JDialog) w).getTitle())) {
                    frame = (JDialog) w;
                }
            }
        }
        // The dialog's content pane uses BorderLayout, with the conformer viewer in the center and
        // the select button in the south.
        final ViewPanel conformers = (ViewPanel) ((BorderLayout) frame.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.CENTER);
        assertEquals(2, conformers.getCellCount());
        final JButton select = (JButton) ((BorderLayout) frame.getContentPane().getLayout())
                .getLayoutComponent(BorderLayout.SOUTH);
        Thread.sleep(500);
        SwingUtilities.invokeAndWait(() -> {
            conformers.setSelectedCellIndex(1);
            select.doClick();
        });
        // Waits up to five seconds for the dialog to close, then 300 ms more, before reading the
        // molecule.
        for (int i = 0; i < 50 && frame.isShowing(); ++i) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        Molecule shown = vp.getDocument(0).getPrimaryMolecule();
        // Atom 2 is the oxygen; its x and z must equal conformer 1's mirrored and raised values.
        assertEquals(c[1][2][0], shown.getAtom(2).getX(), 1e-4);
        assertEquals(c[1][2][2], shown.getAtom(2).getZ(), 1e-4);
        pane[0].exit();
    }
}
