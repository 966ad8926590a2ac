/*
 * Lets the user pick one Copy As format from a single-selection list filled with the names
 * ClipboardHandler returns. The list starts on the given default format or, failing that, on the
 * first entry. The list is created and wired only when buildContentPanel runs, so
 * getSelectedFormat and the selection handler rely on that call having happened first. apply
 * copies the current selection into defaultFormat, and the "getFormat" callback hands that value
 * back to the caller. Entries whose text contains "---" act as separators that cannot stay
 * selected.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This dialog enables the user to select a desired format for the 'Copy As'
 * command.
 */
public class CopyAsDialog extends AbstractDialog implements CallbackIface {

    private static final long serialVersionUID = -4564761584830399025L;
    public static final String COPYASDIALOGSEPARATORCLASS = "nonexistent.SEPARATOR";

    private static final String TITLE_KEY = "copyasdialog.title";
    
    private static final String LISTLABEL_KEY = "copyasdialog.listlabel";

    private ResourceBundle bundle;
    private List<String> formats;
    private String defaultFormat;

    private JList selectorList;
    /**
     * Index of the last settled selection, used to jump back when a press lands on a separator
     * entry.
     */
    private int prevSelectedIdx = 0;

    public CopyAsDialog(java.awt.Dialog dialog, String defaultFormat) {
        super(dialog);
        init(defaultFormat);
    }

    public CopyAsDialog(java.awt.Frame frame, String defaultFormat) {
        super(frame);
        init(defaultFormat);
    }

    /**
     * Runs at construction only: it loads the texts and the format names, while the list component
     * itself is built later in buildContentPanel.
     */
    private void init(String defaultFormat) {
        bundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        this.setTitle(bundle.getString(TITLE_KEY));
        formats = ClipboardHandler.getCopyAsTransferableNames();
        this.defaultFormat = defaultFormat;
    }

    private void initComponents() {
        selectorList = new JList(new Vector<String>(formats));
        selectorList.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A null or empty default is skipped. A default missing from the list leaves nothing
        // selected, which the next check turns into index 0 unless the list is empty.
        if (defaultFormat != null && !"".equals(defaultFormat)) {
            selectorList.setSelectedValue(defaultFormat, true);
        }
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
        // Stays -1 when there are no formats.
        prevSelectedIdx = selectorList.getSelectedIndex();
    }

    private void initEventHandling() {
        SelectionHandler handler = new SelectionHandler();
        selectorList.addListSelectionListener(handler);
    }

    private void updateView() {
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }

    @Override
    protected JComponent buildButtonBar() {
        JButton OKbutton = new JButton(getOKAction());
        JButton cancelButton = new JButton(getCancelAction());

        // Pressing Enter in the dialog fires the OK action.
        getRootPane().setDefaultButton(OKbutton);

        return ButtonBarFactory.buildRightAlignedBar(OKbutton, cancelButton);
    }

    @Override
    protected JComponent buildContentPanel() {
        // These must run first: they create selectorList, which is added to the panel below and
        // read by updateView.
        initComponents();
        initEventHandling();
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints cnst = new GridBagConstraints();
        //first row
        cnst.fill = GridBagConstraints.NONE;
        cnst.gridx = 0;
        cnst.gridy = 0;
        cnst.anchor = GridBagConstraints.LINE_START;
        cnst.insets = new Insets(0, 0, 0, 0);
        panel.add(new JLabel(bundle.getString(LISTLABEL_KEY)), cnst);

        // second row
        cnst.gridy = 1;
        cnst.insets = new Insets(10, 0, 0, 0);
        cnst.fill = GridBagConstraints.BOTH;
        panel.add(new JScrollPane(selectorList), cnst);

        updateView();

        return panel;
    }

    /**
     * Stores the choice so the "getFormat" callback returns it; if nothing is selected,
     * defaultFormat becomes null.
     */
    public void apply() {
        defaultFormat = getSelectedFormat();
    }

    public String getSelectedFormat() {
        return (selectorList.getSelectedIndex() != -1) ? (String) selectorList.getSelectedValue() : null;
    }

    /**
     * Commands are plain strings; "canceled" answers with the text "true" or "false", while "open"
     * and any unknown command return null.
     */
    public Object callback(String command, Object arg) {
        if (command.equals("open")) {
            open();
        } else if (command.equals("getFormat")) {
            return defaultFormat;
        } else if (command.equals("canceled")) {
            return Boolean.toString(canceled());
        }

        return null;
    }

    private class SelectionHandler implements ListSelectionListener, ItemListener {

        public void valueChanged(final ListSelectionEvent e) {
            // While the selection is still adjusting, a row whose text contains "---" is rejected
            // by reselecting prevSelectedIdx. For example, pressing on a separator at index 3
            // after index 2 was chosen snaps back to 2. Returning here keeps prevSelectedIdx
            // unchanged until the selection settles.
            if (e.getValueIsAdjusting()) {
                if (selectorList.getModel().getElementAt(selectorList.getSelectedIndex()).toString().contains("---")) {
                    selectorList.setSelectedIndex(prevSelectedIdx);
                }
                return;
            }
            prevSelectedIdx = selectorList.getSelectedIndex();
            updateView();
        }

        public void itemStateChanged(final ItemEvent e) {
            updateView();
        }
    }
    
}
