package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.AttachDataDialog;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.GridLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The attach data dialog of the sketcher: the name, value, units and context of data attached
 * as a data S-group to the pointed S-group, the selected atoms or, without a selection, the
 * whole molecule; or the same of an existing data S-group being edited.
 */
public class AttachDataDialogImpl extends AttachDataDialog {
    private static final long serialVersionUID = 1L;

    private static final String[] CONTEXTS = {
        "Atom", "Bond", "Single Bond", "Double Bond", "Fragment", "Group (Selection)"
    };

    private final SketchPanel panel;
    private DataSgroup edited;
    private Object selection;
    private int action;
    private JTextField nameField;
    private JTextField valueField;
    private JTextField unitsField;
    private JComboBox contextBox;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public AttachDataDialogImpl(SketchPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel), "Attach Data");
        this.panel = panel;
    }

    /**
     * A non-null group switches to editing it, and the title becomes "Edit Data". It must be set
     * before the content is built, because the fields are filled from it.
     */
    public void setDataSgroup(DataSgroup sg) {
        edited = sg;
        if (sg != null) {
            setTitle("Edit Data");
        }
    }

    public void setSelection(Object sel) {
        selection = sel;
    }

    /**
     * Sets how the data is stored: 13 edits the data S-group set, 12 replaces the value of data
     * of the same name on the same atoms (or attaches it), 32 always attaches new data.
     * @param action the editor action
     */
    public void setEditorAction(int action) {
        this.action = action;
    }

    protected JComponent buildContentPanel() {
        JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));
        // An edited group fills the fields. Missing units show as an empty field.
        nameField = new JTextField(edited != null ? edited.getFieldName() : "", 16);
        valueField = new JTextField(edited != null ? edited.getData() : "", 16);
        unitsField = new JTextField(edited != null && edited.getUnits() != null ? edited.getUnits() : "", 16);
        contextBox = new JComboBox(CONTEXTS);
        // Without an edited group, the context is "Group (Selection)" for a pointed S-group or a
        // selection, else "Fragment".
        String context = edited != null ? edited.getContext()
                : selection instanceof Sgroup || panel.getEditor().hasSelection() ? CONTEXTS[5] : CONTEXTS[4];
        // A null context falls back to "Fragment". A string not in CONTEXTS leaves "Atom", the
        // first item, selected, because this combo box is not editable.
        contextBox.setSelectedItem(context != null ? context : CONTEXTS[4]);
        p.add(new JLabel("Name:"));
        p.add(nameField);
        p.add(new JLabel("Value:"));
        p.add(valueField);
        p.add(new JLabel("Units:"));
        p.add(unitsField);
        p.add(new JLabel("Context:"));
        p.add(contextBox);
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Stores the data as one undo step.
     */
    public void apply() {
        String name = nameField.getText().trim();
        // A blank name stores nothing.
        if (name.length() == 0) {
            return;
        }
        MolEditor ed = panel.getEditor();
        Molecule mol = ed.getMol();
        DataSgroup sg = edited;
        if (sg == null) {
            MolAtom[] atoms = targetAtoms(ed);
            // Only action 12 reuses data of the same name on exactly the same atoms. Any other
            // action attaches a new group.
            sg = action == 12 ? findData(mol, name, atoms) : null;
            if (sg == null) {
                sg = new DataSgroup(mol);
                for (MolAtom a : atoms) {
                    sg.add(a);
                }
                placeLabel(sg, atoms);
                if (selection instanceof Sgroup) {
                    ((Sgroup) selection).addChildSgroup(sg);
                }
                // The label position and parent are set before the group is added to the molecule.
                mol.addSgroup(sg, true);
            }
        }
        sg.setFieldName(name);
        // The value is stored untrimmed. Units are trimmed, and blank units are stored as null.
        sg.setData(valueField.getText());
        String units = unitsField.getText().trim();
        sg.setUnits(units.length() > 0 ? units : null);
        // The context is stored as its index in CONTEXTS, e.g. 4 for "Fragment".
        sg.setContext(contextBox.getSelectedIndex());
        ed.setDocumentEdited();
        // Called after all fields are set, so attaching and filling the data are one undo step.
        ed.historize();
        panel.repaint();
    }

    /** The atoms of the pointed S-group, else the selected atoms, else all atoms. */
    private MolAtom[] targetAtoms(MolEditor ed) {
        if (selection instanceof Sgroup) {
            return ((Sgroup) selection).getAtomArray();
        }
        // With no selection, every atom of the molecule is taken. An empty molecule gives an empty
        // array.
        MoleculeGraph g = ed.hasSelection() ? ed.getSelectionMolecule() : ed.getMol();
        MolAtom[] atoms = new MolAtom[g.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            atoms[i] = g.getAtom(i);
        }
        return atoms;
    }

    private static DataSgroup findData(Molecule mol, String name, MolAtom[] atoms) {
        // Atoms are compared as sets, so order and duplicates do not matter. The first matching
        // data group is returned.
        Set<MolAtom> set = new HashSet<MolAtom>(Arrays.asList(atoms));
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup g = mol.getSgroup(i);
            if (g instanceof DataSgroup && name.equals(((DataSgroup) g).getFieldName())
                    && set.equals(new HashSet<MolAtom>(Arrays.asList(g.getAtomArray())))) {
                return (DataSgroup) g;
            }
        }
        return null;
    }

    /** The value is shown below the right end of the atoms. */
    private static void placeLabel(DataSgroup sg, MolAtom[] atoms) {
        // x is the largest atom x and y the smallest atom y; for example, atoms at (1, 2) and (3,
        // 1) put the label at (3.5, 0.5). With no atoms it goes to (0.5, -0.5).
        double x = 0, y = 0;
        for (int i = 0; i < atoms.length; i++) {
            x = i == 0 ? atoms[i].getX() : Math.max(x, atoms[i].getX());
            y = i == 0 ? atoms[i].getY() : Math.min(y, atoms[i].getY());
        }
        sg.setAbsoluteXY(x + 0.5, y - 0.5);
    }

    /**
     * Closes the dialog; the panel forgets it and updates its controls.
     */
    public void close() {
        super.close();
        panel.closeAttachDataDialog(this);
    }
}
