package beldetia.marvin.util.text;

/**
 * Escapes text so that it fits on one line of a file or into an option list.
 */
public final class EncodingUtil {

    private EncodingUtil() {
    }

    /**
     * Escapes a string with backslashes.
     * @param s the string
     * @param level 1: backslash, line feed, carriage return and tabulator are escaped
     *        (<code>\\ \n \r \t</code>); 2: also ',' and ':' (for option lists)
     * @return the escaped string
     */
    public static String escape(String s, int level) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case ',':
                case ':':
                    // At level 1, commas and colons pass unchanged; only level 2 or more puts a
                    // backslash before them.
                    if (level >= 2) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses {@link #escape}.
     * @param s the escaped string
     * @return the original string
     */
    public static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Any escaped character other than n, r or t stands for itself, which covers
            // backslash, comma and colon. A backslash at the very end has nothing to escape and is
            // kept.
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(++i);
                sb.append(d == 'n' ? '\n' : d == 'r' ? '\r' : d == 't' ? '\t' : d);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
