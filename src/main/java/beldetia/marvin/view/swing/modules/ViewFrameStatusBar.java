package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The status bar of a viewer window showing a document with pages: the number of the page
 * shown, which can be typed to go to another page, and the number of pages.
 */
public class ViewFrameStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    private final ViewCanvas canvas;
    private final JTextField pageField = new JTextField(3);
    private final JLabel countLabel = new JLabel();

    /**
     * @param pagesActions the page actions of the window; Enter in the page field goes to the page
     * @param canvas the canvas showing the document
     */
    public ViewFrameStatusBar(final PagesActions pagesActions, ViewCanvas canvas) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.canvas = canvas;
        add(new JLabel("Page"));
        add(pageField);
        add(countLabel);
        // Enter fires this listener. Which page to go to is left to the page actions.
        pageField.addActionListener(e -> pagesActions.getListener().doGoToPage());
    }

    /** @return the field of the page number */
    public JTextField getSelectedPageField() {
        return pageField;
    }

    /** Shows the page of the document the canvas shows now. */
    public void update() {
        MDocument doc = canvas.getDocument();
        PageSettings ps = doc != null ? doc.getPageSettings() : null;
        // With no document, or a document without page settings, both texts are emptied.
        if (ps == null) {
            pageField.setText("");
            countLabel.setText("");
            return;
        }
        // The selected page counts from 0 but is shown counting from 1.
        pageField.setText(String.valueOf(ps.getSelectedPage() + 1));
        // Pages lie in a grid, so the count is columns times rows: 3 columns and 2 rows give "of
        // 6".
        countLabel.setText("of " + ps.getColumnCount() * ps.getRowCount());
    }
}
