package beldetia.marvin.util;

/**
 * Describes one option of an export format, as shown in option dialogs:
 * its name, the name of its inverse, its kind, its text and the options it
 * switches off, on or clears.
 */
public class OptionDescriptor {

    /** A check box option. */
    public static final int BOOLEAN = 0;
    /** An option with a text value. */
    public static final int STRING = 1;
    /** An option with a numeric value. */
    public static final int NUMBER = 2;

    private final String option;
    private final String inverse;
    private final int type;
    private final String description;
    private final String[] disable;
    private final String[] enable;
    private final String[] deselect;

    /**
     * @param option option name
     * @param inverse name of the inverse option, or null
     * @param type BOOLEAN, STRING or NUMBER
     * @param description text shown
     * @param disable options switched off by this one, or null
     * @param enable options switched on by this one, or null
     * @param deselect options cleared by this one, or null
     */
    public OptionDescriptor(String option, String inverse, int type, String description,
                            String[] disable, String[] enable, String[] deselect) {
        this.option = option;
        this.inverse = inverse;
        this.type = type;
        this.description = description;
        // The three arrays are stored as given; null stands for no options.
        this.disable = disable;
        this.enable = enable;
        this.deselect = deselect;
    }

    /**
     * Parses a type name.
     * @param s "boolean", "string" or "number" (case insensitive)
     * @return the type constant
     * @throws IllegalArgumentException for another name
     */
    public static int parseType(String s) {
        // Trimmed and lower-cased, so " Number " gives NUMBER. A null s throws
        // NullPointerException, not IllegalArgumentException.
        String t = s.trim().toLowerCase();
        if (t.equals("boolean")) {
            return BOOLEAN;
        } else if (t.equals("string")) {
            return STRING;
        } else if (t.equals("number")) {
            return NUMBER;
        }
        // The message quotes the input as it was passed, before trimming.
        throw new IllegalArgumentException("Unknown option type \"" + s + "\"");
    }
}
