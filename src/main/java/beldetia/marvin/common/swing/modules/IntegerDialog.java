/*
 * A page-number prompt driven through the callback interface. The host first hands over its
 * components and the document through the "set..." tasks. "setDocument" must come before "show",
 * because init reads the cloned page settings. One of the sketch panel, view frame or view panel
 * must be set and sit inside a Frame or Dialog, because that window becomes the owner of the modal
 * dialog. Edits go only into the cloned settings: focusLost validates the typed number and stores
 * the page, and OK copies the clone back into the document and recenters the sketch or view
 * canvas.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.PagesActions;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * IntegerDialog - dialog for purposes where just ONE integer can be received.
 */
public class IntegerDialog implements CallbackIface, ActionListener, FocusListener {
    private JDialog dialog = null;

    private MAction okAction;
    private MAction cancelAction;
    /**
     * Names the job for the next Timer event; only "show" is handled.
     */
    private String timerTask = null;

    /**
     * Set by focusLost and read on OK. It starts true so OK works before the field is ever edited.
     * It becomes false after every OK or Cancel, until the field loses focus again.
     */
    private boolean isValueProper = true;

    private PageSettings pageSettings = null;

    private SketchCanvas sketchCanvas = null;
    private SketchPanel sketchPanel = null;
    private MDocument document;
    private JTextField textField;

    private MViewFrame viewFrame = null;
    private ViewPanel viewPanel = null;
    private ViewCanvas viewCanvas = null;

    /**
     * Stays null when the bundle cannot be loaded; the failure is only printed.
     */
    private final static ResourceBundle RESOURCES;
    static {
        ResourceBundle res = null;
        try {
            res = MolPanel.getResourceBundle("beldetia.marvin.common.swing.modules.IntegerDialog");
        } catch (java.util.MissingResourceException e) {
            System.err.println("IntegerDialog.properties not found");
        }
        RESOURCES = res;
    }

    public IntegerDialog() {
        this.okAction = new MAction("ok", MolPanel.GRESOURCES.getString("ok"));
        okAction.addActionListener(this);
        this.cancelAction = new MAction("cancel", MolPanel.GRESOURCES.getString("cancel"));
        cancelAction.addActionListener(this);
    }

    /**
     * @see beldetia.marvin.util.CallbackIface
     */
    public Object callback(String task, Object src) {
        if (task.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) src;
        } else if (task.equals("setViewFrame")) {
            viewFrame = (MViewFrame) src;
        } else if (task.equals("setViewPanel")) {
            viewPanel = (ViewPanel) src;
        } else if (task.equals("show")) {
            init();
            dialog.pack();
            timerTask = "show";
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        } else if (task.equals("setDocument")) {
            document = (MDocument) src;
            // A clone is edited so that the document's own settings change only when OK is
            // accepted.
            pageSettings = (PageSettings) document.getPageSettings().clone();
        } else if (task.equals("setSketchCanvas")) {
            sketchCanvas = (SketchCanvas) src;
        } else if (task.equals("setViewCanvas")) {
            viewCanvas = (ViewCanvas) src;
        }

        return null;
    }

    private void init() {
        // Picks an owner component in order of priority: sketch panel, then view frame, then view
        // panel.
        Component c = null;
        if (sketchPanel != null) {
            c = sketchPanel;
        } else if (viewFrame != null) {
            c = viewFrame;
        } else if (viewPanel != null) {
            c = viewPanel;
        }

        // Walks up the parent chain to the nearest Frame or Dialog, since JDialog needs a window
        // of either kind as its owner.
        while (c != null && !(c instanceof java.awt.Frame) && !(c instanceof java.awt.Dialog)) {
            c = c.getParent();
        }
        if (c instanceof java.awt.Dialog) {
            dialog = new JDialog((java.awt.Dialog) c, true);
        } else if (c instanceof java.awt.Frame) {
            dialog = new JDialog((java.awt.Frame) c, true);
        }

        dialog.setTitle(RESOURCES.getString("goToPage"));

        Container topContainer = dialog.getContentPane();

        GridBagLayout gbl = new GridBagLayout();
        topContainer.setLayout(gbl);

        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.weightx = 1;
        gbc.weighty = 1;

        gbc.insets.top = 5;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        gbc.insets.bottom = 0;

        // The editor panel takes one grid row, and the buttons take the next row below it.
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(addEditorPanel(), gbc);

        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.insets.top = 2;
        gbc.insets.bottom = 1;

        // A zero vertical weight on the button row gives all extra height to the editor row.
        gbc.weighty = 0;
        gbc.gridy++;
        gbl.setConstraints(addOkCancelPanel(), gbc);
    }

    private Component addEditorPanel() {
        JPanel editorPanel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        editorPanel.setLayout(gbl);
        GridBagConstraints gbc = SwingUtil.createTopLeftConstraints();
        gbc.insets.right = 10;
        gbc.insets.left = 10;

        // The upper bound is columns times rows; for example, 2 columns by 3 rows shows the range
        // 1...6.
        JLabel label = new JLabel(RESOURCES.getString("enterPageNumber") +
            "(" + "1" + "..." + pageSettings.getColumnCount() * pageSettings.getRowCount() + ")" + ":");
        gbl.setConstraints(editorPanel.add(label), gbc);

        gbc.gridx++;
        editorPanel.add(textField = new JTextField(5));
        // Pages are stored zero-based and shown one-based, so a stored page 0 is displayed as 1.
        textField.setText(String.valueOf(pageSettings.getSelectedPage() + 1));
        textField.addFocusListener(this);
        gbl.setConstraints(textField, gbc);

        dialog.getContentPane().add(editorPanel);
        return editorPanel;
    }

    private Component addOkCancelPanel() {
        JPanel okCancelPanel = new JPanel();
        dialog.getContentPane().add(okCancelPanel);
        ActionButton button = new ActionButton(okAction);
        okCancelPanel.add(button);
        button = new ActionButton(cancelAction);
        okCancelPanel.add(button);
        return okCancelPanel;
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        Object obj = e.getSource();

        isValueProper = true;
        if (obj instanceof JTextField) {
            JTextField field = (JTextField) obj;
            int val = 0;

            try {
                // Text that is not an integer leaves val at 0, which the range check below
                // rejects.
                val = Integer.valueOf(field.getText()).intValue();
            } catch (NumberFormatException nfe) {
            }

            if (field == textField) {
                // Accepts 1 up to columns times rows. With a 2 by 3 layout, typing 4 stores page
                // 3. Typing 7 or "x" marks the value as improper.
                if (val > 0 && val <= pageSettings.getColumnCount() * pageSettings.getRowCount()) {
                    pageSettings.setSelectedPage(val - 1);
                    textField.setText(String.valueOf(val));
                } else {
                    isValueProper = false;
                }
            }
        }
    }

    public void actionPerformed(ActionEvent ae) {
        Object obj = ae.getSource();

        // A Timer event means the delayed show requested by callback("show").
        if (obj instanceof Timer) {
            if (timerTask.equals("show")) {
                dialog.setVisible(true);
            }
        } else if (obj instanceof MAction) {
            String command = ae.getActionCommand();

            if (command.equals("ok")) {
                if (isValueProper) {
                    // Commits the clone, then recenters and repaints whichever canvas was
                    // supplied.
                    document.setPageSettings(pageSettings);
                    dialog.setVisible(false);
                    if (sketchPanel != null) {
                        sketchPanel.centraliseSelectedPage(pageSettings);
                        sketchCanvas.repaint();
                        sketchPanel.updateStatusBar();
                    }
                    if (viewCanvas != null) {
                        viewCanvas.centralize(pageSettings);
                        if (viewCanvas.isInWin()) {
                            viewFrame.updateStatusBarSettings();
                        }
                        viewCanvas.repaint();
                    }
                } else {
                    PagesActions.showErrorMessageDialog(dialog);
                }
            } else if (command.equals("cancel")) {
                dialog.setVisible(false);
            }
            isValueProper = false;
        }
    }

}
