package beldetia.marvin.util.text;

/**
 * Converts the TeX-like markup of generated names for display: a superscript is written as
 * <code>^{...}</code> (e.g. the ring numbering <code>bicyclo[2.2.2^{1,4}]</code>) and the lambda of the
 * lambda convention as <code>$l</code> (e.g. <code>1$l^{4}-thiophene</code>).
 */
public final class NameConverter {
    private NameConverter() {
    }

    /**
     * @param s a text, may be null
     * @return true if the text holds a superscript
     */
    public static boolean containsSuperscript(String s) {
        return s != null && s.indexOf("^{") >= 0;
    }

    /**
     * Converts the markup into HTML: superscripts into &lt;sup&gt; elements, <code>$l</code> into
     * the Greek lambda, line breaks into &lt;br&gt;, and the HTML special characters into
     * entities.
     * @param s the text
     * @return the HTML text, in &lt;html&gt; tags
     */
    public static String convertToSuperscriptedString(String s) {
        StringBuilder sb = new StringBuilder("<html>");
        int depth = 0;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Both characters of ^{ are consumed. Superscripts may nest, and depth counts the open
            // ones.
            if (c == '^' && i + 1 < s.length() && s.charAt(i + 1) == '{') {
                sb.append("<sup>");
                ++depth;
                ++i;
            } else if (c == '}' && depth > 0) {
                sb.append("</sup>");
                --depth;
            } else if (c == '$' && i + 1 < s.length() && s.charAt(i + 1) == 'l') {
                sb.append("&lambda;");
                ++i;
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c == '\n') {
                sb.append("<br>");
            } else {
                sb.append(c);
            }
        }
        // Superscripts still open are closed so the HTML stays balanced: "a^{2" gives
        // <html>a<sup>2</sup></html>.
        while (depth-- > 0) {
            sb.append("</sup>");
        }
        return sb.append("</html>").toString();
    }
}
