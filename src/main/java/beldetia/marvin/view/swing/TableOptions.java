package beldetia.marvin.view.swing;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.CellType;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.EventListenerList;

/**
 * The settings of a table of molecules in a view panel: which records (first record, most
 * records), the layout (grid or spreadsheet, rows and columns), and the texts shown with the
 * structures (names, SMILES, data fields) with their font sizes. The settings are changed in a
 * dialog; the listeners are told when the user accepts it.
 */
public class TableOptions {

    private static final ResourceBundle RESOURCES =
            BasicActions.getResourceBundle(TableOptions.class.getName());

    private final ViewPanel viewPanel;
    private final EventListenerList listeners = new EventListenerList();
    /**
     * The show flags live in these actions, so the dialog and anything else bound to the same
     * action share one state.
     */
    private final ToggleButtonAction fieldsShownAction = action("fieldsShown");
    private final ToggleButtonAction molNameShownAction = action("molNameShown");
    private final ToggleButtonAction genNameShownAction = action("genNameShown");
    private final ToggleButtonAction smilesShownAction = action("smilesShown");
    /** The data fields seen in the records, and whether each is shown. */
    private final Map<String, Boolean> fields = new LinkedHashMap<String, Boolean>();
    /** The type of each data field (structures are shown drawn in the spreadsheet). */
    private final Map<String, CellType> fieldTypes = new LinkedHashMap<String, CellType>();
    /**
     * Counted from 1; the dialog's spinner does not go below 1.
     */
    private int startAt = 1;
    /**
     * 0 means no limit.
     */
    private int maxSize = 0;
    private int maxRows = 3;
    private int maxCols = 3;
    private int viewHandlerType = 0;
    private boolean singleCellLabelShown = false;
    private boolean subsetChangable = true;
    private int fieldFontSize = 10;
    private int molNameFontSize = 12;
    private int genNameFontSize = 10;
    private int smilesFontSize = 10;
    private int rowHeight = 100;
    private int columnWidth = 100;
    private String columnWidths = "";
    private int mainMolFieldness = 2;
    private Font listFont;

    /**
     * @param viewPanel the panel the table is shown in
     */
    public TableOptions(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    private static ToggleButtonAction action(String name) {
        return new ToggleButtonAction(name, RESOURCES.getString(name));
    }

    /** @param l told when the user accepts changed settings */
    public void addActionListener(ActionListener l) {
        listeners.add(ActionListener.class, l);
    }

    private void fireActionEvent() {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "tableOptions");
        for (ActionListener l : listeners.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }

    /**
     * Shows the dialog of the settings; accepted changes are kept and the listeners told.
     */
    public void showDialog() {
        // SpinnerNumberModel throws IllegalArgumentException if the current value is outside its
        // bounds. So a startAt below 1, a negative maxSize, or maxRows or maxCols outside 1..100
        // set through the setters makes the dialog fail to open.
        JSpinner start = new JSpinner(new SpinnerNumberModel(startAt, 1, Integer.MAX_VALUE, 1));
        JSpinner max = new JSpinner(new SpinnerNumberModel(maxSize, 0, Integer.MAX_VALUE, 1));
        // Disabled spinners are still read back on OK, so their unchanged values are stored again.
        start.setEnabled(subsetChangable);
        max.setEnabled(subsetChangable);
        JSpinner rows = new JSpinner(new SpinnerNumberModel(maxRows, 1, 100, 1));
        JSpinner cols = new JSpinner(new SpinnerNumberModel(maxCols, 1, 100, 1));
        // The item order must match viewHandlerType: 0 automatic, 1 grid, 2 spreadsheet.
        JComboBox<String> type = new JComboBox<String>(new String[] {
            RESOURCES.getString("automatic"), RESOURCES.getString("gridBagView"),
            RESOURCES.getString("spreadsheetView")});
        // Throws IllegalArgumentException if viewHandlerType is outside the three items.
        type.setSelectedIndex(viewHandlerType);
        JCheckBox molName = new JCheckBox(label(molNameShownAction), isMolNameShown());
        JCheckBox genName = new JCheckBox(label(genNameShownAction), isGenNameShown());
        JCheckBox smiles = new JCheckBox(label(smilesShownAction), isSMILESShown());
        JCheckBox fieldsBox = new JCheckBox(label(fieldsShownAction), getFieldsShown());
        // One snapshot in insertion order serves both to preselect and to read back, so list index
        // i is always names.get(i).
        List<String> names = new ArrayList<String>(fields.keySet());
        JList<String> list = new JList<String>(names.toArray(new String[names.size()]));
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (listFont != null) {
            list.setFont(listFont);
        }
        for (int i = 0; i < names.size(); ++i) {
            // Unboxing cannot fail, since only non-null Booleans are ever put in fields.
            if (fields.get(names.get(i))) {
                list.addSelectionInterval(i, i);
            }
        }
        // Zero rows means as many as needed: labels and controls pair up two per row, and the four
        // check boxes take two rows.
        JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
        p.add(new JLabel(RESOURCES.getString("startAt")));
        p.add(start);
        p.add(new JLabel(RESOURCES.getString("maxSize")));
        p.add(max);
        p.add(new JLabel(RESOURCES.getString("viewType")));
        p.add(type);
        p.add(new JLabel(RESOURCES.getString("maxRows")));
        p.add(rows);
        p.add(new JLabel(RESOURCES.getString("maxCols")));
        p.add(cols);
        p.add(molName);
        p.add(genName);
        p.add(smiles);
        p.add(fieldsBox);
        Box box = Box.createVerticalBox();
        box.add(p);
        JScrollPane sp = new JScrollPane(list);
        sp.setBorder(BorderFactory.createTitledBorder(RESOURCES.getString("fields")));
        box.add(sp);
        int r = JOptionPane.showConfirmDialog(viewPanel, box, RESOURCES.getString("title"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the dialog keeps every setting and tells no listener.
        if (r != JOptionPane.OK_OPTION) {
            return;
        }
        // The casts hold because the models were built from ints and hold Integer values.
        startAt = (Integer) start.getValue();
        maxSize = (Integer) max.getValue();
        maxRows = (Integer) rows.getValue();
        maxCols = (Integer) cols.getValue();
        viewHandlerType = type.getSelectedIndex();
        setMolNameShown(molName.isSelected());
        genNameShownAction.setSelected(genName.isSelected());
        smilesShownAction.setSelected(smiles.isSelected());
        setFieldsShown(fieldsBox.isSelected());
        for (int i = 0; i < names.size(); ++i) {
            // Deselected fields stay known and are marked hidden rather than removed.
            fields.put(names.get(i), list.isSelectedIndex(i));
        }
        // Fired on every OK, whether or not anything changed.
        fireActionEvent();
    }

    private static String label(ToggleButtonAction a) {
        return (String) a.getValue(ToggleButtonAction.NAME);
    }

    /** @return the first record shown, from 1 */
    public int getStartAt() {
        return startAt;
    }

    /** @param n the first record shown, from 1 */
    public void setStartAt(int n) {
        startAt = n;
    }

    /** @return the most records shown, 0 for all */
    public int getMaxSize() {
        return maxSize;
    }

    /** @return the most rows of cells visible at once */
    public int getMaxRows() {
        return maxRows;
    }

    /** @param n the most rows of cells visible at once */
    public void setMaxRows(int n) {
        maxRows = n;
    }

    /** @return the most columns of cells */
    public int getMaxCols() {
        return maxCols;
    }

    /** @param n the most columns of cells */
    public void setMaxCols(int n) {
        maxCols = n;
    }

    /** @return 0 chosen from the records, 1 grid of cells, 2 spreadsheet */
    public int getViewHandlerType() {
        return viewHandlerType;
    }

    /** @param t 0 chosen from the records, 1 grid of cells, 2 spreadsheet */
    public void setViewHandlerType(int t) {
        viewHandlerType = t;
    }

    /** @return whether a lone record has its label too */
    public boolean isSingleCellLabelShown() {
        return singleCellLabelShown;
    }

    /** @param b whether a lone record has its label too */
    public void setSingleCellLabelShown(boolean b) {
        singleCellLabelShown = b;
    }

    /** @param b whether the first and most records can be changed (a file is shown) */
    public void setSubsetChangable(boolean b) {
        subsetChangable = b;
    }

    /** @param f the font of the lists of the dialog */
    public void setListFont(Font f) {
        listFont = f;
    }

    /** @return the action choosing whether the data fields are shown */
    public ToggleButtonAction getFieldsShownAction() {
        return fieldsShownAction;
    }

    /** @return the action choosing whether the molecule names are shown */
    public ToggleButtonAction getMolNameShownAction() {
        return molNameShownAction;
    }

    /** @return the action choosing whether the generated names are shown */
    public ToggleButtonAction getGenNameShownAction() {
        return genNameShownAction;
    }

    /** @return the action choosing whether the SMILES are shown */
    public ToggleButtonAction getSMILESShownAction() {
        return smilesShownAction;
    }

    /** @return whether the data fields are shown */
    public boolean getFieldsShown() {
        return fieldsShownAction.isSelected();
    }

    /** @param b whether the data fields are shown */
    public void setFieldsShown(boolean b) {
        fieldsShownAction.setSelected(b);
    }

    /** @return whether the molecule names are shown */
    public boolean isMolNameShown() {
        return molNameShownAction.isSelected();
    }

    /** @param b whether the molecule names are shown */
    public void setMolNameShown(boolean b) {
        molNameShownAction.setSelected(b);
    }

    /** @return whether the generated names are shown */
    public boolean isGenNameShown() {
        return genNameShownAction.isSelected();
    }

    /** @return whether the SMILES are shown */
    public boolean isSMILESShown() {
        return smilesShownAction.isSelected();
    }

    /** @return the font size of the data fields */
    public int getFieldFontSize() {
        return fieldFontSize;
    }

    /** @return the font size of the molecule names */
    public int getMolNameFontSize() {
        return molNameFontSize;
    }

    /** @return the font size of the generated names */
    public int getGenNameFontSize() {
        return genNameFontSize;
    }

    /** @return the font size of the SMILES */
    public int getSMILESFontSize() {
        return smilesFontSize;
    }

    /** @return the row height of the spreadsheet, in pixels */
    public int getRowHeight() {
        return rowHeight;
    }

    /** @return the column width of the spreadsheet, in pixels */
    public int getColumnWidth() {
        return columnWidth;
    }

    /** @return the widths of the spreadsheet columns the user set, comma separated */
    public String getColumnWidthsString() {
        return columnWidths;
    }

    /**
     * @return whether the spreadsheet has a structure column: 0 if the records tell, bit 2 if
     *         always
     */
    public int getMainMolFieldness() {
        return mainMolFieldness;
    }

    /** Forgets the data fields seen so far. */
    public void initFields() {
        // Both maps are cleared together; fields seen again afterwards come back shown, with their
        // types taken afresh.
        fields.clear();
        fieldTypes.clear();
    }

    /**
     * Adds the data fields of a record not seen before; new fields are shown.
     * @param doc the record's document, or null
     */
    public void updateFields(MDocument doc) {
        MoleculeGraph g = doc != null ? doc.getMainMoleculeGraph() : null;
        if (!(g instanceof Molecule)) {
            return;
        }
        Molecule m = (Molecule) g;
        // Only keys not seen before are added, so a field the user hid stays hidden when later
        // records carry it.
        for (String key : m.properties().getKeys()) {
            if (!fields.containsKey(key)) {
                fields.put(key, Boolean.TRUE);
                Object v = m.properties().get(key);
                // The type comes from the first record holding the field; later records with
                // another kind of value do not change it.
                fieldTypes.put(key, v instanceof beldetia.struc.prop.MMoleculeProp ? CellType.MOLECULE : CellType.TEXT);
            }
        }
    }

    /** @return the names of the data fields shown */
    public String[] getSelectedFields() {
        List<String> l = new ArrayList<String>();
        // Insertion order, so fields seen first come first.
        for (Map.Entry<String, Boolean> e : fields.entrySet()) {
            if (e.getValue()) {
                l.add(e.getKey());
            }
        }
        return l.toArray(new String[l.size()]);
    }

    /** @return the types of the data fields shown, in the order of {@link #getSelectedFields()} */
    public CellType[] getSelectedFieldTypes() {
        String[] f = getSelectedFields();
        CellType[] t = new CellType[f.length];
        for (int i = 0; i < f.length; ++i) {
            // Every key in fields also has a type in fieldTypes, since updateFields puts both
            // together.
            t[i] = fieldTypes.get(f[i]);
        }
        return t;
    }

    /** @return the number of data fields shown */
    public int getSelectedFieldCount() {
        // Builds the whole array on each call.
        return getSelectedFields().length;
    }
}
