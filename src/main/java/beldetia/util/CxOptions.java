package beldetia.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options given in one string as <code>name:value</code> items, separated by white space, or by
 * the separator that a leading <code>sep=X </code> names (e.g. <code>sep=\n </code> for one
 * option a line). An item without a colon has an empty value.
 */
public class CxOptions {

    /**
     * Keeps insertion order, so optionNames lists names as given.
     */
    private final Map<String, String> options = new LinkedHashMap<String, String>();

    /**
     * Parses an option string.
     * @param optionString the options, may be null
     */
    public CxOptions(String optionString) {
        if (optionString == null) {
            return;
        }
        String s = optionString;
        String sep = null;
        // "sep=" with nothing after it has no separator and is read as an ordinary item.
        if (s.startsWith("sep=") && s.length() > 4) {
            // The search starts at 5 so the separator has at least one character, even a space.
            // Example: "sep=; a:1;b:2" gives a=1 and b=2.
            int end = s.indexOf(' ', 5);
            sep = end < 0 ? s.substring(4) : s.substring(4, end);
            // Without a space after the separator there are no options.
            s = end < 0 ? "" : s.substring(end + 1);
        }
        // Quoting makes a separator such as "|" or "." match literally, not as a regular
        // expression.
        String[] items = sep == null ? s.trim().split("\\s+") : s.split(java.util.regex.Pattern.quote(sep));
        for (String item : items) {
            item = item.trim();
            if (item.length() == 0) {
                continue;
            }
            // The split is at the first colon, so values may contain colons. A repeated name takes
            // the later value but keeps its first position.
            int c = item.indexOf(':');
            options.put(c < 0 ? item : item.substring(0, c), c < 0 ? "" : item.substring(c + 1));
        }
    }

    /**
     * Gets the value of an option.
     * @param name the option name
     * @return the value, null if the option is not given
     */
    public String getStringValue(String name) {
        return options.get(name);
    }

    /**
     * Removes an option.
     * @param name the option name
     */
    public void removeOption(String name) {
        options.remove(name);
    }

    /**
     * Gets the option names in the order given.
     * @return the names
     */
    public Iterator<String> optionNames() {
        // Removing through this iterator removes the option.
        return options.keySet().iterator();
    }
}
