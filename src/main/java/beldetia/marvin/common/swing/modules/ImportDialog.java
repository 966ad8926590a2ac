/*
 * A dialog for choosing the file format of an import: either the format that was recognized, or
 * one picked from a list of import formats sorted by description. The constructor builds the
 * sorted format list, loads the resource bundle and creates the import action. buildContentPanel
 * then creates the widgets, wires listeners and lays them out. updateView keeps the widgets'
 * enabled state in line with the current choice. Confirming calls doOk, and apply hands the chosen
 * format to the parent frame on a new thread.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ImportDialog extends AbstractDialog {
    private static final String IMPORT_AS_KEY = "importdialog.importAs";
    private static final String IMPORT_DEFAULT = "importdialog.importDefault";
    private static final String TITLE_KEY = "importdialog.title";
    private static final String IMPORT_KEY = "importdialog.import";
    private static final String IMPORT_MODE = "importdialog.importMode";

    private Action importAction;
    private JRadioButton importRecognizedButton;
    private JRadioButton importAsButton;
    private JList selectorList;
    private ResourceBundle bundle;
    private EditMolfileFrame parent;
    private MFileFormat defaultFormat;
    private MFileFormat recognizedFormat;
    /**
     * Sorted list of MFileFormat objects; list row i of selectorList shows the description of
     * element i, so a list index maps straight to a format.
     */
    private List importFormats;

    public ImportDialog(Dialog parentFrame, EditMolfileFrame parent,
                        MFileFormat recognizedFormat, MFileFormat selectedFormat) {
        super(parentFrame);
        this.parent = parent;
        this.defaultFormat = selectedFormat;
        this.recognizedFormat = recognizedFormat;
        this.importFormats = getImportFormats();
        this.bundle = MolPanel.getResourceBundle(ImportDialog.class.getName());
        setTitle(bundle.getString(TITLE_KEY));
        importAction = new ImportAction(bundle.getString(IMPORT_KEY));
    }

    /**
     * Runs the parent's import on its own thread, so the work does not run on the thread that
     * called apply. The format is captured as a final parameter before the thread starts.
     */
    private void doImport(final MFileFormat format) {
        new Thread(new Runnable() {
            public void run() {
                parent.doImport(format);
            }
        }).start();
    }

    /**
     * Returns the recognized format when the first radio button is on, the list's selected format
     * when the second is on, and null when neither applies or the list has no selection.
     * updateView uses the null result to disable the import action.
     */
    private MFileFormat getSelectedFormat() {
        if (importRecognizedButton.isSelected()) {
            return recognizedFormat;
        } else if (importAsButton.isSelected()) {
            return selectorList.getSelectedIndex() != -1 ?
                    (MFileFormat) importFormats.get(selectorList.getSelectedIndex()) : null;
        }
        return null;
    }

    /**
     * Formats are keyed by description in a HashMap, so formats sharing a description collapse to
     * the last one put. The survivors are then sorted with FormatComparator, because HashMap order
     * is unspecified.
     */
    private List getImportFormats() {
        Map formatMap = new HashMap();
        MFileFormat[] formats = MFileFormatUtil.findFormats(null, 2L, 2L);
        for (int i = 0; i < formats.length; ++i) {
            formatMap.put(formats[i].getDescription(), formats[i]);
        }
        List formatList = new ArrayList(formatMap.values());
        Collections.sort(formatList, new FormatComparator());
        return formatList;
    }

    /**
     * Builds the list labels in importFormats order, which keeps list indices aligned with
     * getSelectedFormat.
     */
    private String[] collectFormatNames() {
        List ret = new ArrayList(importFormats.size());
        for (Iterator iter = importFormats.iterator(); iter.hasNext();) {
            ret.add(((MFileFormat) iter.next()).getDescription());
        }
        return (String[]) ret.toArray(new String[ret.size()]);
    }

    /**
     * Must run before initEventHandling and the layout code, since both dereference the components
     * created here.
     */
    private void initComponents() {
        selectorList = new JList(collectFormatNames());
        selectorList.setAlignmentX(Component.LEFT_ALIGNMENT);
        selectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects the entry whose description matches the caller's selected format; when there
        // is no match or no default format, the first row is chosen if the list is not empty.
        if (defaultFormat != null) {
            selectorList.setSelectedValue(defaultFormat.getDescription(), true);
        }
        if (selectorList.getSelectedIndex() == -1 && selectorList.getModel().getSize() > 0) {
            selectorList.setSelectedIndex(0);
        }
        importRecognizedButton = new JRadioButton(MessageFormat.format(bundle.getString(IMPORT_DEFAULT), new Object[] { getRecognizedFormatDescriptor() }));
        importAsButton = new JRadioButton(bundle.getString(IMPORT_AS_KEY));
        ButtonGroup group = new ButtonGroup();
        group.add(importRecognizedButton);
        group.add(importAsButton);
        // The recognized-format option is the default only when a format was recognized; otherwise
        // "import as" is selected so the list is usable.
        if (recognizedFormat != null) {
            importRecognizedButton.setSelected(true);
        } else {
            importAsButton.setSelected(true);
        }
        updateView();
    }

    private void initEventHandling() {
        SelectionHandler h = new SelectionHandler();
        selectorList.addListSelectionListener(h);
        importAsButton.addItemListener(h);
        importRecognizedButton.addItemListener(h);
    }

    /**
     * Recomputes enabled states from the current selection: the list is active only in "import as"
     * mode, and the import action only when getSelectedFormat gives a format. For example, with no
     * recognized format and an empty list, import stays disabled.
     */
    private void updateView() {
        importRecognizedButton.setEnabled(recognizedFormat != null);
        selectorList.setEnabled(importAsButton.isSelected());
        importAction.setEnabled(getSelectedFormat() != null);
        if (selectorList.getSelectedIndex() != -1) {
            selectorList.ensureIndexIsVisible(selectorList.getSelectedIndex());
        }
    }

    private String getRecognizedFormatDescriptor() {
        return recognizedFormat != null ? recognizedFormat.getDescription() : bundle.getString("importdialog.formatNotRecognized");
    }

    /**
     * {@inheritDoc}
     */
    protected Action getOKAction() {
        return importAction;
    }

    /**
     * {@inheritDoc}
     */
    protected JComponent buildButtonBar() {
        return buildOKCancelButtonBar();
    }

    /**
     * {@inheritDoc}
     */
    protected JComponent buildContentPanel() {
        // initComponents and initEventHandling must run first, since the layout below adds the
        // components they create.
        initComponents();
        initEventHandling();
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(bundle.getString(IMPORT_MODE)));
        GridBagConstraints bag = new GridBagConstraints();
        bag.fill = GridBagConstraints.NONE;
        bag.gridx = 0;
        bag.gridy = 0;
        bag.anchor = GridBagConstraints.LINE_START;
        bag.insets = new Insets(0, 0, 0, 0);
        panel.add(importRecognizedButton, bag);
        bag.insets = new Insets(5, 0, 0, 0);
        bag.gridy = 1;
        panel.add(importAsButton, bag);
        bag.gridy = 2;
        bag.insets = new Insets(5, 20, 0, 0);
        bag.fill = GridBagConstraints.BOTH;
        panel.add(new JScrollPane(selectorList), bag);
        // Recomputes enabled states once the widgets are in place, so the dialog opens consistent
        // with the initial radio choice.
        updateView();
        return panel;
    }

    /**
     * {@inheritDoc}
     */
    public void apply() {
        doImport(getSelectedFormat());
    }

    private class ImportAction extends AbstractAction {
        public ImportAction(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            doOk();
        }
    }

    /**
     * Refreshes the view on list or radio changes. Adjusting list events are skipped, so a drag
     * selection updates once at its end. Switching radios fires one item event for the deselected
     * button and one for the selected one, so updateView runs twice.
     */
    private class SelectionHandler implements ListSelectionListener, ItemListener {
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }
            updateView();
        }

        public void itemStateChanged(ItemEvent e) {
            updateView();
        }
    }

    /**
     * A Collator at PRIMARY strength ignores case and accents, so "mol" and "MOL" compare equal
     * and their order is left to the stable sort.
     */
    private class FormatComparator implements Comparator {
        private Collator collator;

        private FormatComparator() {
            this.collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
        }

        public int compare(Object o1, Object o2) {
            MFileFormat x1 = (MFileFormat) o1;
            MFileFormat x2 = (MFileFormat) o2;
            return collator.compare(x1.getDescription(), x2.getDescription());
        }
    }
}
