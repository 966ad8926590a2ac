package beldetia.marvin.common.swing;

import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The status bar of a molecule window: the dimension of the drawing and, for a multipage
 * document, the page navigation (first, previous, the page number field, next, last).
 */
public class CommonStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Gives the actions of the page navigation.
     */
    public interface PageActionProvider {
        /** @return the action that shows the first page */
        Action getFirstPageAction();
        /** @return the action that shows the previous page */
        Action getPreviousPageAction();
        /** @return the action that shows the page typed in the page field */
        Action getGoToPageAction();
        /** @return the action that shows the next page */
        Action getNextPageAction();
        /** @return the action that shows the last page */
        Action getLastPageAction();
    }

    private final JLabel dimLabel = new JLabel("2D");
    private final JPanel pagesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final JTextField pageField = new JTextField(3);
    private final JLabel pageCountLabel = new JLabel();
    /** The panel on the left of the bar, where windows put their own parts. */
    protected final JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

    /**
     * Creates the status bar.
     * @param actions the actions of the page navigation, or null for none
     */
    public CommonStatusBar(PageActionProvider actions) {
        super(new java.awt.BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());
        add(leftPanel, java.awt.BorderLayout.CENTER);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        if (actions != null) {
            addPageButton(actions.getFirstPageAction(), "|<");
            addPageButton(actions.getPreviousPageAction(), "<");
            pagesPanel.add(pageField);
            pagesPanel.add(pageCountLabel);
            // The go-to action runs when Enter is pressed in the page field.
            if (actions.getGoToPageAction() != null) {
                pageField.addActionListener(actions.getGoToPageAction());
            }
            addPageButton(actions.getNextPageAction(), ">");
            addPageButton(actions.getLastPageAction(), ">|");
        }
        // The navigation stays hidden, even with actions, until setPages is given a page count.
        pagesPanel.setVisible(false);
        right.add(pagesPanel);
        right.add(dimLabel);
        add(right, java.awt.BorderLayout.EAST);
    }

    private void addPageButton(Action a, String text) {
        // A button made from an action takes the action's name and follows its enabled state from
        // then on.
        JButton b = a != null ? new JButton(a) : new JButton();
        // When there is no action, or the action has no name, the arrow text is used. A missing
        // action gives a disabled placeholder, so the row keeps its shape.
        if (b.getText() == null || b.getText().length() == 0 || a == null) {
            b.setText(text);
        }
        b.setEnabled(a != null && a.isEnabled());
        pagesPanel.add(b);
    }

    /**
     * Shows the dimension of the drawing.
     * @param dim 2 or 3
     */
    public void setDim(int dim) {
        // Any value other than 3 shows "2D".
        dimLabel.setText(dim == 3 ? "3D" : "2D");
    }

    /**
     * Shows the page navigation of a multipage document, or hides it.
     * @param page the selected page, 0 for the first
     * @param count the number of pages, 0 for a document of one page
     */
    public void setPages(int page, int count) {
        // A count of 0 hides the navigation and leaves the old page text in place.
        pagesPanel.setVisible(count > 0);
        if (count > 0) {
            // Pages count from 0 here but are shown from 1: page 0 of 5 shows "1" and "/ 5".
            pageField.setText(String.valueOf(page + 1));
            pageCountLabel.setText("/ " + count);
        }
    }

    /**
     * Gets the field holding the number of the page shown.
     * @return the field
     */
    public JTextField getSelectedPageField() {
        return pageField;
    }
}
