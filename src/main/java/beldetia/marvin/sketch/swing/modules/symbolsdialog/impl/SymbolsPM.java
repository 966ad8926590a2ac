/*
 * Presentation model for a symbol picker: it mirrors a CharacterModel into Swing models (font and
 * Unicode-block combo boxes, a 16-column character grid, a one-row table of recent symbols, a hex
 * code document) and turns user edits of those models back into model calls. Every handler follows
 * the same path: check the updating flag, write the change to the CharacterModel, then call
 * updateSwingModels to push the model's state back into all Swing models. The updating flag is
 * held during that push, so the listeners fired by programmatic changes return early instead of
 * feeding back into the model.
 */
package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

final class SymbolsPM {

    /**
     * Width of the character grid and the cap on how many recent symbols are shown.
     */
    private static final int COLUMN_COUNT = 16;

    private CharacterModel model;
    private Document characterCode;
    private ComboBoxModel fonts;
    private DefaultComboBoxModel subsets;
    private CharacterMapAdapter characters;
    private SymbolListAdapter lruSymbols;

    private ListSelectionModel rowSelection;
    private ListSelectionModel columnSelection;
    private ListSelectionModel lruColumnSelection;
    private ListSelectionModel lruRowSelection;

    private Action insertAction;
    private DoubleClickHandler doubleClickHandler;
    private InputVerifier verifier;
    private InputVerifier lruVerifier;

    /**
     * True only inside updateSwingModels; every change handler returns early while it is set.
     */
    private boolean updating;

    public SymbolsPM(CharacterModel model) {
        this.model = model;

        initSwingModels();
    }

    /**
     * Listeners are attached before the first updateSwingModels(true), but that call runs with
     * updating set, so the initial fill does not write back into the model.
     */
    private void initSwingModels() {
        String[] fontFamilyNames = getFontFamilyNames();

        fonts = new DefaultComboBoxModel(fontFamilyNames);

        subsets = new DefaultComboBoxModel();
        characters = new CharacterMapAdapter(new CharacterMap(null));
        lruSymbols = new SymbolListAdapter();

        rowSelection = createSelection();
        rowSelection.addListSelectionListener(new ListSelectionHandler());

        columnSelection = createSelection();
        columnSelection.addListSelectionListener(new ListSelectionHandler());

        lruRowSelection = createSelection();
        lruRowSelection.addListSelectionListener(new LRUSelectionHandler());

        lruColumnSelection = createSelection();
        lruColumnSelection.addListSelectionListener(new LRUSelectionHandler());


        insertAction = new InsertAction();
        doubleClickHandler = new DoubleClickHandler();
        verifier = new Verifier();
        lruVerifier = new LRUVerifier();

        subsets.addListDataListener(new SectionChangeHandler());
        fonts.addListDataListener(new FontChangeHandler());

        characterCode = new PlainDocument();
        characterCode.addDocumentListener(new DocumentHandler());

        updateSwingModels(true);
    }

    private void updateSwingModels() {
        updateSwingModels(false);
    }

    /**
     * With reload, the font selection, block list and character map are replaced from the model;
     * this is needed after a font change. Without reload, only selections, the code field and the
     * insert action's enabled state are synced.
     */
    private void updateSwingModels(boolean reload) {
        updating = true;

        try {
            if (reload) {
                fonts.setSelectedItem(model.getFontFamily());

                subsets.removeAllElements();
                for (Character.UnicodeBlock block : model.getMap().getSupportedBlocks()) {
                    subsets.addElement(block);
                }

                characters.setMap(model.getMap());
            }

            subsets.setSelectedItem(model.getBlock());
            // The recent-symbol selection is synced first, so the following check reflects the
            // model's current symbol. Only when that symbol is not in the recent row is the row
            // reloaded from the model; while a recent symbol is selected, the row keeps the order
            // it has on screen.
            updateLRUSelection();

            if (!hasLRUSelection()) {
                updateLRUSymbols();
            }

            updateSelection();
            updateCharacterCodeIfNeeded();
            insertAction.setEnabled(hasSelectedSymbol());

        } finally {
            updating = false;
        }
    }

    private void updateLRUSymbols() {
        lruSymbols.setSymbols(model.getSymbols());
        updateLRUSelection();
    }

    private void updateSelection() {
        updateSelection(rowSelection, columnSelection, characters, model.getCharacterIndex());
    }

    private void updateLRUSelection() {
        updateSelection(lruRowSelection, lruColumnSelection, lruSymbols, lruSymbols.indexOf(model.getSymbol()));
    }

    /**
     * Maps a flat list index to a row and a column through the adapter and selects that cell. Both
     * models are marked adjusting, so the selection handlers ignore the intermediate events and
     * see at most one final event per model.
     */
    private void updateSelection(ListSelectionModel rows,
                                 ListSelectionModel columns,
                                 AbstractTableAdapter adapter,
                                 int index) {

        rows.setValueIsAdjusting(true);
        columns.setValueIsAdjusting(true);

        updateIfNeeded(rows, adapter.toModelRow(index));
        updateIfNeeded(columns, adapter.toModelColumn(index));

        rows.setValueIsAdjusting(false);
        columns.setValueIsAdjusting(false);
    }

    private boolean hasSelectedSymbol() {
        return model.getSymbol() != null;
    }

    private boolean hasLRUSelection() {
        return hasSelection(lruRowSelection, lruColumnSelection);
    }

    private static boolean hasSelection(ListSelectionModel rows, ListSelectionModel columns) {
        return !rows.isSelectionEmpty() && !columns.isSelectionEmpty();
    }

    public void updateCharacterCode() {
        update(characterCode, getCharacterCodeString());
    }

    /**
     * Changes the selection only when it differs from the target, so no redundant selection events
     * fire. Index -1 clears a non-empty selection; isSelectedIndex(-1) is false, so the clear
     * branch is reached.
     */
    private void updateIfNeeded(ListSelectionModel selection, int index) {
        if (index == -1 && selection.isSelectionEmpty()) {
            return;
        }

        if (selection.isSelectedIndex(index)) {
            return;
        }

        if (index != -1) {
            selection.setSelectionInterval(index, index);

        } else {
            selection.clearSelection();
        }
    }

    /**
     * Keeps the user's text when it already parses as the selected symbol's code. Example: the
     * field holds "3b1" and the selected character is 0x3B1 (945), so the text stays as typed.
     * Text that does not parse, including an empty field, or that names a different code is
     * replaced with the formatted code of the selection.
     */
    private void updateCharacterCodeIfNeeded() {
        try {
            int code = Integer.parseInt(getText(characterCode), 16);
            if (hasSelectedSymbol() && (model.getSymbol().getCharacter() == code)) {
                return;
            }

        } catch (NumberFormatException e) {
            /* ignore */
        }

        updateCharacterCode();
    }

    /**
     * Replaces the whole content. The range 0..getLength() is always valid, so the exception
     * cannot occur here.
     */
    private void update(Document document, String text) {
        try {
            document.remove(0, document.getLength());
            document.insertString(0, text, null);

        } catch (BadLocationException e) {
            /* impossible */
        }
    }

    public ComboBoxModel getFonts() {
        return fonts;
    }

    public ComboBoxModel getSubsets() {
        return subsets;
    }

    public TableModel getCharacters() {
        return characters;
    }

    public TableModel getLRUSymbols() {
        return lruSymbols;
    }

    /**
     * Snapshot of the recent symbols at call time. The size is the symbol count, capped at
     * COLUMN_COUNT.
     */
    public ListModel getLRUList() {
        // The model's symbols are copied once here, so later changes to the model do not reach the
        // returned list.
        final ArrayList symbols = new ArrayList(model.getSymbols());
        return new AbstractListModel() {

            @Override
            public int getSize() {
                return Math.min(COLUMN_COUNT, symbols.size());
            }

            @Override
            public Object getElementAt(int index) {
                return symbols.get(index);
            }
        };
    }

    public ListSelectionModel getLRUColumnSelection() {
        return lruColumnSelection;
    }

    public ListSelectionModel getLRURowSelection() {
        return lruRowSelection;
    }

    public ListSelectionModel getColumnSelection() {
        return columnSelection;
    }

    public ListSelectionModel getRowSelection() {
        return rowSelection;
    }

    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;
    }

    public InputVerifier getCharacterCodeVerifier() {
        return verifier;
    }

    public InputVerifier getLRUVerifier() {
        return lruVerifier;
    }

    public Action getInsertAction() {
        return insertAction;
    }

    public Document getCharacterCode() {
        return characterCode;
    }

    /**
     * Reloads everything because the character map and the list of supported blocks are taken from
     * the model again after the font is set.
     */
    private void fontChanged() {
        if (updating) {
            return;
        }

        model.setFont((String) fonts.getSelectedItem());
        updateSwingModels(true);
    }

    /**
     * Without reload: the symbol list in the model may change after an insert, and
     * updateSwingModels picks that up through updateLRUSymbols when no recent symbol is selected.
     */
    private void insert() {
        model.insert();
        updateSwingModels(false);
    }

    /**
     * Runs on every keystroke in the code field. Text that is not valid hex, or a code that the
     * current map does not contain, is ignored, so partial input such as "3" on the way to "3b1"
     * leaves the selection as it is.
     */
    private void infoChanged() {
        if (updating) {
            return;
        }

        try {
            int code = Integer.parseInt(getText(characterCode), 16);
            if (model.getMap().indexOf(code) != -1) {
                model.setCharacter(code);
                updateSwingModels();
            }

        } catch (NumberFormatException e) {
            /* ignore */
        }
    }

    private void lruSelectionChanged() {
        if (updating) {
            return;
        }

        // The recent table has a single row, so only the column selection decides the symbol. An
        // empty column selection sets the model's symbol to null.
        Symbol symbol =
                !lruColumnSelection.isSelectionEmpty()
                ? (Symbol) lruSymbols.getValueAt(0, lruColumnSelection.getMinSelectionIndex())
                : null;

        model.setSymbol(symbol);
        updateSwingModels();

    }

    private void selectionChanged() {
        if (updating) {
            return;
        }

        Symbol symbol = null;
        // A grid cell counts as selected only when both a row and a column are selected; otherwise
        // the model's symbol is cleared.
        if (hasSelection(rowSelection, columnSelection)) {
            symbol = (Symbol) characters.getValueAt(
                    rowSelection.getMinSelectionIndex(),
                    columnSelection.getMinSelectionIndex());
        }

        model.setSymbol(symbol);
        updateSwingModels();
    }

    private void sectionChanged() {
        if (updating) {
            return;
        }

        model.setBlock((Character.UnicodeBlock) subsets.getSelectedItem());
        updateSwingModels();
    }

    /**
     * An empty string when no symbol is selected, which empties the code field.
     */
    private String getCharacterCodeString() {
        return hasSelectedSymbol() ? Symbol.toHexString(model.getSymbol().getCharacter()) : "";
    }

    /**
     * Single selection, so the minimum selection index is the only selected index.
     */
    private DefaultListSelectionModel createSelection() {
        DefaultListSelectionModel selection = new DefaultListSelectionModel();
        selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return selection;
    }

    private static String getText(Document document) {
        try {
            return document.getText(0, document.getLength());
        } catch (BadLocationException e) {
            return "";
        }
    }

    private static String[] getFontFamilyNames() {
        GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontFamilyNames = environment.getAvailableFontFamilyNames();

        // Natural String order, which is case-sensitive, so the names appear in that order in the
        // font combo box.
        Arrays.sort(fontFamilyNames);

        return fontFamilyNames;
    }

    /**
     * shouldYieldFocus is overridden to always return true, so focus always leaves the recent
     * table. On leaving, the row is reloaded from the model if no recent symbol is selected.
     */
    private final class LRUVerifier extends InputVerifier {

        public LRUVerifier() {
            // empty body
        }

        @Override
        public boolean verify(JComponent component) {
            return false;
        }

        @Override
        public boolean shouldYieldFocus(JComponent component) {
            if (!hasLRUSelection()) {
                updateLRUSymbols();
            }

            return true;
        }

    }

    /**
     * When focus leaves the code field, the text is always rewritten from the selected symbol,
     * which discards input that did not name a character in the map. Focus is never held.
     */
    private final class Verifier extends InputVerifier {

        public Verifier() {
            // empty body
        }

        @Override
        public boolean verify(JComponent component) {
            return true;
        }

        @Override
        public boolean shouldYieldFocus(JComponent component) {
            updateCharacterCode();

            return true;
        }

    }

    /**
     * Insertions and removals both route to infoChanged. Replacing the text therefore causes two
     * calls: one with empty text, which fails to parse and is ignored, and one with the new text.
     * changedUpdate reports only attribute changes, which do not alter the code.
     */
    private final class DocumentHandler implements DocumentListener {

        public DocumentHandler() {
            // empty body
        }

        @Override
        public void insertUpdate(DocumentEvent event) {
            infoChanged();
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
            infoChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent event) {
            // not needed
        }

    }

    /**
     * Serves the current character map to the grid. A null map gives an empty table. Each cell
     * access builds a new Symbol from the map's font family and the character at that list index.
     */
    private static final class CharacterMapAdapter extends AbstractTableAdapter {

        private CharacterMap map;

        public CharacterMapAdapter(CharacterMap map) {
            super(COLUMN_COUNT, Symbol.class);

            this.map = map;
        }

        @Override
        protected int getListSize() {
            return map != null ? map.getCharacterCount() : 0;
        }

        @Override
        protected Object get(int index) {
            return map != null ? new Symbol(map.getFont().getFamily(), map.getCharacter(index)) : null;
        }

        /**
         * Fires a full data change so the table re-reads the row count and every cell for the new
         * map.
         */
        public void setMap(CharacterMap map) {
            this.map = map;

            fireTableDataChanged();
        }

    }

    /**
     * Holds the recent symbols as a single row, truncated to COLUMN_COUNT. Example: 20 symbols in
     * the model keep the first 16. indexOf compares with equals, so a symbol from the grid matches
     * an equal recent symbol.
     */
    private static final class SymbolListAdapter extends AbstractTableAdapter {

        private List<Symbol> symbols;

        public SymbolListAdapter() {
            super(COLUMN_COUNT, Symbol.class);

            symbols = Collections.emptyList();
        }

        public void setSymbols(Collection<Symbol> collection) {
            symbols = new ArrayList<Symbol>(collection);

            if (symbols.size() > COLUMN_COUNT) {
                symbols = symbols.subList(0, COLUMN_COUNT);
            }

            // A structure change makes the table rebuild its columns as well as reread the cells.
            fireTableStructureChanged();
        }

        public int indexOf(Object o) {
            return symbols.indexOf(o);
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        protected Object get(int index) {
            return symbols.get(index);
        }

        @Override
        protected int getListSize() {
            return symbols.size();
        }

    }

    /**
     * DefaultComboBoxModel.setSelectedItem fires contentsChanged with index0 -1, while element
     * changes report real indices. This filter therefore reacts only to selection changes.
     */
    private class FontChangeHandler extends ListDataAdapter {

        public FontChangeHandler() {
            // empty body
        }

        @Override
        public void contentsChanged(ListDataEvent event) {
            if (event.getIndex0() != -1) {
                return;
            }

            fontChanged();
        }

    }

    private class SectionChangeHandler extends ListDataAdapter {

        public SectionChangeHandler() {
            // empty body
        }

        @Override
        public void contentsChanged(ListDataEvent event) {
            if (event.getIndex0() != -1) {
                return;
            }

            sectionChanged();
        }

    }

    /**
     * Ignores adjusting events, so the paired updates in updateSelection reach selectionChanged
     * once.
     */
    private class ListSelectionHandler implements ListSelectionListener {

        public ListSelectionHandler() {
            // empty body
        }

        @Override
        public void valueChanged(ListSelectionEvent event) {
            if (event.getValueIsAdjusting()) {
                return;
            }

            selectionChanged();
        }

    }

    private class LRUSelectionHandler implements ListSelectionListener {

        public LRUSelectionHandler() {
            // empty body
        }

        @Override
        public void valueChanged(ListSelectionEvent event) {
            if (event.getValueIsAdjusting()) {
                return;
            }

            lruSelectionChanged();
        }

    }

    /**
     * Shared by both tables. The first click of a double click has already changed the selection
     * through the table, so a left double click inserts the clicked symbol.
     */
    private class DoubleClickHandler extends MouseAdapter {

        public DoubleClickHandler() {
            // empty body
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event)) {
                insert();
            }
        }

    }

    /**
     * Its enabled state is set in updateSwingModels from whether the model has a selected symbol.
     */
    private class InsertAction extends AbstractAction {

        public InsertAction() {
            super("Insert");

            putValue(MNEMONIC_KEY, KeyEvent.VK_I);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            insert();
        }

    }

}
