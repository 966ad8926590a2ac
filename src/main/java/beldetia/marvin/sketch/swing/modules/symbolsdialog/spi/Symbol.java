package beldetia.marvin.sketch.swing.modules.symbolsdialog.spi;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A symbol: a unicode point displayed with a given font family.
 */
public class Symbol
{
    /**
     * Defines the source of a symbol.
     */
    public enum Source
    {
        DEFAULT,
        PARAMETER,
        USER,
    }

    /**
     * Loaded from the "defaults" key of the resource bundle named after this class during class
     * initialisation; a missing bundle or key fails class loading. Entries whose font cannot show
     * the glyph on this JVM are dropped, and the result cannot be modified.
     */
    private static final Collection<Symbol> DEFAULTS = Collections.unmodifiableCollection(Arrays
            .asList(filterDisplayable(parseSymbols(ResourceBundle.getBundle(Symbol.class.getName())
                    .getString("defaults"), Source.DEFAULT))));
    private final String fontFamily;
    private final int character;
    private final Symbol.Source source;

    /**
     * Creates a new symbol.
     * @param font the font family.
     * @param character the unicode point.
     */
    public Symbol(String font, int character) {
        // Symbols built without an explicit source count as user-defined.
        this(font, character, Source.USER);
    }

    /**
     * Creates a new symbol.
     * @param font the font family.
     * @param character the unicode point.
     * @param source the source of the symbol.
     */
    public Symbol(String font, int character, Symbol.Source source)
    {
        this.fontFamily = font;
        this.character = character;
        this.source = source;
    }

    /**
     * @return the default symbols.
     */
    public static Collection<Symbol> getDefaults() {
        return DEFAULTS;
    }

    /**
     * Gives a filtered list of symbols.
     * @param symbols the symbols.
     * @param source the source.
     * @return a subsets of the symbols.
     */
    public static Symbol[] filter(Symbol[] symbols, Symbol.Source source)
    {
        Collection<Symbol> list = new ArrayList<Symbol>();
        for (Symbol symbol : symbols)
        {
            // Sources are enum constants, so identity comparison is enough; a null element in the
            // array would throw here.
            if (symbol.getSource() == source) {
                list.add(symbol);
            }
        }
        return list.toArray(new Symbol[list.size()]);
    }

    /**
     * Filters not displayable symbols.
     * @param symbols an array of symbols.
     * @return an array of symbols that can be displayed by the JVM.
     */
    public static Symbol[] filterDisplayable(Symbol[] symbols)
    {
        Collection<Symbol> list = new ArrayList<Symbol>();
        Map<String, Font> fonts = new HashMap<String, Font>();
        for (Symbol symbol : symbols)
        {
            // Fonts are cached by family name so each family is created only once per call.
            Font font = fonts.get(symbol.getFontFamily());
            if (font == null)
            {
                // The point size is irrelevant for canDisplay, so size 1 is used.
                font = new Font(symbol.getFontFamily(), Font.PLAIN, 1);
                // The cache key is the family the JVM actually resolved, which may differ from the
                // requested name; such a symbol then misses the cache and creates the font again
                // each time.
                fonts.put(font.getFamily(), font);
            }
            if (font.canDisplay(symbol.getCharacter())) {
                list.add(symbol);
            }
        }
        return list.toArray(new Symbol[list.size()]);
    }

    @Override
    public String toString()
    {
        return fontFamily + ": " + format(character);
    }

    /**
     * @return the font family name.
     */
    public String getFontFamily()
    {
        return fontFamily;
    }

    /**
     * @return the unicode point.
     */
    public int getCharacter()
    {
        return character;
    }

    /**
     * @return the symbol source.
     */
    public Symbol.Source getSource()
    {
        return source;
    }

    /**
     * Produces the single-entry form "family:U+XXXX" that parse reads back; escaping is applied
     * later by concat.
     */
    private static String format(Symbol symbol)
    {
        return symbol.fontFamily + ":" + format(symbol.character);
    }

    /**
     * Formats the list of symbols to be stored in a string. Uses commas and
     * backslashes to escape symbols in a symbol entry.
     * @param symbols the symbols.
     * @return a string of serialized symbols.
     */
    public static String formatSymbols(Symbol[] symbols)
    {
        String[] symbolsStr = new String[symbols.length];
        for (int idx = 0; idx < symbols.length; ++idx)
        {
            symbolsStr[idx] = format(symbols[idx]);
        }
        return concat(symbolsStr);
    }

    /**
     * Returns null for malformed entries so that parseSymbols can skip them. A family name that
     * itself contains ':' splits into more than two parts and is rejected.
     */
    private static Symbol parse(String symbolStr, Symbol.Source symbolFlag)
    {
        // Format is fontfamily:U+xxxx or fontfamily:xxxx (hex digits)
        String[] symbol = symbolStr.split(":");
        if (symbol.length != 2) {
            return null;
        }
        // Both "Arial:U+03B1" and "Arial:03b1" give the point 0x3B1.
        String unicode = symbol[1].toUpperCase().startsWith("U+") ? symbol[1].substring(2) : symbol[1];
        try
        {
            // The parsed value is not range-checked; an out-of-range point is kept and later
            // formats as "-".
            return new Symbol(symbol[0], Integer.parseInt(unicode, 16), symbolFlag);
        }
        catch (NumberFormatException x) {
            return null;
        }
    }

    /**
     * Parse the list of symbols serialized by {@link #formatSymbols(Symbol[])}.
     * @param string the object to parse.
     * @param symbolFlag the source of the parsed symbols.
     * @return the symbols.
     */
    public static Symbol[] parseSymbols(String string, Symbol.Source symbolFlag)
    {
        String[] symbolsStr = split(string);
        List<Symbol> symbols = new ArrayList<Symbol>();
        for (int idx = 0; idx < symbolsStr.length; ++idx)
        {
            Symbol symbol = parse(symbolsStr[idx], symbolFlag);
            if (symbol != null) {
                symbols.add(symbol);
            }
        }
        return symbols.toArray(new Symbol[symbols.size()]);
    }

    /**
     * Formats the unicode point of a symbol as "U+" followed by uppercase hex
     * digits, padded to at least four digits. Points outside the valid unicode
     * range are formatted as "-".
     * @param point the unicode point.
     * @return the formatted representation.
     */
    public static String format(int point)
    {
        // Negative values and values above 0x10FFFF are not code points and are shown as "-".
        if (point < 0 || (point > Character.MAX_CODE_POINT)) {
            return "-";
        }
        return "U+" + toHexString(point);
    }

    /**
     * Turns an integer to hex string.
     * @param integer any integer.
     * @return the uppercase hex string.
     */
    public static String toHexString(int integer)
    {
        final StringBuilder hexBuf = new StringBuilder(Integer.toHexString(integer));
        // Pads to at least four digits: 0x41 gives "0041", while 0x1F600 stays "1F600". A negative
        // input gives eight hex digits from its two's-complement form.
        while (hexBuf.length() < 4) {
            hexBuf.insert(0, "0");
        }
        return hexBuf.toString().toUpperCase();
    }

    private static String[] split(String str)
    {
        List<String> list = new ArrayList<String>();
        StringBuilder buf = new StringBuilder();
        for (int idx = 0; idx < str.length(); ++idx)
        {
            // An unescaped comma ends an entry; an empty entry between two commas is kept and
            // later rejected by parse.
            if (str.charAt(idx) == ',')
            {
                list.add(buf.toString());
                buf = new StringBuilder();
            } else
            {
                // A backslash makes the next character literal. A trailing lone backslash has
                // nothing after it and is kept as itself.
                if (str.charAt(idx) == '\\')
                {
                    if (idx < str.length() - 1) {
                        ++idx;
                    }
                }
                buf.append(str.charAt(idx));
            }
        }
        // A trailing empty entry is dropped, so an empty input yields an empty array.
        if (buf.length() != 0) {
            list.add(buf.toString());
        }
        return list.toArray(new String[list.size()]);
    }

    private static String concat(String[] list)
    {
        StringBuilder buf = new StringBuilder();
        for (String str : list)
        {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(escape(str));
        }
        return buf.toString();
    }

    private static String escape(String str)
    {
        // Backslashes must be doubled before commas are escaped; the other order would double the
        // backslash that was just added before each comma. Example: "a,b\c" becomes "a\,b\\c".
        return str.replaceAll("\\\\", "\\\\\\\\").replaceAll(",", "\\\\,");
    }

    /**
     * Uses the same fields as equals; the source is ignored, so equal symbols from different
     * sources match.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + character;
        result = prime * result + ((fontFamily == null) ? 0 : fontFamily.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Symbol other = (Symbol)obj;
        if (character != other.character) {
            return false;
        }
        if (fontFamily == null)
        {
            if (other.fontFamily != null) {
                return false;
            }
        } else if (!fontFamily.equals(other.fontFamily)) {
            return false;
        }
        return true;
    }

    /**
     * Code points above 0xFFFF need a surrogate pair, so they cannot be cast to a single char.
     */
    public static String newString(int codePoint)
    {
        if (Character.charCount(codePoint) == 1) {
            return String.valueOf((char)codePoint);
        }
        return new String(Character.toChars(codePoint));
    }
}
