package beldetia.marvin.sketch.swing.modules.symbolsdialog.impl;

import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Editable;
import beldetia.marvin.sketch.swing.modules.symbolsdialog.spi.Symbol;

import java.awt.Font;
import java.lang.Character.UnicodeBlock;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;

/**
 * Handles the state of the editor and provides services to perform actions.
 * 
 *
 */
final class CharacterModel {

    /** The component which provides the interface to insert symbols to it. */
    private final Editable editor;

    /** The current block selected. */
    private Character.UnicodeBlock block;

    /** The current font's character map instance. */
    private CharacterMap map;

    /** The current symbol selected. */
    private Symbol symbol;

    /** The recently inserted symbols. */
    private final Deque<Symbol> lru;

    /**
     * Constructs a new object.
     * 
     * Settings also based on the {@code editor}.
     * 
     * @param editor
     *            to component which provides the interface to insert symbols
     * @param lru
     *            the recently inserted symbols
     */
    public CharacterModel(Editable editor, Collection<Symbol> lru) {
        this.editor = editor;
        this.lru = new LinkedList<Symbol>(lru);
        if (!this.lru.isEmpty()) {
            this.symbol = this.lru.getFirst();
        }
        
        // Prefers the font of the most recent symbol, falling back to the editor's default family.
        setFont(symbol != null 
                    ? symbol.getFontFamily() 
                    : editor.getDefaultFontFamily());
    }

    /**
     * Returns the used font.
     * 
     * @return the used font
     */
    public Font getFont() {
        return map.getFont();
    }

    /**
     * Return the set of recently inserted symbols.
     * 
     * @return the set of recently inserted symbols
     */
    public Collection<Symbol> getSymbols() {
        return Collections.unmodifiableCollection(lru);
    }

    /**
     * Returns the family of font which uses.
     * 
     * @return the family of font which uses
     */
    public String getFontFamily() {
        return map.getFont() != null ? map.getFont().getFamily() : null;
    }

    /**
     * Sets the used font.
     * 
     * If actual symbol does not contained by font, then set actual symbol to
     * first symbol of font.
     * 
     * @param fontFamily
     *            the family of the font
     */
    public void setFont(String fontFamily) {
        // If the map has no displayable characters, getCharacter(0) below throws.
        this.map = CharacterMap.lookup(fontFamily);
        if (symbol == null || !map.getFont().canDisplay(symbol.getCharacter())) {
            setSymbol(new Symbol(getFontFamily(), map.getCharacter(0)));
        } else {
            // The symbol is recreated so that it carries the new font family.
            setSymbol(new Symbol(getFontFamily(), symbol.getCharacter()));
        }
    }

    /**
     * Returns the underlying map of the font.
     * 
     * @return the underlying map of the font
     */
    public CharacterMap getMap() {
        return map;
    }

    /**
     * Returns the index of the actual character.
     * 
     * @return the index of the actual character
     */
    public int getCharacterIndex() {
        return symbol != null && equals(getFontFamily(), symbol.getFontFamily())
                ? map.indexOf(symbol.getCharacter())
                : -1;
    }

    /**
     * Returns the actual symbol.
     * 
     * @return the actual symbol
     */
    public Symbol getSymbol() {
        return symbol;
    }

    /**
     * Sets the actual symbol.
     * 
     * @param symbol
     *            the actual symbol
     */
    public void setSymbol(Symbol symbol) {
        // Stores a copy built from the family and character only, so fields not passed to this
        // constructor are not kept.
        this.symbol = symbol != null
                ? new Symbol(symbol.getFontFamily(), symbol.getCharacter())
                : null;

        // A character of -1 leaves the current block unchanged.
        if (symbol != null && symbol.getCharacter() != -1) {
            this.block = Character.UnicodeBlock.of(this.symbol.getCharacter());
        }
    }

    /**
     * @param character
     *            the UTF-32 int value of the character
     */
    public void setCharacter(int character) {
        setSymbol(new Symbol(getFontFamily(), character));
    }

    /**
     * Returns the current block.
     * 
     * @return the current block
     */
    public UnicodeBlock getBlock() {
        return block;
    }

    /**
     * Sets the current block.
     * 
     * @param block
     *            the current block
     */
    public void setBlock(UnicodeBlock block) {
        this.block = block;
        // Switching to another block selects its first character; the current symbol is kept if it
        // already belongs to that block.
        if (symbol == null || !block.equals(UnicodeBlock.of(symbol.getCharacter()))) {
            this.symbol = new Symbol(getFontFamily(), 
                    map.getCharacter(map.getBlockStart(block)), 
                    Symbol.Source.USER);
        }
    }

    /**
     * Inserts the {@code symbol} to the {@code editor}.
     */
    public void insert() {
        if (symbol == null) {
            return;
        }

        // Moves the symbol to the front without duplicating it; this relies on Symbol.equals.
        lru.remove(symbol);
        lru.addFirst(symbol);

        editor.insert(symbol);
    }

    /**
     * Checks if {@code a} equals to {@code b}.
     * 
     * @param a
     *            the first object to compare
     * @param b
     *            the second object to compare
     * @return true if both object is equal
     */
    private static boolean equals(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
