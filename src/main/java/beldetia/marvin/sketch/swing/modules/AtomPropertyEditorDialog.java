/*
 * Shows and applies the properties of one atom. The panel passes the panel and the atom through
 * callback and then asks it to show. buildContentPanel fills the fields from the atom, and apply
 * writes them back through the MolEditor. The atom must still be in the editor's molecule when
 * applied, or apply does nothing.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The atom properties dialog of the sketcher (loaded by name as a module): the element, charge,
 * mass number, radical, map number and alias of an atom. The panel gives its commands through
 * {@link #callback(String, Object)}: "setSketchPanel", "setAtom" and "show".
 */
public class AtomPropertyEditorDialog extends AbstractDialog implements CallbackIface {
    private static final long serialVersionUID = 1L;

    /**
     * The radical count is used as the index into these entries and the selected index is written
     * back, so the order fixes the count.
     */
    private static final String[] RADICALS = {"none", "monovalent", "divalent", "trivalent"};

    private SketchPanel panel;
    private MolAtom atom;
    private JTextField symbol;
    private JSpinner charge;
    private JSpinner massno;
    private JComboBox radical;
    private JSpinner map;
    private JTextField alias;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public AtomPropertyEditorDialog(SketchPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel), "Atom Properties");
        this.panel = panel;
    }

    public Object callback(String name, Object arg) {
        if (name.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (name.equals("setAtom")) {
            atom = (MolAtom) arg;
        } else if (name.equals("show") && atom != null) {
            open();
        }
        return null;
    }

    protected JComponent buildContentPanel() {
        symbol = new JTextField(atom.getSymbol(), 6);
        // Each model starts at the atom's value, which must lie in its range (charge -20 to 20,
        // mass 0 to 400, map 0 to 9999), or SpinnerNumberModel throws IllegalArgumentException.
        charge = new JSpinner(new SpinnerNumberModel(atom.getCharge(), -20, 20, 1));
        massno = new JSpinner(new SpinnerNumberModel(atom.getMassno(), 0, 400, 1));
        radical = new JComboBox(RADICALS);
        radical.setSelectedIndex(atom.getRadicalCount());
        map = new JSpinner(new SpinnerNumberModel(atom.getAtomMap(), 0, 9999, 1));
        alias = new JTextField(atom.getAliasstr() != null ? atom.getAliasstr() : "", 6);
        JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));
        add(p, "Element:", symbol);
        add(p, "Charge:", charge);
        add(p, "Mass number:", massno);
        add(p, "Radical:", radical);
        add(p, "Map number:", map);
        add(p, "Alias:", alias);
        return p;
    }

    private static void add(JPanel p, String label, JComponent c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private static int value(JSpinner s) {
        return ((Number) s.getValue()).intValue();
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Changes the atom through the editor, as one undo step; an unknown element symbol leaves
     * the element.
     */
    public void apply() {
        MolEditor ed = panel.getEditor();
        // A negative index means the editor's molecule no longer holds the atom.
        int ix = ed.indexOf(atom);
        if (ix < 0) {
            return;
        }
        // With recording off, the edits below add no undo steps of their own; the previous state
        // is restored in finally even if an edit throws, and the one historize call after it makes
        // the whole change a single undo step.
        boolean historize = ed.setHistorizeEnabled(false);
        try {
            int z = MolAtom.numOf(symbol.getText().trim());
            if (z > 0 && z != atom.getAtno()) {
                ed.abEdit(20, ix, z);
            }
            ed.abEdit(22, ix, value(charge));
            ed.abEdit(21, ix, value(massno));
            ed.abEdit(26, ix, value(map));
            // Radical and alias are set on the atom directly, not through abEdit; a blank alias is
            // stored as null.
            atom.setRadical(radical.getSelectedIndex());
            String a = alias.getText().trim();
            atom.setAliasstr(a.length() > 0 ? a : null);
        } finally {
            ed.setHistorizeEnabled(historize);
        }
        ed.historize();
        panel.repaint();
    }
}
