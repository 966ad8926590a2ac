package beldetia.struc.graphics;

import java.awt.Color;
import java.io.Serializable;

/**
 * The attributes of a run of text in a text box: font family, size, bold,
 * italic, sub- or superscript level and color. An attribute that is not set
 * (null) is taken from the document's default.
 */
public class MTextAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Mask bit of the font family. */
    public static final int FAMILY = 0x01;
    /** Mask bit of the font size. */
    public static final int SIZE = 0x02;
    /** Mask bit of bold. */
    public static final int BOLD = 0x04;
    /** Mask bit of italic. */
    public static final int ITALIC = 0x08;
    /** Mask bit of the sub- or superscript level. */
    public static final int SUBLEVEL = 0x10;
    /** Mask bit of the foreground color. */
    public static final int FOREGROUND = 0x20;

    private String family;
    /**
     * Boxed types allow null, which means not set and taken from the default.
     */
    private Double size;
    private Boolean bold;
    private Boolean italic;
    private Integer subLevel;
    private Color foreground;

    /**
     * Creates attributes with nothing set.
     */
    public MTextAttributes() {
    }

    /**
     * Copies the attributes selected by a mask.
     * @param mask a combination of {@link #FAMILY}, {@link #SIZE}, ... bits
     * @return the copy, with the others not set
     */
    public MTextAttributes copy(int mask) {
        // Attributes left out of the mask become null and fall back to the default. Example:
        // copy(FAMILY | SIZE) keeps only family and size.
        MTextAttributes a = new MTextAttributes();
        a.family = (mask & FAMILY) != 0 ? family : null;
        a.size = (mask & SIZE) != 0 ? size : null;
        a.bold = (mask & BOLD) != 0 ? bold : null;
        a.italic = (mask & ITALIC) != 0 ? italic : null;
        a.subLevel = (mask & SUBLEVEL) != 0 ? subLevel : null;
        // java.awt.Color is immutable, so sharing it is enough.
        a.foreground = (mask & FOREGROUND) != 0 ? foreground : null;
        return a;
    }

    /**
     * Gets the font family.
     * @return the family, or null if not set
     */
    public String getFamily() {
        return family;
    }

    /**
     * Gets the font size in points.
     * @return the size, or null if not set
     */
    public Double getSize() {
        return size;
    }

    /**
     * Gets whether the text is bold.
     * @return true or false, or null if not set
     */
    public Boolean getBold() {
        return bold;
    }

    /**
     * Gets whether the text is italic.
     * @return true or false, or null if not set
     */
    public Boolean getItalic() {
        return italic;
    }

    /**
     * Gets the script level.
     * @return 1 for superscript, -1 for subscript, 0 for normal or not set
     */
    public int getSubLevel() {
        // Not set and normal both read as 0 here, but equals still tells null from 0.
        return subLevel != null ? subLevel : 0;
    }

    /**
     * Gets the text color.
     * @return the color, or null if not set
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * Sets bold.
     * @param b true or false, or null to take the default
     */
    public void setBold(Boolean b) {
        bold = b;
    }

    /**
     * Sets italic.
     * @param b true or false, or null to take the default
     */
    public void setItalic(Boolean b) {
        italic = b;
    }

    /**
     * Sets the script level.
     * @param l 1 for superscript, -1 for subscript, 0 for normal
     */
    public void setSubLevel(int l) {
        // An int always sets a level. Setting 0 still differs from not set in equals and hashCode.
        subLevel = l;
    }

    /**
     * Compares all attributes.
     * @param o the other object
     * @return true for equal attributes
     */
    public boolean equals(Object o) {
        if (!(o instanceof MTextAttributes)) {
            return false;
        }
        MTextAttributes a = (MTextAttributes) o;
        // Objects.equals treats two nulls as equal, so two unset attributes match.
        return java.util.Objects.equals(family, a.family) && java.util.Objects.equals(size, a.size)
                && java.util.Objects.equals(bold, a.bold) && java.util.Objects.equals(italic, a.italic)
                && java.util.Objects.equals(subLevel, a.subLevel)
                && java.util.Objects.equals(foreground, a.foreground);
    }

    /**
     * Hash code of all attributes.
     * @return the hash code
     */
    public int hashCode() {
        // Uses the same fields as equals, which keeps equal attributes at equal hash codes.
        return java.util.Objects.hash(family, size, bold, italic, subLevel, foreground);
    }
}
