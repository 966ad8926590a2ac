package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.awt.Dimension;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The R-logic dialog of the sketcher (loaded by name as a module): a row for each R-group of the
 * drawing with its occurrence (e.g. "&gt;0", "1-3"), whether its unused R atoms are hydrogens
 * (rest H) and the R-group whose occurrence it depends on (if this one then that one), as
 * {@link RgMolecule} holds them in its R-logic. The panel gives its commands through
 * {@link #callback(String, Object)}: "setSketchPanel" and "show" (the molecule).
 */
public class RlogicDialog extends AbstractDialog implements CallbackIface {
    private static final long serialVersionUID = 1L;

    private static final String NONE = "none";
    private static final String[] COLUMNS = {"R-group", "Occurrence", "Rest H", "If it occurs, then"};

    private SketchPanel panel;
    private RgMolecule rgmol;
    private DefaultTableModel model;
    private JTable table;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public RlogicDialog(SketchPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel), "R-logic", false);
        this.panel = panel;
    }

    /**
     * Unknown commands are ignored. The result is always null.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (name.equals("show")) {
            show((Molecule) arg);
        }
        return null;
    }

    private void show(Molecule mol) {
        // Anything that is not an RgMolecule, including null, counts as having no R-groups.
        rgmol = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        if (rgmol == null || rgmol.getRgroupCount() == 0) {
            JOptionPane.showMessageDialog(panel, "The structure has no R-group definitions.", getTitle(),
                                          JOptionPane.INFORMATION_MESSAGE);
            // Closes instead of opening, so the panel also forgets this dialog.
            close();
            return;
        }
        // rgmol must be set before the content panel is built, because buildContentPanel reads it.
        open();
    }

    protected JComponent buildContentPanel() {
        int n = rgmol.getRgroupCount();
        // The choices for the dependency column: "none" first, then every R-group, including the
        // row's own.
        String[] ids = new String[n + 1];
        ids[0] = NONE;
        Object[][] rows = new Object[n][];
        for (int i = 0; i < n; i++) {
            int rlogic = rgmol.getRlogic(i);
            // The dependency id is read only when its flag is set. 0 means no dependency and is
            // shown as "none".
            int dep = (rlogic & RgMolecule.RG_ID2_FLAG) != 0 ? (rlogic & RgMolecule.RG_ID2_MASK) >> RgMolecule.RG_ID2_OFF : 0;
            ids[i + 1] = "R" + rgmol.getRgroupId(i);
            rows[i] = new Object[] {"R" + rgmol.getRgroupId(i), rgmol.getRlogicRange(i),
                                    (rlogic & RgMolecule.RG_RESTH) != 0, dep > 0 ? "R" + dep : NONE};
        }
        model = new DefaultTableModel(rows, COLUMNS) {
            private static final long serialVersionUID = 1L;

            public Class<?> getColumnClass(int c) {
                // Boolean makes the table show and edit "Rest H" as a check box.
                return c == 2 ? Boolean.class : String.class;
            }

            public boolean isCellEditable(int r, int c) {
                // Only the R-group name in column 0 is read-only.
                return c > 0;
            }
        };
        table = new JTable(model);
        table.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox(ids)));
        // About 20 pixels per row plus 4; for example, 3 R-groups give a 64-pixel view.
        table.setPreferredScrollableViewportSize(new Dimension(400, 20 * n + 4));
        return new JScrollPane(table);
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Sets the R-logic of the R-groups if every occurrence can be read; else tells which cannot
     * and stays open.
     */
    public void doOk() {
        // Commits a cell still being edited, so its value is in the model before it is read.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        int n = model.getRowCount();
        String[] ranges = new String[n];
        // Every occurrence is checked before any R-logic is changed, so one unreadable range
        // leaves the molecule untouched and the dialog open.
        for (int i = 0; i < n; i++) {
            try {
                ranges[i] = rgmol.checkRlogicRange(rgmol.getRgroupId(i), (String) model.getValueAt(i, 1));
            } catch (IllegalArgumentException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        for (int i = 0; i < n; i++) {
            String dep = (String) model.getValueAt(i, 3);
            // The R-logic starts from the group's own id. The rest H and dependency bits are added
            // on top of it.
            int rlogic = rgmol.getRgroupId(i);
            if (Boolean.TRUE.equals(model.getValueAt(i, 2))) {
                rlogic |= RgMolecule.RG_RESTH;
            }
            if (!NONE.equals(dep)) {
                // substring(1) drops the "R" put in front of the dependency id when the row was
                // built.
                rlogic |= RgMolecule.RG_ID2_FLAG | (Integer.parseInt(dep.substring(1)) << RgMolecule.RG_ID2_OFF);
            }
            rgmol.setRlogic(i, rlogic);
            rgmol.setRlogicRange(i, ranges[i]);
        }
        MolEditor ed = panel.getEditor();
        // The document is marked edited, then historize runs after all rows are set, so the whole
        // change is one undo step.
        ed.setDocumentEdited();
        ed.historize();
        panel.repaint();
        close();
    }

    /**
     * Closes the dialog; the panel forgets it.
     */
    public void close() {
        super.close();
        // The panel is told only after the dialog itself has closed.
        panel.closeRlogicDialog(this);
    }
}
