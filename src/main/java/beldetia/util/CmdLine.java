package beldetia.util;

/**
 * Command line arguments of a program, looked up by the short ("-q") or long ("--query") form
 * of an option. An option's parameters are the arguments that follow it up to the next option.
 */
public class CmdLine {

    private final String[] args;

    /**
     * Creates the lookup for a program's arguments.
     * @param args the arguments of <code>main</code>
     */
    public CmdLine(String[] args) {
        // A null argument array is treated as no arguments.
        this.args = args == null ? new String[0] : args;
    }

    /**
     * Tells whether there are no arguments.
     * @return true if there are none
     */
    public boolean isEmpty() {
        return args.length == 0;
    }

    /**
     * Tells whether an option is given.
     * @param shortName the one letter name (used as "-x")
     * @param longName the long name (used as "--name")
     * @return true if given
     */
    public boolean exists(char shortName, String longName) {
        return indexOf(shortName, longName) != -1;
    }

    /**
     * Finds an option that takes no parameter.
     * @param shortName the one letter name
     * @param longName the long name
     * @return the position of the option in the arguments, -1 if it is not given
     */
    public int find(char shortName, String longName) {
        // Unlike the other overloads, this one does not check the parameter count.
        return indexOf(shortName, longName);
    }

    /**
     * Finds an option that takes a given number of parameters.
     * @param shortName the one letter name
     * @param longName the long name
     * @param paramCount the number of parameters
     * @return the position of the option, -1 if it is not given
     * @throws ArgumentException if fewer parameters follow it
     */
    public int find(char shortName, String longName, int paramCount) throws ArgumentException {
        return find(shortName, longName, paramCount, paramCount);
    }

    /**
     * Finds an option that takes a number of parameters within bounds.
     * @param shortName the one letter name
     * @param longName the long name
     * @param minCount the least number of parameters
     * @param maxCount the most parameters, -1 for any number
     * @return the position of the option, -1 if it is not given
     * @throws ArgumentException if fewer or more parameters follow it
     */
    public int find(char shortName, String longName, int minCount, int maxCount)
            throws ArgumentException {
        int pos = indexOf(shortName, longName);
        if (pos != -1) {
            int n = getParamCount(pos);
            // A negative maxCount means there is no upper bound.
            if (n < minCount || (maxCount >= 0 && n > maxCount)) {
                // The message names the long form even when the short form was given.
                throw new ArgumentException("Wrong number of parameters for option --" + longName
                        + ": " + n);
            }
        }
        return pos;
    }

    /**
     * Gets the parameter of an option.
     * @param shortName the one letter name
     * @param longName the long name
     * @return the argument after the option, null if the option is not given
     * @throws ArgumentException if the option has no parameter
     */
    public String getParamString(char shortName, String longName) throws ArgumentException {
        // At least one parameter is required, but only the first is returned.
        int pos = find(shortName, longName, 1, -1);
        // pos + 1 is in range because find required at least one parameter.
        return pos == -1 ? null : args[pos + 1];
    }

    /**
     * Counts the parameters of an option, the arguments after it up to the next option.
     * @param pos the position of the option
     * @return the count
     */
    public int getParamCount(int pos) {
        int n = 0;
        // Counting stops at the first argument that looks like an option.
        for (int i = pos + 1; i < args.length && !isOption(args[i]); i++) {
            n++;
        }
        return n;
    }

    /**
     * Gets an argument.
     * @param pos its position
     * @return the argument
     */
    public String getString(int pos) {
        return args[pos];
    }

    /**
     * Gets an argument as an integer.
     * @param pos its position
     * @return the value
     * @throws ArgumentException if it is not an integer
     */
    public int getInt(int pos) throws ArgumentException {
        try {
            // A leading sign is accepted, so "-1" parses to -1.
            return Integer.parseInt(args[pos]);
        } catch (NumberFormatException e) {
            throw new ArgumentException("Integer expected: " + args[pos]);
        }
    }

    private int indexOf(char shortName, String longName) {
        for (int i = 0; i < args.length; i++) {
            // Only exact matches count, so "--query=x" is not found. The first occurrence wins.
            if (args[i].equals("-" + shortName) || args[i].equals("--" + longName)) {
                return i;
            }
        }
        return -1;
    }

    /** An option starts with '-' followed by a letter, so that "-1" stays a parameter. */
    private static boolean isOption(String s) {
        // "-" and "-1" are parameters. Anything starting with "--" is an option.
        return s.length() > 1 && s.charAt(0) == '-'
                && (Character.isLetter(s.charAt(1)) || s.charAt(1) == '-');
    }
}
