package beldetia.marvin.uif.util.swing;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Exception dialog. Contains the exception message and the stack trace.
 */
public class ExceptionDialog extends AbstractDialog {

    private static final String SHOW_DETAILS_TEXT = "Details >>";
    private static final String HIDE_DETAILS_TEXT = "Details <<";
    private JTextArea messageArea;
    private JTextArea detailsArea;
    private JButton okButton;
    private JToggleButton detailsButton;
    private Throwable throwable;
    private JScrollPane scrollPane;

    /**
     * Initializes a new ExceptionDialog with the given dialog as parent and
     * with the given title.
     * 
     * @param parent parent dialog
     * @param title title of the dialog
     * @param th the exception
     */
    public ExceptionDialog(Dialog parent, String title, Throwable th) {
        super(parent, title);
        this.throwable = th;
    }

    /**
     * Initializes a new ExceptionDialog with the given frame as parent and with
     * the given title.
     * 
     * @param parent parent frame
     * @param title title of the dialog
     * @param th the exception
     */
    public ExceptionDialog(Frame parent, String title, Throwable th) {
        super(parent, title);
        this.throwable = th;
    }

    /**
     * Creates and views a new exception dialog with the given title and the
     * given exceptions and with the given parent.
     * 
     * @param parent parent window of the dialog
     * @param title title of the dialog
     * @param th the exception
     */
    public static void showErrorDialog(Window parent, String title, Throwable th) {
        if (parent instanceof Frame) {
            new ExceptionDialog((Frame) parent, title, th).open();
        } else if (parent instanceof Dialog) {
            new ExceptionDialog((Dialog) parent, title, th).open();
        } else { // parent is null or neither a frame nor a dialog
            // The null cast picks the Dialog constructor, so a window that is neither a frame nor
            // a dialog is dropped and the dialog opens without a parent.
            new ExceptionDialog((Dialog) null, title, th).open();
        }
    }

    /**
     * Creates and views a new exception dialog with the given title and the
     * given exceptions and with the given parent.
     * 
     * @param parent parent dialog of the dialog
     * @param title title of the dialog
     * @param th the exception
     */
    public static void showErrorDialog(Dialog parent, String title, Throwable th) {
        new ExceptionDialog(parent, title, th).open();
    }

    /**
     * Returning null means no separate button bar; the OK and details buttons are placed inside
     * the content panel instead.
     */
    @Override
    protected JComponent buildButtonBar() {
        return null;
    }

    /**
     * Initalize the components.
     */
    private void initComponents() {
        // The area starts hidden inside scrollPane; only its scroll pane is toggled, and its text
        // is the full stack trace captured once when the content panel is built.
        detailsArea = new JTextArea(7, 40);
        detailsArea.setEditable(false);
        detailsArea.setText(parseText());
        detailsArea.setOpaque(false);
        messageArea = new JTextArea(1, 40);
        // getMessage() may be null, which leaves the message area empty rather than failing.
        messageArea.setText(throwable.getMessage());
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        scrollPane = new JScrollPane(detailsArea);
        scrollPane.setVisible(false);
        okButton = new JButton("OK");
        detailsButton = new JToggleButton(SHOW_DETAILS_TEXT);
        detailsButton.addItemListener(new DetailsHandler());
        okButton.addActionListener(new CloseAction());
    }

    /**
     * Show the details area
     */
    private void showDetails() {
        scrollPane.setVisible(true);
        detailsButton.setText(HIDE_DETAILS_TEXT);
        // Scrolls the trace back to its first line so the top frame is shown when the details
        // open.
        detailsArea.scrollRectToVisible(new Rectangle(0, 0));
        // Repacking resizes the dialog to fit the scroll pane that just became visible;
        // hideDetails repacks to shrink it again.
        pack();
    }

    /**
     * Hide the details area
     */
    private void hideDetails() {
        scrollPane.setVisible(false);
        detailsButton.setText(SHOW_DETAILS_TEXT);
        pack();
    }

    /**
     * Returns the details of the exception.
     * 
     * @return the details of the exception
     */
    private String parseText() {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.getBuffer().toString();
    }

    @Override
    protected JComponent buildContentPanel() {
        // Components must exist before the layout below adds them, and throwable must already be
        // set, so this runs here rather than in the constructors.
        initComponents();
        JPanel p = new JPanel();
        FormLayout layout = new FormLayout("pref, 8dlu, 0:grow,pref, 3dlu, pref", "pref, 8dlu, pref, 3dlu, pref");
        // Grouping columns 4 and 6 gives the OK and details buttons equal width; column 3 absorbs
        // any extra space so the buttons stay right-aligned.
        layout.setColumnGroups(new int[][] { { 4, 6 } });
        p.setLayout(layout);
        CellConstraints cc = new CellConstraints();
        p.add(new JLabel(UIManager.getIcon("OptionPane.warningIcon")), cc.xy(1, 1));
        // The message spans columns 3 to 6, from after the icon gap to the right edge.
        p.add(messageArea, cc.xyw(3, 1, 4));
        p.add(okButton, cc.xy(4, 3));
        p.add(detailsButton, cc.xy(6, 3));
        // The stack trace spans all six columns on the last row.
        p.add(scrollPane, cc.xyw(1, 5, 6));
        return p;
    }

    /**
     * Handles the action of the detail button
     */
    private final class DetailsHandler implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // The toggle's selected state alone decides the view, so the button text and the
            // visibility of the scroll pane stay in step.
            if (detailsButton.isSelected()) {
                showDetails();
            } else {
                hideDetails();
            }
        }
    }

    /**
     * Closes the dialog.
     */
    private final class CloseAction implements ActionListener {
        
        public void actionPerformed(ActionEvent e) {
            close();
        }
    }
}
