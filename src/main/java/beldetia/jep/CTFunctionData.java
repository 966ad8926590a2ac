package beldetia.jep;

import java.util.Properties;

/**
 * What the function table tells of a chemical terms function for its users (the code assistant):
 * its kind, description, arguments, value type, examples and categories.
 */
public class CTFunctionData {
    /** A function that runs a calculator plugin. */
    public static final int PLUGIN_FUNCTION = 1;
    /** A function of its own class. */
    public static final int GENERAL_FUNCTION = 0;

    private final int functionType;
    private final Properties table;
    /**
     * The table is kept as given, so later changes to it show in the getters.
     */
    private final String name;

    /**
     * @param name the function name
     * @param functionType {@link #PLUGIN_FUNCTION} or {@link #GENERAL_FUNCTION}
     * @param table the function table, whose <code>name.*</code> entries describe the function
     */
    CTFunctionData(String name, int functionType, Properties table) {
        this.name = name;
        this.functionType = functionType;
        this.table = table;
    }

    private String get(String key) {
        // Entries are keyed by name and field: for a function "f", the arguments are under
        // "f.args".
        return table.getProperty(name + "." + key);
    }

    /** @return {@link #PLUGIN_FUNCTION} or {@link #GENERAL_FUNCTION} */
    public int getFunctionType() {
        return functionType;
    }

    /** @return what the function gives, or null */
    public String getDescription() {
        return get("description");
    }

    /** @return the type of its value (e.g. "double"), or null */
    public String getReturnType() {
        return get("returns");
    }

    /** @return its arguments as written in the table, or null */
    public String getParameters() {
        return get("args");
    }

    /** @return its arguments, none if it takes none */
    public UserParam[] getUserParams() {
        String args = get("args");
        // A missing or blank entry gives an empty array, never null.
        if (args == null || args.trim().length() == 0) {
            return new UserParam[0];
        }
        // The parts are not trimmed, so "a, b" gives " b". Trailing empty parts are dropped by
        // split, so "a,b," gives two arguments.
        String[] a = args.split(",");
        UserParam[] p = new UserParam[a.length];
        for (int i = 0; i < a.length; ++i) {
            p[i] = new UserParam(a[i]);
        }
        return p;
    }

    /** @return an example of its use in any context, or null */
    public String getGeneralExample() {
        return get("example");
    }

    /** @return an example of its use on a molecule, or null */
    public String getMoleculeContextExample() {
        return get("molExample");
    }

    /** @return an example of its use on a reaction, or null */
    public String getReactionContextExample() {
        return get("rxnExample");
    }

    /** @return the groups the function is listed in */
    public String[] getCategories() {
        String c = get("category");
        // A missing entry gives an empty array. Parts are split on commas and not trimmed.
        return c == null ? new String[0] : c.split(",");
    }
}
