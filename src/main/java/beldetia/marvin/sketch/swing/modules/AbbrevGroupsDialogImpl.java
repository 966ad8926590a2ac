package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.AbbrevGroupsDialog;
import beldetia.marvin.sketch.swing.SketchPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The abbreviated groups dialog of the sketcher: the names of the groups; the one chosen (OK or
 * a double click) becomes the group the sketcher puts in.
 */
public class AbbrevGroupsDialogImpl extends AbbrevGroupsDialog {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private String[] names = new String[0];
    private JList list;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public AbbrevGroupsDialogImpl(SketchPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel), "Abbreviated Groups");
        this.panel = panel;
    }

    public void setNames(String[] names) {
        // Copied, so later changes to the caller's array don't reach the dialog. Null gives an
        // empty list.
        this.names = names != null ? names.clone() : new String[0];
    }

    protected JComponent buildContentPanel() {
        // The list holds the names given before the content is built. Later setNames calls don't
        // change it.
        list = new JList(names);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(12);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double click acts as OK, but only when a name is selected.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    doOk();
                }
            }
        });
        return new JScrollPane(list);
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * The chosen group goes to the pointer, to be put in by a click.
     */
    public void apply() {
        // When nothing is chosen, the sketcher stays as it was.
        if (list.getSelectedValue() != null) {
            panel.selectAbbrevGroup((String) list.getSelectedValue());
        }
    }
}
