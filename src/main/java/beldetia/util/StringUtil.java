package beldetia.util;

import java.util.ArrayList;

/**
 * String helpers: splitting, wrapping long lines and parsing integer lists.
 */
public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Splits a string at each occurrence of a separator string. Empty pieces
     * are kept, so "a\n\nb" gives "a", "", "b".
     * @param s the string
     * @param sep the separator
     * @return the pieces
     */
    public static String[] split(String s, String sep) {
        ArrayList<String> list = tokenize(s, sep);
        return list.toArray(new String[list.size()]);
    }

    /**
     * Splits a string at each occurrence of a separator string (the whole
     * string, not its characters). Empty pieces are kept.
     * @param s the string
     * @param sep the separator
     * @return the pieces
     */
    public static ArrayList<String> tokenize(String s, String sep) {
        ArrayList<String> list = new ArrayList<String>();
        int from = 0;
        int i;
        // The whole separator is matched, and the search goes on after it. Example: "a,,b" with
        // "," gives "a", "", "b", and "," alone gives "", "".
        while ((i = s.indexOf(sep, from)) >= 0) {
            list.add(s.substring(from, i));
            from = i + sep.length();
        }
        // The piece after the last separator is always added, so the result has at least one
        // element. "" gives [""].
        list.add(s.substring(from));
        return list;
    }

    /**
     * Wraps a string into lines of at most the given length with "\n".
     * @param s the string
     * @param separators the characters after which a line may break
     * @param len the maximal line length
     * @return the wrapped string
     */
    public static String convertToMultiLine(String s, String separators, int len) {
        return convertToMultiLine(s, separators, "\n", len);
    }

    /**
     * Wraps a string into lines of at most the given length. A line breaks
     * after the last separator character that fits; a word longer than the
     * line is cut. A space at the end of a line is dropped.
     * @param s the string
     * @param separators the characters after which a line may break
     * @param newLine the line break put between the lines (e.g. "&lt;br&gt;")
     * @param len the maximal line length
     * @return the wrapped string
     */
    public static String convertToMultiLine(String s, String separators, String newLine, int len) {
        // Null gives an empty string rather than an exception.
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        String rest = s;
        while (rest.length() > len) {
            int cut = -1;
            // The search runs from index len - 1 down to 1, so a break lands at most len
            // characters in. Index 0 is not tried, so a break always keeps at least two
            // characters.
            for (int i = len - 1; i > 0; --i) {
                if (separators.indexOf(rest.charAt(i)) >= 0) {
                    cut = i + 1;
                    break;
                }
            }
            // No separator was found in the line, so the word is cut hard at len.
            if (cut <= 0) {
                cut = len;
            }
            String line = rest.substring(0, cut);
            // Only one trailing space is dropped, and it was counted in the length. Example: "aaa
            // bbb ccc" with " " and 5 gives "aaa\nbbb\nccc".
            if (line.endsWith(" ")) {
                line = line.substring(0, line.length() - 1);
            }
            sb.append(line).append(newLine);
            rest = rest.substring(cut);
        }
        sb.append(rest);
        return sb.toString();
    }

    /**
     * Parses the integers of a list such as "1,2,3", "2-4" or "1 26": every
     * character that is not a digit separates two numbers.
     * @param s the list
     * @return the numbers in the order given
     * @throws NumberFormatException if the list holds no number
     */
    public static int[] parseInts(String s) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            if (Character.isDigit(s.charAt(i))) {
                int j = i;
                while (j < n && Character.isDigit(s.charAt(j))) {
                    ++j;
                }
                // A digit run beyond the int range makes Integer.valueOf throw
                // NumberFormatException.
                list.add(Integer.valueOf(s.substring(i, j)));
                i = j;
            } else if (Character.isWhitespace(s.charAt(i)) || ",;-:".indexOf(s.charAt(i)) >= 0) {
                ++i;
            } else {
                throw new NumberFormatException("Not an integer list: " + s);
            }
        }
        // An empty string, or one of separators only, throws rather than giving an empty array.
        if (list.isEmpty()) {
            throw new NumberFormatException("No integer in: " + s);
        }
        int[] a = new int[list.size()];
        for (int k = 0; k < a.length; ++k) {
            a[k] = list.get(k);
        }
        return a;
    }

    /**
     * Writes the elements of an array, each increased by an offset (1 gives
     * 1-based indexes of 0-based ones), separated by a string.
     * @param a the array
     * @param offset added to each element
     * @param sep the separator
     * @return the text
     */
    public static String arrayToString(int[] a, int offset, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < a.length; ++i) {
            if (i > 0) {
                sb.append(sep);
            }
            // Example: {0, 2} with offset 1 and "," gives "1,3".
            sb.append(a[i] + offset);
        }
        return sb.toString();
    }
}
