/*
 * Builds the symbol dialog's component tree and binds each widget to a model obtained from
 * SymbolsPM, so all state lives in the presentation model. The grid and the recent-symbol table
 * share the model's row and column selection models. Because of this, clicking a cell reaches
 * SymbolsPM's handlers directly, and selections made by SymbolsPM show up in the tables.
 * buildComponent must run initComponents before initEventHandling, because the handlers are
 * attached to tables created there. It stacks three sections: the font and subset selectors above
 * the grid, the recent row, and the hex code field.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;
import beldetia.marvin.uif.util.swing.AbstractView;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

final class SymbolsView extends AbstractView {

    /**
     * Point size used by FontRenderer when a symbol needs a font family other than the table's.
     */
    private static final int DEFAULT_FONT_SIZE = 18;
    /**
     * Visible height of the grid in rows; more rows scroll.
     */
    private static final int ROW_COUNT = 4;

    private final SymbolsPM model;
    private JComboBox fontChooser;
    private JComboBox sectionChooser;
    private JTable characters;
    private JTable lruSymbols;
    private JTextField infoField;
    private JLabel recentLabel;

    private JLabel fontLabel;
    private JLabel sectionLabel;
    private JLabel infoLabel;

    private JScrollPane recentPane;
    private JScrollPane charactersPanel;

    public SymbolsView(SymbolsPM model) {
        this.model = model;
    }

    private void initComponents() {
        fontChooser = new JComboBox(model.getFonts());

        fontLabel = new JLabel("Font:");
        fontLabel.setLabelFor(fontChooser);
        // A mnemonic index of 0 marks the 'F' in "Font:". Below, an index of 1 marks the 'u' in
        // "Subset:".
        fontLabel.setDisplayedMnemonic(KeyEvent.VK_F);
        fontLabel.setDisplayedMnemonicIndex(0);

        sectionChooser = new JComboBox(model.getSubsets());
        sectionChooser.setRenderer(new UnicodeBlockRenderer(sectionChooser.getRenderer()));
        // The prototype value is rendered through UnicodeBlockRenderer, so the combo box width is
        // fixed by that block's display name instead of measuring every block.
        sectionChooser.setPrototypeDisplayValue(Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);

        sectionLabel = new JLabel("Subset:");
        sectionLabel.setLabelFor(sectionChooser);
        sectionLabel.setDisplayedMnemonic(KeyEvent.VK_U);
        sectionLabel.setDisplayedMnemonicIndex(1);

        characters = configure(model.getCharacters(), ROW_COUNT,
                model.getRowSelection(), model.getColumnSelection());

        lruSymbols = configure(model.getLRUSymbols(), 1,
                model.getLRURowSelection(), model.getLRUColumnSelection());

        // Rebuilds the recent row when focus leaves the table and nothing is selected in it.
        lruSymbols.setInputVerifier(model.getLRUVerifier());

        // Shares the model's document with six visible columns; typing in the field edits
        // SymbolsPM's character code directly.
        infoField = new JTextField(model.getCharacterCode(), null, 6);
        infoField.addFocusListener(new FocusHandler());
        infoField.setInputVerifier(model.getCharacterCodeVerifier());

        infoLabel = new JLabel("Unicode (hex):");
        infoLabel.setDisplayedMnemonic(KeyEvent.VK_C);
        infoLabel.setLabelFor(infoField);

        recentLabel = new JLabel("Recently used symbols:");
        recentLabel.setDisplayedMnemonic(KeyEvent.VK_R);
        recentLabel.setLabelFor(lruSymbols);
        recentLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        recentLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Both panes always reserve a vertical scrollbar, so the one-row table gets the same bar
        // space as the grid. The bar is disabled because a single row never scrolls.
        recentPane = new JScrollPane(lruSymbols, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        recentPane.getVerticalScrollBar().setEnabled(false);
        charactersPanel = new JScrollPane(characters, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Brings the model's initial selection into view. Only the row is used.
        scrollToSelcetion(characters);
    }

    /**
     * Installing SymbolsPM's selection models is what connects table clicks to the model. With
     * cell selection enabled, the row and column models together identify one cell. The header is
     * removed because the columns carry no titles.
     */
    private static JTable configure(TableModel model, int rowCount,
            ListSelectionModel rowSelection, ListSelectionModel columnSelection) {

        JTable table = new CharacterTable(model, rowCount);

        table.setSelectionModel(rowSelection);
        table.getColumnModel().setSelectionModel(columnSelection);
        table.setTableHeader(null);

        table.setRowHeight(32);

        table.setCellSelectionEnabled(true);
        table.setDefaultRenderer(Symbol.class, new FontRenderer());
        table.setAutoscrolls(true);

        return table;
    }

    private void initEventHandling() {
        lruSymbols.addMouseListener(model.getDoubleClickHandler());
        characters.addMouseListener(model.getDoubleClickHandler());

        // Listens on both the row and the column model, so the grid scrolls when either part
        // changes, including selections made by SymbolsPM from the code field.
        characters.getSelectionModel().addListSelectionListener(new ScrollHandler(characters));
        characters.getColumnModel().getSelectionModel().addListSelectionListener(new ScrollHandler(characters));
    }

    @Override
    public JComponent getInitialFocusedComponent() {
        return characters;
    }

    public Action getDefaultAction() {
        return model.getInsertAction();
    }

    @Override
    protected JComponent buildComponent() {
        initComponents();
        initEventHandling();

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(createSelectorPanel());
        panel.add(Box.createVerticalStrut(6));
        panel.add(createLRUPanel());
        panel.add(Box.createVerticalStrut(4));
        panel.add(createInformationPanel());

        return panel;
    }

    /**
     * One column that grows, with the label above the recent pane and a 2dlu gap between them.
     */
    private Component createLRUPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FormLayout("default:grow", "default, 2dlu, default"));
        CellConstraints constraints = new CellConstraints();

        panel.add(recentLabel, constraints.xy(1, 1));
        panel.add(recentPane, constraints.xy(1, 3));

        return panel;
    }

    private Component createInformationPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FormLayout("default, 4dlu, default", "default"));
        CellConstraints constraints = new CellConstraints();

        panel.add(infoLabel, constraints.xy(1, 1));
        panel.add(infoField, constraints.xy(3, 1));

        return panel;
    }

    /**
     * Row one reads label, gap, font combo, a growing gap of at least 20dlu, label, gap, subset
     * combo. The grid in row three spans all seven columns.
     */
    private Component createSelectorPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FormLayout(
                "default, 4dlu, default, 20dlu:grow, default, 4dlu, default",
                "default, 2dlu, default"));

        CellConstraints constraints = new CellConstraints();

        panel.add(fontLabel, constraints.xy(1, 1));
        panel.add(fontChooser, constraints.xy(3, 1));
        panel.add(sectionLabel, constraints.xy(5, 1));
        panel.add(sectionChooser, constraints.xy(7, 1));
        panel.add(charactersPanel, constraints.xyw(1, 3, 7));

        return panel;
    }

    private static void scrollToSelcetion(JTable table) {
        table.scrollRectToVisible(
                table.getCellRect(table.getSelectedRow(), 0, true));
    }

    /**
     * Hands the delegate the block's display name instead of the block object, keeping the
     * delegate's look for every entry.
     */
    private static class UnicodeBlockRenderer implements ListCellRenderer {

        private final ListCellRenderer delegate;

        public UnicodeBlockRenderer(ListCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            return delegate.getListCellRendererComponent(list,
                    UnicodeBlockNames.lookupName((Character.UnicodeBlock) value), index, isSelected, cellHasFocus);
        }

    }

    /**
     * Selecting all text on focus lets a new code replace the old one by typing.
     */
    private static class FocusHandler extends FocusAdapter {

        public FocusHandler() {
            // empty body
        }

        @Override
        public void focusGained(FocusEvent event) {
            if (event.getComponent() instanceof JTextComponent) {
                ((JTextComponent) event.getComponent()).selectAll();
            }
        }

    }

    private static class ScrollHandler implements ListSelectionListener {

        private JTable table;

        public ScrollHandler(JTable table) {
            this.table = table;
        }

        /**
         * Scrolls only once both a row and a column are selected; after a clear or a half-made
         * selection it does nothing.
         */
        @Override
        public void valueChanged(ListSelectionEvent event) {
            if (event.getValueIsAdjusting()) {
                return;
            }

            if (table.getSelectedRow() != -1 && table.getSelectedColumn() != -1) {
                scrollToSelcetion(table);
            }

        }

    }

    private static class FontRenderer extends DefaultTableCellRenderer {

        public FontRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            Symbol symbol = (Symbol) value;

            // The superclass call resets the font to the table's font for every cell, so the
            // family check below runs per cell. It passes the character as a string, so the label
            // shows the glyph.
            Component component = super.getTableCellRendererComponent(table,
                    symbol != null ? Symbol.newString(symbol.getCharacter()) : null,
                    isSelected,
                    hasFocus,
                    row,
                    column);

            // A new plain 18-point Font is created only when the family differs from the table's;
            // otherwise the table font is kept unchanged.
            if (symbol != null && !component.getFont().getFamily().equals(symbol.getFontFamily())) {
                component.setFont(new Font(symbol.getFontFamily(), Font.PLAIN, DEFAULT_FONT_SIZE));
            }

            return component;

        }

    }

    private static final class CharacterTable extends JTable {

        private final int rowCount;

        public CharacterTable(TableModel model, int rowCount) {
            super(model);

            this.rowCount = rowCount;
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            Dimension dim = super.getPreferredScrollableViewportSize();
            if (dim == null) {
                return null;
            }

            Insets insets = getInsets();
            int vertInsets = insets.top + insets.bottom;
            // Caps the viewport at rowCount rows, or fewer when the table has fewer. Example: the
            // grid with rowCount 4, row height 32 and zero insets asks for 4 × 32 = 128 pixels
            // even with hundreds of rows; the recent table asks for 1 × 32.
            dim.height = Math.min(rowCount, getRowCount()) * getRowHeight() + vertInsets;
            return dim;
        }

        @Override
        public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend) {
            // Selection requests for cells whose model value is null are dropped, so empty cells
            // cannot be selected by click or keyboard.
            if (getValueAt(rowIndex, columnIndex) != null) {
                super.changeSelection(rowIndex, columnIndex, toggle, extend);
            }
        }

    }

}
