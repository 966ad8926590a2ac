package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.io.formats.mdl.MolfileUtil;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The generic atoms dialog of the sketcher: the query atoms A (any atom) and Q (any heteroatom)
 * and the generic groups (pseudo atoms such as ALK, ARY, CYC); the one pressed becomes the atom
 * the sketcher puts in.
 */
public class GenericsDialog extends AbstractDialog {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public GenericsDialog(SketchPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel), "Generic Atoms", false);
        this.panel = panel;
    }

    protected JComponent buildContentPanel() {
        // Eight buttons a row; the number of rows grows with the list of generic names.
        JPanel p = new JPanel(new GridLayout(0, 8, 2, 2));
        p.add(button("A", new MolAtom(MolAtom.ANY)));
        p.add(button("Q", new MolAtom(MolAtom.HETERO)));
        // One pseudo atom button for each generic name, labeled with that name.
        for (String name : MolfileUtil.getSpecBeilsteinGenerics()) {
            MolAtom a = new MolAtom(MolAtom.PSEUDO);
            a.setAliasstr(name);
            p.add(button(name, a));
        }
        return p;
    }

    private JButton button(String name, final MolAtom atom) {
        JButton b = new JButton(name);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each press gets a fresh copy, so the button's template atom is never put into a
                // drawing and can be reused.
                choose(atom.cloneAtom());
            }
        });
        return b;
    }

    /**
     * Makes an atom the one the sketcher puts in.
     * @param atom the generic atom
     */
    private void choose(MolAtom atom) {
        // The atom is wrapped as a one-atom molecule, which the new sketch mode puts in.
        panel.setSketchMode(panel.getEditor().createSM(new Molecule(null, atom), true, panel),
                            false, false, true, false);
        // Focus goes back to the canvas so the chosen atom can be placed at once.
        panel.changeFocus2Canvas();
    }

    protected JComponent buildButtonBar() {
        return buildCloseButtonBar();
    }
}
