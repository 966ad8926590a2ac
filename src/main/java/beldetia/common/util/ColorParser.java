package beldetia.common.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Reads and writes colors as text: hexadecimal "#rrggbb" (also "0xrrggbb" and the short
 * "#rgb") or one of the color names of {@link Color}, such as "red" or "lightGray".
 */
public final class ColorParser {

    /** Colors by lower-case name, with and without underscores. */
    private static final Map<String, Color> NAMES = new HashMap<String, Color>();

    static {
        // Keys must be lower case because the input is lower-cased before lookup. Names with an
        // underscore are listed in both spellings.
        Object[] named = {
            "black", Color.black, "blue", Color.blue, "cyan", Color.cyan,
            "darkgray", Color.darkGray, "dark_gray", Color.darkGray, "gray", Color.gray,
            "green", Color.green, "lightgray", Color.lightGray, "light_gray", Color.lightGray,
            "magenta", Color.magenta, "orange", Color.orange, "pink", Color.pink,
            "red", Color.red, "white", Color.white, "yellow", Color.yellow,
        };
        for (int i = 0; i < named.length; i += 2) {
            // The array holds name and color pairs, so its length must stay even.
            NAMES.put((String) named[i], (Color) named[i + 1]);
        }
    }

    private ColorParser() {
    }

    /**
     * Parses a color.
     * @param s "#rrggbb", "#rgb", "0xrrggbb" or a color name (case is ignored)
     * @return the color, or null if s is null
     * @throws IllegalArgumentException if s is not a color
     */
    public static Color parseColor(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // The ENGLISH locale keeps lower-casing independent of the default locale, which can map
        // "I" to a dotless i. Names are tried before hexadecimal.
        Color c = NAMES.get(t.toLowerCase(Locale.ENGLISH));
        if (c != null) {
            return c;
        }
        String hex = null;
        if (t.startsWith("#")) {
            hex = t.substring(1);
        } else if (t.startsWith("0x") || t.startsWith("0X")) {
            hex = t.substring(2);
        }
        // The short form doubles each digit, so "f80" becomes "ff8800".
        if (hex != null && hex.length() == 3) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 3; ++i) {
                b.append(hex.charAt(i)).append(hex.charAt(i));
            }
            hex = b.toString();
        }
        // Any other length, or text without a "#" or "0x" prefix, ends in the exception. The
        // parsed color has alpha 255.
        if (hex != null && hex.length() == 6) {
            try {
                return new Color(Integer.parseInt(hex, 16));
            } catch (NumberFormatException e) {
                // falls through to the error below
            }
        }
        throw new IllegalArgumentException("Not a color: \"" + s + "\"");
    }

    /**
     * Writes a color in the form that {@link #parseColor(String)} reads.
     * @param c the color
     * @return "#rrggbb", or null if c is null
     */
    public static String toString(Color c) {
        if (c == null) {
            return null;
        }
        // The mask drops alpha so the output always has six digits, and alpha is lost in the round
        // trip. For example, orange (255, 200, 0) gives "#ffc800".
        return String.format("#%06x", c.getRGB() & 0xffffff);
    }
}
