package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The S-group dialog of the sketcher (loaded by name as a module): creates an S-group of the
 * selected atoms with its type, label and, for polymers, the connectivity of the repeating
 * units; or edits the label and connectivity of an existing group. The panel gives its commands
 * through {@link #callback(String, Object)}: "setSketchPanel", "groupType" (the type chosen
 * first), "mode" ("create"), "show" (the molecule) and "edit" (the group).
 */
public class GroupCreationDialog extends AbstractDialog implements CallbackIface {
    private static final long serialVersionUID = 1L;

    /** The S-group types offered, by their codes; data groups are attached with Attach Data. */
    private static final int[] TYPES = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 15};
    /**
     * Parallel to TYPES: the same order and length, with name i standing for TYPES[i].
     */
    private static final String[] TYPE_NAMES = {
        "Superatom (abbreviation)", "Multiple group", "SRU polymer", "Monomer", "Mer",
        "Copolymer", "Crosslink", "Modification", "Mixture", "Formulation", "Any polymer",
        "Generic", "Component", "Graft"
    };
    /**
     * The index in this list is the connectivity value stored in the group.
     */
    private static final String[] CONNECTIVITIES = {"either unknown", "head-to-head", "head-to-tail"};

    private SketchPanel panel;
    private int groupType;
    private Sgroup edited;
    private JComboBox typeBox;
    private JTextField labelField;
    private JComboBox connectivityBox;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public GroupCreationDialog(SketchPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel), "S-group");
        this.panel = panel;
    }

    public Object callback(String name, Object arg) {
        if (name.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (name.equals("groupType")) {
            // The argument must be a non-null Integer, since it is unboxed here.
            groupType = (Integer) arg;
        } else if (name.equals("mode")) {
            // Clears an edited group, so the next opening creates a new one.
            edited = null;
        } else if (name.equals("show")) {
            showForSelection();
        } else if (name.equals("edit")) {
            edited = (Sgroup) arg;
            // When editing, the type comes from the group and cannot be changed; the box is
            // disabled.
            groupType = edited.getType();
            setTitle("Edit S-group");
            open();
        }
        return null;
    }

    private void showForSelection() {
        // With no atoms selected, only a message is shown and the dialog stays closed.
        if (panel.getEditor().getSelectionMolecule().getAtomCount() == 0) {
            JOptionPane.showMessageDialog(panel, "Select the atoms of the group first.", "S-group",
                                          JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        edited = null;
        setTitle("Create S-group");
        open();
    }

    protected JComponent buildContentPanel() {
        JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));
        typeBox = new JComboBox(TYPE_NAMES);
        // A type that is not in TYPES, such as 10 or 14, preselects the first entry (superatom).
        typeBox.setSelectedIndex(Math.max(0, indexOfType(groupType)));
        typeBox.setEnabled(edited == null);
        labelField = new JTextField(edited != null && edited.getSubscript() != null
                                    ? edited.getSubscript() : defaultLabel(groupType), 10);
        connectivityBox = new JComboBox(CONNECTIVITIES);
        // New groups default to head-to-tail. An edited group's connectivity must be 0 to 2, or
        // setSelectedIndex throws IllegalArgumentException.
        connectivityBox.setSelectedIndex(edited != null ? edited.getConnectivity() : 2);
        connectivityBox.setEnabled(isPolymer(groupType));
        typeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int t = TYPES[typeBox.getSelectedIndex()];
                // Changing the type replaces whatever label was typed with the new type's default.
                labelField.setText(defaultLabel(t));
                connectivityBox.setEnabled(isPolymer(t));
            }
        });
        p.add(new JLabel("Type:"));
        p.add(typeBox);
        p.add(new JLabel("Label:"));
        p.add(labelField);
        p.add(new JLabel("Repeat pattern:"));
        p.add(connectivityBox);
        return p;
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    private static int indexOfType(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return i;
            }
        }
        return -1;
    }

    private static String defaultLabel(int type) {
        // Examples: a multiple group gets "2", polymer types get "n", and all others get an empty
        // label.
        return type == 1 ? "2" : isPolymer(type) ? "n" : "";
    }

    /** The repeating unit types: SRU, copolymer, crosslink, modification, any polymer, graft. */
    private static boolean isPolymer(int type) {
        return type == 2 || type == 5 || type == 6 || type == 7 || type == 11 || type == 15;
    }

    /**
     * Creates the group of the selection, or changes the edited group, as one undo step.
     */
    public void apply() {
        MolEditor ed = panel.getEditor();
        String label = labelField.getText().trim();
        Sgroup sg = edited;
        if (sg == null) {
            int type = TYPES[typeBox.getSelectedIndex()];
            // Superatoms and multiple groups need a label. Without one, nothing is created and no
            // history step is recorded.
            if ((type == 0 || type == 1) && label.length() == 0) {
                return;
            }
            Molecule mol = ed.getMol();
            sg = create(mol, type, ed.getSelectionMolecule(), label);
            mol.addSgroup(sg, true);
            ed.unselect();
            // A new superatom is contracted to its label right away.
            if (type == 0) {
                ((SuperatomSgroup) sg).contract(0);
            }
        } else {
            // A label left empty removes the subscript (null) rather than storing "".
            sg.setSubscript(label.length() > 0 ? label : null);
        }
        // Applies to new and edited repeating units alike, with the combo index as the value.
        if (sg instanceof RepeatingUnitSgroup) {
            sg.setConnectivity(connectivityBox.getSelectedIndex());
        }
        ed.setDocumentEdited();
        // Recorded once, after every change, so creating or editing is a single undo step.
        ed.historize();
        panel.repaint();
    }

    private static Sgroup create(Molecule mol, int type, SelectionMolecule sel, String label) {
        Sgroup sg;
        if (type == 0) {
            sg = new SuperatomSgroup(mol);
        } else if (type == 1) {
            // the selection is the repeating unit, drawn once with the multiplier
            sg = new MultipleSgroup(mol, false);
        } else if (isPolymer(type)) {
            sg = new RepeatingUnitSgroup(mol, type);
        } else {
            sg = new Sgroup(mol, type);
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            MolAtom a = sel.getAtom(i);
            sg.add(a);
            // In a multiple group each selected atom is also marked as a repeating unit atom, so
            // the selection is the unit.
            if (sg instanceof MultipleSgroup) {
                ((MultipleSgroup) sg).setRepeatingUnitAtom(a, true);
            }
        }
        sg.setSubscript(label.length() > 0 ? label : null);
        return sg;
    }

    /**
     * Closes the dialog; the panel forgets the window and updates its controls.
     */
    public void close() {
        super.close();
        // Called after the dialog itself is closed.
        panel.closeGroupCreationDialog(this);
    }
}
