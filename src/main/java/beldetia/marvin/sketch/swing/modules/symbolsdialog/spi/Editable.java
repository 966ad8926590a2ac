package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

/**
 * A component that symbols chosen in the symbols dialog are inserted into.
 */
public interface Editable {
    /**
     * Returns the font family that the symbols are shown in when no recent symbol gives one.
     * @return the font family name
     */
    String getDefaultFontFamily();

    /**
     * Inserts the symbol at the editing position.
     * @param symbol the chosen symbol
     */
    void insert(Symbol symbol);
}
