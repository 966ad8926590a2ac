package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.ArrayMDocSource;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ErrorDisplay;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.EventQueue;

import javax.swing.SwingUtilities;

/**
 * Shows the conformers of a molecule in a table window (<code>MolsFrame</code>), numbered from
 * the lowest energy (each conformer has its energy in the "Energy" property); the Select button
 * puts the selected conformer into the panel in place of the molecule. The conformers are those the molecule holds (its conformers
 * descriptor), else those the <code>Clean3D</code> module generates.
 */
public class ShowConformers extends MarvinModule {

    private final int index;
    private final Molecule mol;
    private final MolPanel panel;
    private final ErrorDisplay errorDisplay;

    /**
     * @param index the cell of the molecule in the panel (0 in the sketcher)
     * @param mol the molecule
     * @param panel the panel that shows it
     * @param errorDisplay where errors are shown
     */
    public ShowConformers(int index, Molecule mol, MolPanel panel, ErrorDisplay errorDisplay) {
        this.index = index;
        this.mol = mol;
        this.panel = panel;
        this.errorDisplay = errorDisplay;
    }

    /**
     * Finds the conformers (off the event thread, with the busy cursor) and shows them.
     * @param o not used
     * @return null
     */
    public Object modfunc(Object o) {
        panel.beginHourglass();
        // The calculation runs on its own thread so the event thread stays free. The hourglass
        // begun above is ended in the finally block on every path: a result, the early return, or
        // an exception.
        new Thread(() -> {
            try {
                CallbackIface clean3d = (CallbackIface) MarvinModule.load("Clean3D", null);
                final Molecule[] conformers = (Molecule[]) clean3d.callback("calcConformers", mol);
                // A null result and an empty array both mean no result. Either gives a warning
                // instead of an empty window.
                if (conformers == null || conformers.length == 0) {
                    errorDisplay.warning("No conformers were found.", null);
                    return;
                }
                // The window is built on the event thread, as Swing components must be.
                EventQueue.invokeLater(() -> show(conformers));
            } catch (RuntimeException e) {
                errorDisplay.error("Cannot calculate the conformers", e);
            } finally {
                panel.endHourglass();
            }
        }, "conformers").start();
        return null;
    }

    private void show(Molecule[] conformers) {
        // Each conformer becomes a document of its own, in the order returned, so document i is
        // shown in cell i.
        MDocument[] docs = new MDocument[conformers.length];
        for (int i = 0; i < docs.length; ++i) {
            docs[i] = new MDocument(conformers[i]);
        }
        CallbackIface view = (CallbackIface) MarvinModule.load("view.swing.MolsView", null);
        // The view is 3D and has one cell for each conformer.
        view.callback("setDim", Integer.valueOf(3));
        view.callback("setCells", Integer.valueOf(conformers.length));
        ViewPanel vp = (ViewPanel) view.callback("createViewPanel", null);
        CallbackIface frame = (CallbackIface) MarvinModule.load("view.swing.MolsFrame",
                SwingUtilities.getWindowAncestor(panel));
        frame.callback("setViewPanel", vp);
        frame.callback("setTitle", "Conformers");
        frame.callback("setSelectButton", "Select");
        frame.callback("setParent", panel);
        // The frame gets the source cell so that Select can put the chosen conformer back into
        // that cell of the panel.
        frame.callback("setSourceCell", Integer.valueOf(index));
        frame.callback("setDocSource", new ArrayMDocSource(docs));
        frame.callback("build", null);
        frame.callback("show", null);
    }
}
