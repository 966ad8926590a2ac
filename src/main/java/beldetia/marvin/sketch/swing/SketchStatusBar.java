package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.CommonStatusBar;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent;
import beldetia.struc.Molecule;
import beldetia.struc.PageSettings;

import javax.swing.JLabel;

/**
 * The status bar of the sketcher: the number of atoms and bonds, whether the drawing is saved,
 * the page navigation of a multipage document, and, while structures are checked
 * automatically, the problems the structure checker finds in the drawing.
 */
public class SketchStatusBar extends CommonStatusBar {
    private static final long serialVersionUID = 1L;

    private final SketchPanel panel;
    private final JLabel countLabel = new JLabel();
    private CheckerStatusbarComponent checker;
    private Molecule checkedMol;
    /**
     * The molecule and its change counter at the last check. The check runs again only when either
     * of them differs, and a null molecule makes the first check run.
     */
    private int checkedChange = -1;

    /**
     * Creates the status bar of a panel.
     * @param panel the sketcher panel
     * @param module the GUI module giving the page actions
     */
    public SketchStatusBar(SketchPanel panel, SketchGUIModule module) {
        super(module);
        this.panel = panel;
        leftPanel.add(countLabel);
    }

    /**
     * Brings the bar up to date with the drawing: the counts, the pages, and the structure check
     * of a changed drawing when checking is automatic.
     */
    public void update() {
        MolEditor ed = panel.getEditor();
        Molecule mol = ed.getMol();
        countLabel.setText(mol.getAtomCount() + " atoms, " + mol.getBondCount() + " bonds"
                           + (ed.isModified() ? " (modified)" : ""));
        PageSettings ps = ed.getDocument().getPageSettings();
        if (ed.isMultipageEnabled()) {
            // The page count is the size of the page grid. For example, 2 columns by 3 rows gives
            // 6 pages.
            setPages(ps.getSelectedPage(), ps.getColumnCount() * ps.getRowCount());
        } else {
            setPages(0, 0);
        }
        // Any dimension other than 3 shows as 2D.
        setDim(mol.getDim() == 3 ? 3 : 2);
        if (panel.isAutoCheckStructure()) {
            // The checker component is made and added only on first use. Revalidating lays the bar
            // out again with it.
            if (checker == null) {
                checker = new CheckerStatusbarComponent(panel.getUserSettings());
                leftPanel.add(checker);
                revalidate();
            }
            checker.setVisible(true);
            // Skipped while the drawing is the same molecule with the same change count, so
            // repeated updates don't check again.
            if (mol != checkedMol || mol.getGrinvCC() != checkedChange) {
                checkedMol = mol;
                checkedChange = mol.getGrinvCC();
                checker.check(mol);
            }
        } else if (checker != null) {
            checker.setVisible(false);
            // Forgetting the molecule makes the check run again when automatic checking is turned
            // back on.
            checkedMol = null;
        }
    }
}
