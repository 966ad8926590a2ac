package beldetia.marvin.sketch.swing;

/**
 * An editor of the text of a text box, with the font style of its text.
 */
public interface TextEditor extends MObjectEditor {

    /**
     * Tells whether the text at the cursor is bold.
     * @return true if bold
     */
    boolean isBoldFont();

    /**
     * Sets whether the selected text (all the text if none is selected) is bold.
     * @param b true for bold
     */
    void setBoldFont(boolean b);

    /**
     * Tells whether the text at the cursor is italic.
     * @return true if italic
     */
    boolean isItalicFont();

    /**
     * Sets whether the selected text (all the text if none is selected) is italic.
     * @param b true for italic
     */
    void setItalicFont(boolean b);
}
