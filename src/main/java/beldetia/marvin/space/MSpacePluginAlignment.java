package beldetia.marvin.space;

import beldetia.marvin.space.gui.JMSpacePopupMenu;
import beldetia.marvin.space.gui.JMSpaceToolBarForAlignmentPlugin;
import beldetia.marvin.space.gui.MSpaceDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.SwingUtilities;

/**
 * The 3D result window of the alignment plugin: the aligned molecules (each fragment of the
 * result a component named by its IUPAC name) with the reduced tool bar that shows their volume
 * Tanimoto. Commands: "setVolumeTanimoto" (Double), "setMolecule" (the aligned molecules as
 * fragments of one molecule), "setParent" (the component the window belongs to) and
 * "getMSpaceDialog" (makes the window).
 */
public class MSpacePluginAlignment implements CallbackIface {

    private double tanimoto = 0;
    private Molecule molecule = null;
    private Component parent = null;

    /**
     * Runs a command.
     * @param key the command
     * @param value its argument
     * @return the window for "getMSpaceDialog", an exception if it can't be made, otherwise null
     */
    public Object callback(String key, Object value) {
        if (key.equals("setVolumeTanimoto")) {
            tanimoto = ((Number) value).doubleValue();
        } else if (key.equals("setMolecule")) {
            molecule = (Molecule) value;
        } else if (key.equals("setParent")) {
            parent = (Component) value;
        } else if (key.equals("getMSpaceDialog")) {
            try {
                return getMSpaceDialog();
            } catch (Exception ex) {
                // The error is returned, not thrown, because callback returns Object. A caller of
                // "getMSpaceDialog" must check the result for an Exception before casting it to a
                // dialog.
                return ex;
            }
        }
        return null;
    }

    private MSpaceDialog getMSpaceDialog() throws Exception {
        // Without a parent, or with no Frame above it, the dialog gets a null owner.
        Frame owner = parent != null ? (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent) : null;
        MSpaceDialog dialog = new MSpaceDialog(owner, "Alignment");
        MSpaceEasy mspace = new MSpaceEasy(true, false, null);
        GraphicScene scene = mspace.getGraphicScene();
        dialog.getContentPane().setLayout(new BorderLayout());
        mspace.addCanvas(dialog.getContentPane());
        dialog.getContentPane().add(new JMSpaceToolBarForAlignmentPlugin(scene, tanimoto), BorderLayout.NORTH);
        scene.getEventHandler().setPopupMenu(new JMSpacePopupMenu(scene));
        if (molecule != null) {
            // The clone keeps the renaming below off the caller's molecule. Each fragment then
            // becomes a component of its own.
            Molecule[] frags = molecule.cloneMolecule().convertToFrags();
            for (int i = 0; i < frags.length; ++i) {
                frags[i].setName(name(frags[i], i + 1));
                // The flag is true only with the last fragment.
                mspace.addMoleculeWithoutChange(frags[i], i == frags.length - 1);
            }
        }
        mspace.setSize(500, 400);
        dialog.pack();
        return dialog;
    }

    /** The IUPAC name of a molecule, or "Molecule i" if it has none. */
    private static String name(Molecule m, int i) {
        try {
            String n = m.toFormat("name");
            // A null or blank name falls back to a 1-based number, so the third fragment becomes
            // "Molecule 3".
            return n != null && n.trim().length() > 0 ? n.trim() : "Molecule " + i;
        } catch (Exception ex) {
            return "Molecule " + i;
        }
    }
}
