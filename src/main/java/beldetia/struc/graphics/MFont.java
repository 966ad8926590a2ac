package beldetia.struc.graphics;

import java.awt.Font;
import java.io.Serializable;

/**
 * A font given by family, style and a size in points that may be fractional.
 * Fonts with equal family, style and size are equal, so they can serve as map keys.
 */
public class MFont implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Default size in points. */
    private static final double DEFAULT_SIZE = 12;

    private final String family;
    private final int style;
    private final double size;

    /**
     * Creates a font.
     * @param family the family name, e.g. "SansSerif"
     * @param style the style: {@link Font#PLAIN}, or {@link Font#BOLD} and/or {@link Font#ITALIC}
     * @param size the size in points
     */
    public MFont(String family, int style, double size) {
        this.family = family;
        this.style = style;
        this.size = size;
    }

    /**
     * Creates a font from a specification "family-style-size" or "family-size"
     * (e.g. "Serif-bold-14", "SansSerif-10.5"); style is plain, bold, italic or
     * bolditalic. Missing parts are plain and 12 points.
     * @param spec the specification
     */
    public MFont(String spec) {
        // Only the trailing parts are tested as size and style, so hyphens inside a family name
        // survive.
        String[] parts = spec.split("-");
        int n = parts.length;
        double sz = DEFAULT_SIZE;
        // A size is looked for only when there are at least two parts. A lone "14" is therefore a
        // family name, not a size.
        if (n > 1) {
            try {
                sz = Double.parseDouble(parts[n - 1].trim());
                // Only a part that parses as a number is consumed. Otherwise the part stays for
                // the style and family checks.
                --n;
            } catch (NumberFormatException ex) {
                // no size given
            }
        }
        int st = Font.PLAIN;
        // The n > 1 test again keeps parts[0] in the family, so "bold" alone is a family name.
        if (n > 1) {
            int s = parseStyle(parts[n - 1].trim());
            if (s >= 0) {
                st = s;
                --n;
            }
        }
        // Parts between the family and the style are joined back with '-'. Example:
        // "My-Font-bold-9" gives family "My-Font", bold, 9 points.
        StringBuilder fam = new StringBuilder(parts[0]);
        for (int i = 1; i < n; ++i) {
            fam.append('-').append(parts[i]);
        }
        family = fam.toString().trim();
        style = st;
        size = sz;
    }

    private static int parseStyle(String s) {
        // An English locale keeps case folding independent of the default locale, for example the
        // Turkish dotless i in "italic".
        String l = s.toLowerCase(java.util.Locale.ENGLISH);
        if (l.equals("plain")) {
            return Font.PLAIN;
        } else if (l.equals("bold")) {
            return Font.BOLD;
        } else if (l.equals("italic")) {
            return Font.ITALIC;
        } else if (l.equals("bolditalic")) {
            return Font.BOLD | Font.ITALIC;
        }
        // -1 matches no style value, so it means the part is not a style.
        return -1;
    }

    /**
     * Gets the family name.
     * @return the family
     */
    public String getFamily() {
        return family;
    }

    /**
     * Checks whether the font is bold.
     * @return true if bold
     */
    public boolean isBold() {
        return (style & Font.BOLD) != 0;
    }

    /**
     * Checks whether the font is italic.
     * @return true if italic
     */
    public boolean isItalic() {
        return (style & Font.ITALIC) != 0;
    }

    /**
     * Gets the size in points.
     * @return the size
     */
    public double getSizeDouble() {
        return size;
    }

    /**
     * Gets the AWT font of the same family, style and size.
     * @return the font
     */
    public Font getAWTFont() {
        // The Font constructor takes only an integer size. Building at size 1 and then deriving
        // keeps fractional sizes such as 10.5.
        return new Font(family, style, 1).deriveFont((float) size);
    }

    /**
     * Compares family, style and size.
     * @param o the other object
     * @return true for an equal font
     */
    public boolean equals(Object o) {
        if (!(o instanceof MFont)) {
            return false;
        }
        MFont f = (MFont) o;
        // Uses the same fields as hashCode, which MFont needs to work as a map key.
        return family.equals(f.family) && style == f.style && size == f.size;
    }

    /**
     * Hash code of family, style and size.
     * @return the hash code
     */
    public int hashCode() {
        return (family.hashCode() * 31 + style) * 31 + Double.hashCode(size);
    }
}
