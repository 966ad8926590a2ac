package beldetia.jep;

/**
 * An argument of a chemical terms function as a user writes it: its type, its name, whether it
 * may be left out and whether it may be repeated.
 */
public class UserParam {
    private final String type;
    private final String name;
    private final boolean mandatory;
    private final boolean multiple;

    /**
     * Reads an argument as the function table writes it: type and name, with "?" after the name of
     * an argument that may be left out and "*" after one that may be repeated (e.g. "int atom?").
     * @param spec the argument
     */
    public UserParam(String spec) {
        // "int atom?" gives type int, name atom, optional. "String s*" gives a repeatable
        // argument. "count", with no space, gives an empty type.
        String s = spec.trim();
        int sp = s.indexOf(' ');
        String n = sp < 0 ? s : s.substring(sp + 1).trim();
        this.type = sp < 0 ? "" : s.substring(0, sp);
        this.multiple = n.endsWith("*");
        // A repeatable argument is never mandatory, even without "?".
        this.mandatory = !multiple && !n.endsWith("?");
        // All trailing ? and * are removed, so "x?*" gives "x".
        this.name = n.replaceAll("[?*]+$", "");
    }

    /** @return the type of the argument (e.g. "int", "String") */
    public String getType() {
        return type;
    }

    /** @return the name of the argument */
    public String getName() {
        return name;
    }

    /** @return true if the argument must be given */
    public boolean isMandatory() {
        return mandatory;
    }

    /** @return true if the argument may be given several times */
    public boolean isMultiple() {
        return multiple;
    }
}
