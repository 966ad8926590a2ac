package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The format of the atoms of the molecule (or of the selected part): the color their labels and
 * bonds are drawn in, or the default colors of the color scheme. The changes are made by
 * {@link #applyChanges()}.
 */
public class FormatMoleculePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final Object molecule;
    private final JButton colorButton = new JButton(" ");
    private final JCheckBox defaultColors = new JCheckBox("Default colors");
    private Color color;

    /**
     * Creates the panel.
     * @param panel the sketcher panel
     * @param molecule the selected part (a molecule graph), or null for the whole molecule
     * @param dialog the dialog holding the panel
     */
    public FormatMoleculePanel(SketchPanel panel, Object molecule, JDialog dialog) {
        super(new GridLayout(0, 2, 4, 4));
        this.panel = panel;
        this.molecule = molecule;
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        MoleculeGraph g = target();
        // The first atom's foreground color stands for all of them. A null color, or an empty
        // target, leaves Default colors checked.
        color = g.getAtomCount() > 0 ? g.getAtom(0).getForeground() : null;
        defaultColors.setSelected(color == null);
        // Black is only what the button shows; color stays null until one is chosen.
        colorButton.setBackground(color != null ? color : Color.black);
        colorButton.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Color", colorButton.getBackground());
            if (c != null) {
                color = c;
                colorButton.setBackground(c);
                defaultColors.setSelected(false);
            }
        });
        add(new JLabel("Atom color"));
        add(colorButton);
        add(new JLabel());
        add(defaultColors);
    }

    private MoleculeGraph target() {
        // A selection that is empty, or not a molecule graph, falls back to the whole molecule of
        // the editor.
        if (molecule instanceof MoleculeGraph && !((MoleculeGraph) molecule).isEmpty()) {
            return (MoleculeGraph) molecule;
        }
        return panel.getEditor().getMol();
    }

    /**
     * Gives the atoms the chosen color, or the default colors.
     */
    public void applyChanges() {
        // The target is looked up again here, with the same fallback as when the panel was made.
        MoleculeGraph g = target();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            // If Default colors is unchecked but no color was ever chosen, color is null and the
            // atoms still get the defaults.
            a.setForeground(defaultColors.isSelected() ? null : color);
        }
        panel.getEditor().setDocumentEdited();
        panel.repaint();
    }
}
