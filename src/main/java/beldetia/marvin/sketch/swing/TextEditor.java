package beldetia.marvin.sketch.swing;

/**
 * An editor of the text of a text box, with the font style of the typed text.
 */
public interface TextEditor extends MObjectEditor {

    /**
     * Tells whether the text typed is bold.
     * @return true if bold
     */
    boolean isBoldFont();

    /**
     * Sets whether the text typed is bold.
     * @param b true for bold
     */
    void setBoldFont(boolean b);

    /**
     * Tells whether the text typed is italic.
     * @return true if italic
     */
    boolean isItalicFont();

    /**
     * Sets whether the text typed is italic.
     * @param b true for italic
     */
    void setItalicFont(boolean b);
}
