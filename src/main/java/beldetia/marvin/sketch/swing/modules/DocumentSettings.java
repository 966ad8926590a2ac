/*
 * Edits the page layout of a sketcher's document through a dialog. The panel, document and canvas
 * arrive through callback, and "show" opens the dialog. buildContentPanel dereferences document,
 * so "setDocument" must come before the content is built. apply dereferences canvas, so
 * "setSketchCanvas" must come before apply runs. Values that PageSettings stores as negatives are
 * negated when they are read into the spinners and again when they are written back.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * The document settings dialog of the sketcher (loaded by name as a module): the multipage
 * layout of the document, its pages in rows and columns, their size and margins (in the units of
 * the drawing). The panel gives its commands through {@link #callback(String, Object)}:
 * "setDocument", "setSketchPanel", "setSketchCanvas" and "show".
 */
public class DocumentSettings extends AbstractDialog implements CallbackIface {
    private static final long serialVersionUID = 1L;

    /**
     * Set by the constructor and replaced by "setSketchPanel"; apply uses it for the editor, page
     * centring and the status bar.
     */
    private SketchPanel panel;
    private SketchCanvas canvas;
    private MDocument document;
    private JCheckBox multipage;
    private JSpinner columns;
    private JSpinner rows;
    private JSpinner width;
    private JSpinner height;
    /**
     * Order is left, right, top, bottom; buildContentPanel and apply both rely on indexes 0 to 3.
     */
    private JSpinner[] margins;

    /**
     * Creates the dialog of a sketcher.
     * @param panel the sketcher panel
     */
    public DocumentSettings(SketchPanel panel) {
        super(SwingUtilities.getWindowAncestor(panel), "Document Settings");
        this.panel = panel;
    }

    public Object callback(String name, Object arg) {
        if (name.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (name.equals("setSketchPanel")) {
            panel = (SketchPanel) arg;
        } else if (name.equals("setSketchCanvas")) {
            canvas = (SketchCanvas) arg;
        } else if (name.equals("show")) {
            open();
        }
        return null;
    }

    protected JComponent buildContentPanel() {
        PageSettings ps = document.getPageSettings();
        multipage = new JCheckBox("Multipage document", ps.isEnabled());
        // SpinnerNumberModel throws IllegalArgumentException if the stored count lies outside 1 to
        // 100.
        columns = new JSpinner(new SpinnerNumberModel(ps.getColumnCount(), 1, 100, 1));
        rows = new JSpinner(new SpinnerNumberModel(ps.getRowCount(), 1, 100, 1));
        width = length(ps.getWidth());
        // A stored height of -297.0 is shown as 297.0; a positive stored height would fall below
        // the spinner's minimum of 0 and make the model throw.
        height = length(-ps.getHeight());
        // heights, top and bottom margins are stored negative
        margins = new JSpinner[] {length(ps.getLeftMargin()), length(ps.getRightMargin()),
                                  length(-ps.getTopMargin()), length(-ps.getBottomMargin())};
        // Two columns pair each label with its field; the empty label after the checkbox fills the
        // second cell so the later rows stay aligned.
        JPanel p = new JPanel(new GridLayout(0, 2, 8, 4));
        p.add(multipage);
        p.add(new JLabel());
        add(p, "Columns:", columns);
        add(p, "Rows:", rows);
        add(p, "Page width:", width);
        add(p, "Page height:", height);
        add(p, "Left margin:", margins[0]);
        add(p, "Right margin:", margins[1]);
        add(p, "Top margin:", margins[2]);
        add(p, "Bottom margin:", margins[3]);
        return p;
    }

    /**
     * Range 0 to 10000 in steps of 1; a starting value outside this range makes the model throw.
     */
    private static JSpinner length(double v) {
        return new JSpinner(new SpinnerNumberModel(v, 0.0, 10000.0, 1.0));
    }

    private static void add(JPanel p, String label, JComponent c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private static double value(JSpinner s) {
        return ((Number) s.getValue()).doubleValue();
    }

    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * Gives the document the settings and shows its selected page.
     */
    public void apply() {
        // The edits go to a clone, which setPageSettings then gives to the document, so the
        // current settings object is not changed field by field.
        PageSettings ps = (PageSettings) document.getPageSettings().clone();
        ps.setEnabled(multipage.isSelected());
        ps.setColumnCount(((Number) columns.getValue()).intValue());
        ps.setRowCount(((Number) rows.getValue()).intValue());
        ps.setWidth(value(width));
        ps.setHeight(-value(height));
        ps.setLeftMargin(value(margins[0]));
        ps.setRightMargin(value(margins[1]));
        ps.setTopMargin(-value(margins[2]));
        ps.setBottomMargin(-value(margins[3]));
        // Guards against a selection that no longer exists. For example, 2 columns by 3 rows gives
        // 6 pages (0 to 5), so a selected page of 7 is reset to 0.
        if (ps.getSelectedPage() >= ps.getColumnCount() * ps.getRowCount()) {
            ps.setSelectedPage(0);
        }
        document.setPageSettings(ps);
        panel.getEditor().setDocumentEdited();
        // Centring is only needed when pages are shown, so single-page documents skip it.
        if (ps.isMultiPageEnabled()) {
            panel.centraliseSelectedPage(ps);
        }
        canvas.repaint();
        panel.updateStatusBar();
    }
}
