package beldetia.marvin.util.text;

/**
 * Splits a string at a separator character. A quote character, if given, makes the separators
 * between a pair of quotes part of the token; the quotes are dropped.
 */
public class MStringTokenizer {

    private final String s;
    private final char separator;
    private final char quote;
    private int pos;

    /**
     * Creates a tokenizer.
     * @param s the string
     * @param separator the separator
     * @param quote the quote character, or '\0' for none
     */
    public MStringTokenizer(String s, char separator, char quote) {
        this.s = s;
        this.separator = separator;
        this.quote = quote;
    }

    /**
     * Tells whether there are tokens left.
     * @return true if there are
     */
    public boolean hasMoreTokens() {
        // A trailing separator yields no empty last token: "a,b," gives "a" and "b". An empty
        // string gives no tokens at all.
        return pos < s.length();
    }

    /**
     * Gets the next token.
     * @return the token, empty if two separators follow each other
     * @throws java.util.NoSuchElementException if there are no more tokens
     */
    public String nextToken() {
        if (!hasMoreTokens()) {
            throw new java.util.NoSuchElementException();
        }
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (; pos < s.length(); pos++) {
            char c = s.charAt(pos);
            if (quote != '\0' && c == quote) {
                // Quotes are dropped and only switch whether separators count. With ',' and '"',
                // the text a"b,c"d is the single token ab,cd.
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                // The separator is consumed, so the next call starts just after it.
                pos++;
                break;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a list from a resource bundle: the value of a key split at commas; a comma between
     * double quotes belongs to its item.
     * @param key the key
     * @param rb the bundle
     * @return the items
     * @throws java.util.MissingResourceException if the bundle lacks the key
     */
    public static String[] getStringArrayRC(String key, java.util.ResourceBundle rb) {
        MStringTokenizer st = new MStringTokenizer(rb.getString(key), ',', '"');
        java.util.List<String> items = new java.util.ArrayList<String>();
        while (st.hasMoreTokens()) {
            // Items are trimmed, so spaces around commas do not matter. Spaces inside quotes at an
            // item's edge are trimmed too, since the quotes are gone by then.
            items.add(st.nextToken().trim());
        }
        return items.toArray(new String[items.size()]);
    }
}
